/*
 * Shows DRM dialogs for gallery items and reads protected image and video content through
 * DrmManagerHelper. showMessage turns a status code into an expiry dialog, a locked dialog or a
 * confirmation dialog. The confirmation text comes from the constraint kind and values that
 * getConstraintType reads from a helper, and the user's choice goes back through
 * OnDrmItemClickListener. Image content is requested whole or in 512 KB blocks, and the chunks
 * delivered to an event listener are collected while the caller polls a flag for a few seconds;
 * consumeDrmImageRight waits the same way. The confirmation dialog is kept in a static field,
 * which createDialog, showDrmStateDlg and dismissDrmStateDlg share.
 */
package com.htc.opensense2.album.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.drm.ProcessedData;
import android.net.Uri;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.drm.DrmManagerHelper;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.util.ByteArrayBuffer;

public class DrmManager {

    /**
     * Callback used by the dialogs. onDrmItemClick receives the media type from getMediaType (0
     * image, 1 video) once the item may be opened. onCancel is called when a dialog is closed or
     * declined.
     */
    public interface OnDrmItemClickListener {
        void onDrmItemClick(int mediaType);
        /**
         *   return true : HTCGallery will dismiss the dialog
         *   return false: HTCGallery will not dismiss the dialog
         */
        boolean onCancel();
    }

    /**
     * The one confirmation dialog, held while it is built or shown, so createDialog reuses it
     * rather than making a second one. It is cleared when a button or cancel closes it, or by
     * dismissDrmStateDlg.
     */
    private static HtcAlertDialog mDrmStateDlg = null;
    private static HtcAlertDialog mDrmExpireDlg = null;
    private static HtcProgressDialog mProgressDlg = null;
    private static ConcurrentMap mDownloadUris = null;

    /**
     * Keeps the last status returned by getDrmImageState.
     */
    private static int mStatus = -1;


    // 0 -> image, 1 -> video, -1 -> unknown
    private static int getMediaType(String strMimeType) {
        int mediaType = -1;
        if (strMimeType != null) {
            // Locale.US keeps the prefix test independent of the device language; for example
            // "IMAGE/JPEG" gives 0, "video/mp4" gives 1 and "audio/mpeg" stays -1.
            String strMime = strMimeType.toLowerCase(Locale.US);
            if (strMime != null) {
                if (strMime.startsWith("image")){
                    mediaType = 0;
                } else if (strMime.startsWith("video")){
                    mediaType = 1;
                }
            }
        }
        return mediaType;
    }


    /**
     * Throws IllegalArgumentException unless the context is an Activity and the item is non-null.
     * Statuses 1 and 2 show the expiry dialog, 3 the locked dialog, -2 the locked dialog prefixed
     * with the title, and 0 the constraint check; any other status shows nothing. For 0, 1 and 2
     * the item is cast to ImageManager.DrmMedia.
     */
    public static void showMessage(Context context, int drmStatus, GalleryMedia image, final OnDrmItemClickListener listener) {
        if(!(context instanceof Activity)) {
            throw new IllegalArgumentException("Context must be Activity");
        }

        if (image == null) {
            throw new IllegalArgumentException("image is null");
        }

        if(drmStatus == 2
               || drmStatus == 1) {
           Log.i("DrmManager", "show expiration dialog");
           showExpireMessage(context, (ImageManager.DrmMedia)image, listener);
        } else if (drmStatus == 3) {
            Log.i("DrmManager", "show date not sync dialog");
            showDateNotSyncMsg(context, listener).show();
        } else if (drmStatus == -2) {
            String filePath = image.getTitle();
            Log.i("DrmManager", "show no issuer dialog");
            showNoRightIssue(context, filePath, listener).show();
        } else if (drmStatus == 0) {
            Log.i("DrmManager", "show confirmed decrypt dialog");
            String strTitle = image.getTitle();
            String strFilePath = image.getDataPath();
            String mimeType = image.getMimeType();
            DrmManagerHelper drm = new DrmManagerHelper(context, strFilePath);
            int drmType = ((ImageManager.DrmMedia) image).getDrmType();
            ContentValues cv = null;
            int mediaType = getMediaType(mimeType);
            // With an unknown media type no constraints are requested, and only the error below is
            // logged.
            if (mediaType != -1) {
                // 7 -> display (image), 1 -> play (video)
                int drmmediaType = 1;
                if (mediaType == 0){
                    drmmediaType = 7;
                }
                cv = drm.getConstraints(drmmediaType);
            }
            // The helper is released before the dialog is built, because getConstraintType opens
            // its own helper for the same path.
            if (drm != null){
                drm.release();
            }
            if (mediaType == -1) {
                Log.e("DrmManager", "showMessage : unknown mediaType : mediaType is -1.");
            } else if (cv == null) {
                if (listener != null) {
                    listener.onDrmItemClick(mediaType);
                }
            } else {
                String msg = null;
                String[] consDateTime = new String[2];
                int consType = getConstraintType(context, strFilePath, consDateTime);
                // Drm type 1 always uses the normal-type message, whatever constraint the file
                // has; other types choose the text by constraint kind.
                if (drmType == 1) {
                    msg = context.getString(R.string.gallery_comm_drm_normal_type_msg);
                } else { 
                    // For a count constraint, only a remaining count of exactly "1" leads to a
                    // dialog. A count of 5 opens the item directly, while a count of 1 asks before
                    // the last use is spent.
                    if (consType == 0) {
                        if (!consDateTime[0].equals("1")) {
                            if (listener != null) {
                                listener.onDrmItemClick(mediaType);
                            }
                            return;
                        }
                        
                        //last time count
                        msg = context.getString(R.string.gallery_drm_lasttime_msg);
                    } else if (2 == consType) {
                        //date
                        msg = String.format(context.getString(R.string.gallery_drm_date_type_msg), consDateTime[0], consDateTime[1]);
                    } else if (1 == consType) {
                        //from activate to now
                        msg = String.format(context.getString(R.string.gallery_comm_drm_interval_type_date_msg), consDateTime[0]);
                    }
                }
                msg = strTitle + " " + msg;
                createDialog(context, msg, mediaType, listener);
            }
        }
    }

