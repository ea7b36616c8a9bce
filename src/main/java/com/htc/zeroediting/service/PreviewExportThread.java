/*
 * Runs one preview export of the current video project on its own thread. It marks the service's
 * export status as STARTING under the status lock, then exports the whole project duration to the
 * output path with the given index and progress listener. If the export throws, the partly written
 * file is deleted and the listener is sent onError with code 1.
 */
package com.htc.zeroediting.service;

import com.android.media.videoeditor.VideoEditor;

import java.io.File;
import java.util.logging.Level;

class PreviewExportThread extends Thread {
    final ApiService apiService;
    final String filename;
    final int idx;
    final VideoEditor.PreviewProgressListener previewProgressAdapter;
    final VideoEditor videoEditor;
    PreviewExportThread(ApiService apiService, String threadName, String outputPath, int index, VideoEditor.PreviewProgressListener previewProgressListener, VideoEditor videoEditor) {
        super(threadName);
        this.apiService = apiService;
        filename = outputPath;
        idx = index;
        previewProgressAdapter = previewProgressListener;
        this.videoEditor = videoEditor;
    }

    public void run() {
        try {
            ApiService.LOG.log(Level.INFO, new StringBuilder().append("ExportZero startPreviewExport: ").append(filename).append(" with idx = ").append(idx).toString());

            synchronized (apiService.mExportStatusLock) {
                apiService.mExportStatus.set(ZeroEditingApi.ActionStatus.STARTING);
            }
            // Any exception from starting the export goes to the cleanup path below.
            ApiService.mVideoProject.startPreviewExport(apiService, filename, idx, (int) ApiService.mVideoProject.getProjectDuration(), previewProgressAdapter);
        } catch (Exception e) {
            File fFile=new File(filename);
            if(null!=fFile){
               // The deletion result is only logged; the error is reported to the listener either
               // way.
               if( fFile.delete()){
                   ApiService.LOG.log(Level.INFO, new StringBuilder().append("ExportZero delete unfinish file in sdcard ok: ").append(fFile.getAbsolutePath()).toString());
               }else{
                   ApiService.LOG.log(Level.INFO, new StringBuilder().append("ExportZero delete unfinish file in sdcard fail").append(fFile.getAbsolutePath()).toString());
               }

            }
            previewProgressAdapter.onError(videoEditor, 1);
            ApiService.LOG.log(Level.WARNING, "ExportZero Exception", e);
        }
    }

}
