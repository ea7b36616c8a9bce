/*
 * Works out a bit mask of camera-specific formats for a media file described by a ContentValues
 * row, and writes it back into that row as htc_type. getHtcType first checks that the file exists.
 * It then sends images to parseImage, which reads EXIF attributes, and videos to parseVideo, which
 * reads tagged metadata through HtcZoeExtractor. parseVideo also fills in a missing datetaken and
 * a missing latitude/longitude from the video's own metadata. It uses
 * convertRationalLatLonToDouble and convertGeoTagToDouble to turn a signed location string into
 * decimal degrees. The ContentValues passed in is changed in place and is shared by every one of
 * these steps.
 */
package com.htc.mediamanager.providers.media;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.media.HtcExifInterface;
import com.htc.lib1.media.zoe.HtcZoeExtractor;
import com.htc.lib1.media.zoe.IHtcData;
import com.htc.mediamanager.LOG;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class HtcFormatDetector {
    private static final String LOG_TAG = "MMP_HtcFormatDetector";

    /*package*/ static int getHtcType(ContentValues cv) {
        // Returns 0 when the path is null, the file does not exist, the media type is neither
        // image nor video, or a parser throws. Otherwise it returns whatever the matching parser
        // computed, which that parser has already stored in cv as htc_type.
        int htcType = 0;

        String path = cv.getAsString(MediaStore.MediaColumns.DATA);
        String mime = cv.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        // getAsInteger returns a boxed Integer, so the MEDIA_TYPE key must be present in cv for
        // this unboxing to succeed.
        int media_type = cv.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE);

        if (path == null) {
            LOG.D(LOG_TAG, "path is null?");
            return htcType;
        }

        File f = new File(path);

        if (f.exists() == false) {
            htcType = 0;
            LOG.D(LOG_TAG, "File not exist: " + path);
        } else {
            try {
                if (media_type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    htcType = parseImage(path, mime, cv);
                } else if (media_type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    htcType = parseVideo(path, mime, cv);
                }
            } catch (Exception e) {
                // Exceptions that the parsers do not catch end up here. htcType keeps its earlier
                // value of 0 because the assignment never completes.
                LOG.E(LOG_TAG, "Detect Format Fail" + e);
            }
            LOG.D(LOG_TAG, "[ParseMeta] -  " + path + " : " + htcType);
        }
        return htcType;
    }

    /**
     * Only MP4 or 3GPP files, recognised by extension or by MIME type, are inspected. Anything
     * else returns 0 and leaves cv untouched.
     */
    static int parseVideo(String path, String mime, ContentValues cv) {
        int htcType = 0;

        if (path.endsWith(".mp4") || path.endsWith(".mpeg4") || "video/mp4".equals(mime) || "video/3gpp".equals(mime)) {

            try {
                HtcZoeExtractor ex = new HtcZoeExtractor();
                ex.setDataSource(path);

                // htc_type is a bit mask of the HTC formats found in the file
                IHtcData data = ex.extractHtcDataInformation("ZJPG");
                if (data != null) {
                    // Bit 0x1 marks embedded ZJPG data, and 0x10 is added when there is exactly
                    // one such entry; for example, one entry gives 0x11.
                    htcType |= 0x1;
                    if (data.getCounts() == 1) {
                        htcType |= 0x10;
                    }
                }

                long mTakenTime = -1;
                // HMTT is read only when cv has no datetaken, or whenever the debug flag is on. A
                // non-numeric value throws NumberFormatException, which is an
                // IllegalArgumentException, so it jumps to the catch below and htc_type is never
                // stored.
                if (cv.containsKey("datetaken") == false || HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    String timeValue = ex.extractHtcMetadataAsString("HMTT");
                    if (timeValue != null) {
                        mTakenTime = Long.parseLong(timeValue);
                    }
                }

                if (cv.containsKey("datetaken")) {
                    LOG.D(LOG_TAG, "MP4 File already has taken date: " + path + ":" + mTakenTime);
                } else {
                    // Only a positive time fills the gap, and an existing datetaken is never
                    // overwritten.
                    if (mTakenTime > 0) {
                        cv.put("datetaken", mTakenTime);
                        LOG.D(LOG_TAG, "Add Taken - " + path + " : " + String.valueOf(mTakenTime));
                    }
                }

                // Failures while parsing the location are swallowed here, so they do not stop the
                // remaining flag checks.
                try {
                    double[] location = new double[2];
                    String locString = ex.extractHtcMetadataAsString("KLOC");
                    if ((locString != null) && (convertRationalLatLonToDouble(locString, location) == true)) {
                        // If either coordinate is already present, both existing values are kept;
                        // otherwise both are written together.
                        if (cv.containsKey("latitude") || cv.containsKey("longitude")) {
                            LOG.D(LOG_TAG, "MP4 File already has LATITUDE / LONGITUDE : " + path + ":" + location[0] + ":" + location[1]);
                        } else {
                            cv.put("latitude", location[0]);
                            cv.put("longitude", location[1]);
                            LOG.D(LOG_TAG, "Add Loaction - " + path + " : " + location[0] + ":" + location[1]);
                        }
                    }
                } catch (Exception e) {
                }

                int slmt = ex.extractHtcMetadataAsInt("SLMT");
                if (slmt > 0) {
                    // Any positive SLMT value sets 0x4, while the 0x2000 bit below needs CamD to
                    // be exactly 1.
                    htcType |= 0x4;
                }

                int camD = ex.extractHtcMetadataAsInt("CamD");
                if (camD == 1) {
                    htcType |= 0x2000;
                }

                // htc_type is written only when every extraction step above finished without a
                // caught exception.
                cv.put("htc_type", htcType);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        } else {
            LOG.D(LOG_TAG, "Not MP4, Skip - " + path);
        }

        return htcType;
    }

    /**
     * Only JPEG files, recognised by extension or by MIME type, are read. Absent EXIF attributes
     * default to 0, which keeps their flags clear.
     */
    static int parseImage(String path, String mime, ContentValues cv) {
        int htcType = 0;

        if (path.endsWith(".jpg") || path.endsWith(".jpeg") || "image/jpeg".equals(mime)) {

            try {
                HtcExifInterface exif = new HtcExifInterface(path);

                // htc_type is a bit mask of the HTC formats found in the EXIF data
                int dualLens = exif.getAttributeInt("DualCam", 0);
                // The face, depth and processed bits are checked only when DualCam is set. For
                // example, DualCam=1 with DualHasDepth=1 and Bokeh=1 gives 0x20|0x100|0x80 =
                // 0x1A0.
                if (dualLens != 0) {
                    htcType |= 0x20;

                    int hasFace = exif.getAttributeInt("DualHasFace", 0);
                    if (hasFace != 0) {
                        htcType |= 0x200;
                    }

                    int hasDepth = exif.getAttributeInt("DualHasDepth", 0);
                    if (hasDepth != 0) {
                        htcType |= 0x100;
                    }

                    int processed = exif.getAttributeInt("DualIsProcessed", 0);
                    if (processed != 0) {
                        htcType |= 0x400;
                    }
                }

                int panorama = exif.getAttributeInt("PanoPlus", 0);
                if (panorama != 0) {
                    htcType |= 0x8;
                }

                int macro3d = exif.getAttributeInt("Macro3D", 0);
                if (macro3d != 0) {
                    htcType |= 0x40;
                }

                int bokeh = exif.getAttributeInt("Bokeh", 0);
                if (bokeh != 0) {
                    htcType |= 0x80;
                }

                // The default of -1 stops a missing CameraID from matching 1.
                int camD = exif.getAttributeInt("CameraID", -1);
                if (camD == 1) {
                    htcType |= 0x2000;
                }

                // Photo Lab extension flags
                int photolabFlag = exif.getAttributeInt("PhotolabExFlag", 0);
                // Only bit 0 of PhotolabExFlag is used, and it maps to 0x8000; all other bits are
                // ignored.
                if ((photolabFlag & 1) > 0) {
                    htcType |= 0x8000;
                }

                cv.put("htc_type", htcType);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            LOG.D(LOG_TAG, "Not JPEG, Skip - " + path);
        }

        return htcType;
    }

    /*
     * return true if change success
     * return false if get latitude/longitude fail
     */
    private static boolean convertRationalLatLonToDouble(String rationalString, double[] location) {
        // Expects a sign before each coordinate, with latitude first. For example,
        // "+2501.5+12130.0" splits into an empty string, "2501.5" and "12130.0".
        boolean valid = false;
        if ((location.length == 2) && (rationalString != null) && (rationalString.length() >= 2)) {
            /* split the sign */
            Pattern pat = Pattern.compile("[+-]");
            // The leading sign produces an empty first element. A well-formed input therefore
            // gives at least three parts, with the coordinates at indexes 1 and 2.
            String[] result = pat.split(rationalString);
            if (result.length < 3) {
                LOG.E(LOG_TAG, "[convertRationalLatLonToDouble] unknown argument" + ", result length:" + result.length);
                return valid;
            }

            /* get the signs */
            String[] separator = {"+", "-"};
            // The TreeMap orders every + and - by its position, so the sign list comes out in
            // string order, whichever character was searched first.
            SortedMap<Integer, String> sSignMap = new TreeMap<Integer, String>(); /* <index, sign> */

            for (int i = 0; i < separator.length; i++) {
                int fromIndx = 0;
                while (true) {
                    int idx = rationalString.indexOf(separator[i], fromIndx);
                    if (idx == -1) {
                        break;
                    }
                    fromIndx = idx + 1; /* prepare next search index */
                    sSignMap.put(idx, rationalString.substring(idx, idx + 1));
                }
            }

            String[] signArray;
            // At least two signs are required and the first must be at index 0. That way, the
            // first two signs are the ones in front of result[1] and result[2].
            if ((sSignMap.size() >= 2) && (sSignMap.firstKey() == 0)) {
                signArray = new String[sSignMap.size()];
                int fromIndx = 0;
                Iterator<Integer> iterator = sSignMap.keySet().iterator();
                while (iterator.hasNext()) {
                    signArray[fromIndx++] = sSignMap.get(iterator.next());
                }
            } else {
                LOG.E(LOG_TAG, "[convert RationalLatLonToDouble] unknown argument, sSignMap.size(): " + sSignMap.size() + ", sSignMap.firstKey(): " + sSignMap.firstKey());
                return valid;
            }

            /* convert to double */
            double latitude = convertGeoTagToDouble(result[1]);
            double longitude = convertGeoTagToDouble(result[2]);
            // The range check runs on the unsigned values, so latitude must be below 90 and
            // longitude below 180. location is still filled in when this check fails, and only the
            // return value tells the caller not to use it.
            if ((latitude < 90) && (longitude < 180))
            {
                valid = true;
            }

            /* get the sign */
            if (signArray[0].equals("-")) { latitude *= (-1); }
            if (signArray[1].equals("-")) { longitude *= (-1); }

            location[0] = latitude;
            location[1] = longitude;
        } else {
            LOG.E(LOG_TAG, "[convertRationalLatLonToDouble] unknown argument");
        }

        return valid;
    }

    /*
     * get geo-tag integer part and decimal seperately, then calculate together
     */
    private static double convertGeoTagToDouble(String tag) {
        // The number of digits before the decimal point decides the layout: up to 3 digits is
        // plain degrees, 4 or 5 is degrees and minutes, and 6 or more is degrees, minutes and
        // seconds.
        String frac[] = tag.split("\\.");
        double decimal = 0;
        if (frac[0].length() < 4) { // degrees only
            decimal = (Double.parseDouble(tag.trim()));
        } else if (frac[0].length() >= 4 && frac[0].length() < 6) { // degrees and minutes
            // For "2501.5": 2501.5 % 100 = 1.5 minutes, and 1.5 / 60 = 0.025. Adding the 25 whole
            // degrees from 2501.5 / 100 gives 25.025.
            decimal = (Double.parseDouble(tag.trim()) % 100) / (double) 60 + (int) (Double.parseDouble(tag.trim()) / 100);
        } else { // degrees, minutes and seconds
            // For "251530": 251530 / 10000 truncates to 25 degrees. 251530 / 100 truncates to
            // 2515, and % 100 leaves 15 minutes, which is 0.25. 251530 % 100 leaves 30 seconds,
            // which is about 0.008333. The total is about 25.258333.
            decimal = (int) (Double.parseDouble(tag.trim()) / 10000)
                    + (int) (Double.parseDouble(frac[0].trim()) / 100) % 100 / (double) 60
                    + Double.parseDouble(tag.trim()) % 100 / (double) 3600;
        }
        return decimal;
    }
}