    private static HtcAlertDialog showDateNotSyncMsg(Context context,
            final OnDrmItemClickListener listener) {
        if (context == null) {
            return null;
        }
        // The dialog is built but not shown; showMessage shows it. onCancel's return value is
        // ignored here, and the dialog always closes.
        HtcAlertDialog alert = new HtcAlertDialog.Builder(context)
                .setMessage(R.string.gallery_comm_locked_message).setTitle(

                        R.string.gallery_str_app_name3)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                        dialog.dismiss();
                    }
                }).create();
        return alert;
    }

    private static HtcAlertDialog showNoRightIssue(Context context, String strFileName, final OnDrmItemClickListener listener) {
        if (context == null) {
            return null;
        }

        // A file name is put in front as "name. message"; with a null name the plain locked
        // message is used.
        String msg = context.getString(R.string.gallery_comm_locked_message);
        if (strFileName != null) {
            msg = strFileName + ". " + msg;
        }
        HtcAlertDialog alert = new HtcAlertDialog.Builder(context)
                .setMessage(msg).setTitle(

                        R.string.gallery_str_app_name3)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                        dialog.dismiss();
                    }
                }).create();
        return alert;
    }

    /**
     * Returns -1 for a null item. Otherwise it gives the same result as getConstraintType for the
     * item's data path and fills strConstranit in the same way.
     */
    public static int getConstranitStringType(Context context, final ImageManager.DrmMedia item, String[] strConstranit) {
        if (item == null){
            return -1;
        }

        String strFilePath = item.getDataPath();
        return getConstraintType(context, strFilePath, strConstranit);
    }

    /**
     * A dialog is built only when none is held. If one is already held, the new msg, mediaType and
     * listener are dropped and the held dialog is shown again. Yes opens the item. No and cancel
     * close the dialog only when there is no listener or its onCancel returns true.
     */
    private static void createDialog(final Context context, String msg, final int mediaType, final OnDrmItemClickListener listener) {
        //show count - y dialog if there's no any other dlg is showing.
        if (mDrmStateDlg == null) {
            mDrmStateDlg = new HtcAlertDialog.Builder(context).setMessage(
                    msg)
                    .setTitle(

                            R.string.gallery_str_app_name3)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                mDrmStateDlg = null;
                                if (listener != null) {
                                    listener.onDrmItemClick(mediaType);
                                }
                            }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                if (listener != null) {
                                    if (listener.onCancel()) {
	                                    dialog.dismiss();
	                                    mDrmStateDlg = null;
                                    }
                                } else {
                                    dialog.dismiss();
                                    mDrmStateDlg = null;
                                }
                            }
                    })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (listener != null) {
                                if (listener.onCancel()) {
                                     dialog.dismiss();
                                     mDrmStateDlg = null;
                                }
                            } else {
                                 dialog.dismiss();
                                 mDrmStateDlg = null;
                            }
                            // Back always closes the dialog, so the reference is cleared as well.
                            mDrmStateDlg = null;
                        }
                    })
                    .create();
        }

        showDrmStateDlg();
    }

    @SuppressWarnings("unchecked")
    private static int getConstraintType(Context context, String strFilePath, String[] strTimeOrTime) {
    	int currentConstraintType = -1; // 0 -> Count , 1-> Time from activate , 2->date

    	DrmManagerHelper drmHelper = new DrmManagerHelper(context, strFilePath);

    	// Each key is read separately; an absent value leaves its marker at -1 or null, so it
    	// takes no part in the choice of kind below.
    	Object retValCount = drmHelper.getConstraintMessage("Count");
    	int remainCount = retValCount != null ? (Integer)retValCount : -1;

    	Object retValStart = drmHelper.getConstraintMessage("Start");
    	String startTime = retValStart != null ? (String)retValStart : null;

    	Object retValEnd = drmHelper.getConstraintMessage("End");
    	String endTime = retValEnd != null ? (String)retValEnd : null;

    	Object retValTime = drmHelper.getConstraintMessage("Interval");
    	long timeFromActivate = retValTime != null ? (Long)retValTime : -1L;

    	if (remainCount != -1) {
    		currentConstraintType = 0;
    	}

    	if (startTime != null || endTime != null) {
    		currentConstraintType = 2;
    	}

    	if (timeFromActivate != -1) {
    		currentConstraintType = 1;
    	}

    	if (strTimeOrTime != null && strTimeOrTime.length >= 2) {
    		if (remainCount != -1){
    			strTimeOrTime[0] = String.valueOf(remainCount);
    		}

    		if (timeFromActivate != -1) {
    			//convert seconds( long type ) to string( xxxx xxxx xxxx )
    			int dSecondDelay = (int) timeFromActivate;
    			// The interval is treated as seconds added to the current time. An interval of
    			// 3600 read at 10:00 gives a date-time string for 11:00, formatted by
    			// DateTimeManager.
    			Calendar calendar = Calendar.getInstance();
    			calendar.setTime(new Date());
    			calendar.add(Calendar.SECOND, dSecondDelay);

    			strTimeOrTime[0] = DateTimeManager.getDateTimeString(context, calendar.getTimeInMillis());
    		}

    		if (startTime != null || endTime != null) {
    			strTimeOrTime[0] = startTime;
    			strTimeOrTime[1] = endTime;
    		}
    	}

    	drmHelper.release();
    	return currentConstraintType;
    }

    /**
     * Parses the path text as it is; no DRM check is made here.
     */
    public static Uri getDrmVideoPlayUri(String strFilePath) {
        return Uri.parse(strFilePath);
    }

    /** Whether the file (a path or a uri's text) is DRM protected. */
    public static boolean checkFileIsDrm(Context context, String strFilePath) {
        // A null context or path answers false without creating a helper, and the finally block
        // releases the helper even if isDrmFile throws.
        if (context == null || strFilePath == null) return false;
        DrmManagerHelper drmHelper = new DrmManagerHelper(context, strFilePath);
        try {
            return drmHelper.isDrmFile();
        } finally {
            drmHelper.release();
        }
    }

    /** The decrypted content of a DRM image named by a path or a uri's text. */
    public static byte[] getDrmImageContent(Context context, String strPathOrUri) {
        // Text with a scheme, such as a content uri, is passed as a Uri; plain file paths have no
        // scheme and are passed as a path instead.
        Uri uri = strPathOrUri == null ? null : Uri.parse(strPathOrUri);
        boolean isUri = uri != null && uri.getScheme() != null;
        return getDrmImageContent(context, isUri ? uri : null, isUri ? null : strPathOrUri);
    }

    public static byte[] getDrmImageContent(Context mContext, Uri currentUri, String strFilePath){
            TemplateDataSaver drmImgByteArray = new TemplateDataSaver();
            boolean bComplete = true;
            DrmManagerHelper drmHelper = new DrmManagerHelper(mContext, currentUri, strFilePath);
            if (drmHelper.isDrmFile()){
            	// Files under 1 MB (1048576 bytes) keep requestTimes at 0 and are fetched in one
            	// request. A 1300000-byte file gives 1300000 / 524288 = 2 with remainder 251424,
            	// so 3 requests at offsets 0, 524288 and 1048576, and the last one is 251424 bytes
            	// long.
            	final long BLOCK_SIZE = 512*1024;
				final long filesize = drmHelper.getDrmFileSize();
				long offset = 0;
				long requestTimes = 0;
				// files of 1 MB or more are fetched in blocks
				if (filesize>=1*1024*1024){
					requestTimes = filesize / BLOCK_SIZE;
					if (filesize % BLOCK_SIZE > 0){
						requestTimes += 1;
					}
				}
				Log.w("DrmManager", "getDrmImageContent : filesize : " + String.valueOf(filesize) + ", requestTimes : " + String.valueOf(requestTimes));
				int status = drmHelper.getDrmStatus();
				if( status == 0 ){
					// A one-element array lets the anonymous listeners set a flag that this method
					// reads. It turns true when a chunk marked "Last" arrives or when an error is
					// reported.
					final boolean[] bWaitForReceive = new boolean[1];
					bWaitForReceive[0] = false;
					drmHelper.setOnEventListener(new DrmManagerClient.OnEventListener() {
	          		    public void onEvent(DrmManagerClient client, DrmEvent event) {
	          		    	DrmInfoStatus status = (DrmInfoStatus) event.getAttribute(DrmEvent.DRM_INFO_STATUS_OBJECT);
	          		    	// Only info type 4 events carry content. Each such event appends its
	          		    	// chunk to what is already stored, so the chunks build up in the order
	          		    	// they arrive.
	          		    	if (4 == status.infoType)
	          		    	{
	          		    		DrmInfo info = (DrmInfo) event.getAttribute(DrmEvent.DRM_INFO_OBJECT);
	          		    		ProcessedData data = status.data;
	          		    		byte[] original = drmImgByteArray.getData();
	          		    		byte[] currentbyte = data.getData();
	          		    		ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(16);
	          		    		byteArrayBuffer.clear();
	          		    		if (original != null){
	          		    			byteArrayBuffer.append(original , 0, original.length);
	          		    		}
	          		    		if (currentbyte != null){
	          		    			byteArrayBuffer.append(currentbyte , 0, currentbyte.length);
	          		    		}
	          		    		drmImgByteArray.setData(byteArrayBuffer.toByteArray());
	          		    		boolean bLast = info.get("Last") == null ? false : (Boolean) info.get("Last");
	          		    		bWaitForReceive[0] = bLast;
	          		    		byteArrayBuffer.clear();
	          		    	}
	          		    }
	                 });
					drmHelper.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
						public void onError(DrmManagerClient client, DrmErrorEvent event) {
							// An error throws away anything gathered so far and ends the wait, so
							// the result is null.
							drmImgByteArray.setData(null);
							bWaitForReceive[0] = true;
						}
					});
					final long startTimgMs = SystemClock.elapsedRealtime();
					// Only the final block is flagged as last, which is the flag that the event
					// listener reports back as "Last".
					if (requestTimes <= 0){
						drmHelper.acquireDrmContent();
					}else{
						long left = requestTimes;
						while(left>0){
							offset = (requestTimes - left)*BLOCK_SIZE;
							long block_size = Math.min(filesize-offset, BLOCK_SIZE);
							boolean bLast = left==1? true:false;
							Log.w("DrmManager", "getDrmImageContent : offset : " + String.valueOf(offset));
							Log.w("DrmManager", "getDrmImageContent : retrieve_length : " + String.valueOf(block_size));
							drmHelper.acquireDrmContentByOffset(offset, block_size, bLast);
							left--;
						}
						
					}
					// wait up to about 2 seconds for the last block or an error
					while(((SystemClock.elapsedRealtime() - startTimgMs) / 1000 <= 2) && !bWaitForReceive[0]);
					// A single-request fetch counts as complete even if no last-chunk event came,
					// so whatever has arrived is returned. A block fetch needs the flag to be set.
					bComplete = requestTimes <= 0 || bWaitForReceive[0];
				}
            }
            drmHelper.release();

            // The result is null when the file is not DRM, its status is not 0, an error occurred
            // or the content did not fully arrive in time.
            byte[] retByteData = bComplete ? drmImgByteArray.getData() : null;
            // The holder is emptied once the result has been taken from it.
            drmImgByteArray.setData(null);
            return retByteData;
    }

    /**
     * The file is opened directly as a FileInputStream, and only when the helper reports status 0.
     * Any other status, or a missing file, gives null and a log entry. The caller owns the
     * returned stream.
     */
    public static InputStream getDrmVideoContent(Context mContext, String strFilePath) {
		InputStream inputStream = null;
			DrmManagerHelper drmHelper = new DrmManagerHelper(mContext, strFilePath);
			int status = drmHelper.getDrmStatus();
            if( status == 0 ){
            	try {
        			inputStream = new FileInputStream(strFilePath);
        		} catch (FileNotFoundException e) {
        			Log.e("DrmManager", "getDrmVideoContent failed : strFilePath : " + strFilePath);
        			Log.e("DrmManager", "Exception : " + e.getMessage());
        		}
            }
			drmHelper.release();
			if (inputStream == null) {
				Log.e("DrmManager", "DRM video " + strFilePath + " input stream is NULL");
			}
		return inputStream;
    }
    
    /**
     * A mutable holder, so the listeners in getDrmImageContent can replace the array that the
     * method returns.
     */
    private static class TemplateDataSaver{
    	private byte[] data = null;
    	public TemplateDataSaver(){
    		super();
    		setData(null);
    	}
    	public void setData(byte[] data){
    		this.data = data;
    	}
    	public byte[] getData(){
    		return this.data;
    	}
    }

    /**
     * Asks the helper to consume rights with action 7, then waits as getDrmImageContent does. Any
     * event counts as success and an error counts as failure; if neither arrives before the wait
     * ends, the result stays false.
     */
    public static boolean consumeDrmImageRight(Context context, String filePath) {
    		Log.d("DrmManager", "consume image right");
    		DrmManagerHelper drmHelper = new DrmManagerHelper(context, filePath);
			// [0]: finished, [1]: result
			final boolean[] bWaitForReceive = new boolean[2];
			bWaitForReceive[0] = false;
			bWaitForReceive[1] = false;
			drmHelper.setOnEventListener(new DrmManagerClient.OnEventListener() {
      		    public void onEvent(DrmManagerClient client, DrmEvent event) {
      		    	bWaitForReceive[0] = true;
      		    	bWaitForReceive[1] = true;
      		    }
             });
			drmHelper.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
				public void onError(DrmManagerClient client, DrmErrorEvent event) {
					bWaitForReceive[0] = true;
					bWaitForReceive[1] = false;
				}
			});
			final long startTimgMs = SystemClock.elapsedRealtime();
			drmHelper.consumeRights(7);
			while(((SystemClock.elapsedRealtime() - startTimgMs) / 1000 <= 2) && !bWaitForReceive[0]);
			boolean bResult = bWaitForReceive[1];
			drmHelper.release();
			return bResult;
    }


    /**
     * Throws IllegalArgumentException unless the context is an Activity. Drm type 3 selects the
     * SD-specific text, and the item's data path is formatted into either message. The dialog is
     * shown at once and is not kept in a static field; its OK button calls onCancel and then
     * dismisses.
     */
    public static void showExpireMessage(Context context, ImageManager.DrmMedia drmItem, final OnDrmItemClickListener listener) {
        if(!(context instanceof Activity)) {
            throw new IllegalArgumentException("Context must be Activity");
        }

        String msg = null;
        String strFileName = drmItem.getDataPath();
        if (drmItem.getDrmType() == 3) {
            msg = String.format(context.getString(R.string.gallery_comm_drm_sd_can_not_show),
                    strFileName);
        } else {
            msg = String.format(context.getString(R.string.gallery_comm_drm_can_not_show),
                    strFileName);
        }

        HtcAlertDialog dialog = new HtcAlertDialog.Builder(context).setMessage(msg).setTitle(

                R.string.gallery_str_app_name3)
        .setNeutralButton(R.string.gallery_comm_dl_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                        dialog.dismiss();
                    }
                }).create();

        dialog.show();
    }

    /**
     * Returns the helper's status for the uri or path and keeps a copy of it in mStatus.
     */
    public static int getDrmImageState(Context context, Uri uri, String filePath) {
        mStatus = -1;
        DrmManagerHelper drm = new DrmManagerHelper(context, uri, filePath);
        mStatus = 0;
        mStatus = drm.getDrmStatus();
        drm.release();

        return mStatus;
    }

    /**
     * The field is cleared even when the dialog is not showing, so the next createDialog builds a
     * fresh dialog with the new message and listener.
     */
    public static void dismissDrmStateDlg() {
        if (mDrmStateDlg != null) {
            if (mDrmStateDlg.isShowing()) {
                mDrmStateDlg.cancel();
            }

            mDrmStateDlg = null;
        }
    }

    /**
     * Does nothing when no dialog is held or when it is already showing.
     */
    public static void showDrmStateDlg() {
        if (mDrmStateDlg != null && !mDrmStateDlg.isShowing()) {
            mDrmStateDlg.show();
        }
    }
}
