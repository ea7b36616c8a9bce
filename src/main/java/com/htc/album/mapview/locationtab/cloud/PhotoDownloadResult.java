/*
 * Pairs a downloaded photo stream with the DecodePhotoInfo of the request it answers, and is
 * passed to CloudPhotoDownloadCallback. Both fields are final and are set only through make.
 * CloudPhotoDownloader does not close a stream it has delivered.
 */
package com.htc.album.mapview.locationtab.cloud;

import com.htc.album.mapview.locationtab.DecodePhotoInfo;

import java.io.InputStream;

/**
 * Holds the downloaded photo stream and related photo information.
 */
public class PhotoDownloadResult {
    public final InputStream  inputStream;
    public final DecodePhotoInfo decodePhotoInfo;

    private PhotoDownloadResult(InputStream inputStream, DecodePhotoInfo decodePhotoInfo) {
        this.inputStream = inputStream;
        this.decodePhotoInfo = decodePhotoInfo;
    }

    public static PhotoDownloadResult make(InputStream inputStream, DecodePhotoInfo decodePhotoInfo) {
        return new PhotoDownloadResult(inputStream, decodePhotoInfo);
    }


}
