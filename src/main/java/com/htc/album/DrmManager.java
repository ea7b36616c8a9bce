/*
 * Works out whether a DRM-protected image or video may be shown, explains the result to the user
 * with dialogs, and gives access to the protected content. getDrmState reads the item's row and
 * its DrmStore constraint, and returns a STATE_* code. showMessage or showExpireMessage then turns
 * that code into a dialog, which reports back through OnDrmItemClickListener. The renew path
 * starts a rights download with acquireRights and keeps its Uri and a progress dialog in static
 * fields. DRMActionActivityBroadcastReceiver matches that Uri when the download completes and
 * reports the outcome to the listener set with registerRenewRightListener. Every member is static,
 * so all callers share the dialogs, mStatus and the listener, and onEnd resets the state dialog
 * and the listener.
 */
package com.htc.album;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.drm.mobile1.DrmConstraintInfo;
import android.media.MediaFile;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Downloads;
import android.provider.DrmStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.htc.app.HtcProgressDialog;
import com.htc.widget.HtcAlertDialog;

import java.io.InputStream;
import java.util.Date;

/**
 * Only static members, so the dialog, download and listener fields are one shared set for the
 * whole process and not per activity.
 */
public class DrmManager {
	private static final String TAG = "DrmManager";
    /* for state */
    public static final int STATE_SUCCESS = 0;
    /**
     * Status codes returned by getDrmState and consumed by showMessage; the negative codes mark
     * failures, and STATE_NO_RIGHT_ISSURE only arises for DRM_TYPE_SD items when getDrmState is
     * asked to show dialogs.
     */
    public static final int STATE_NEED_DOWNLOAD_RIGHT = 1;
    public static final int STATE_EXPIRE = 2;
    public static final int STATE_DATE_NOT_SYNC = 3;
    public static final int STATE_ERR = -1;
    public static final int STATE_NO_RIGHT_ISSURE = -2;

    /* for the constraint type */
    public static final int CONSTRAINT_COUNT = 0;
    /**
     * Values returned by getConstraintType and getConstranitStringType, which return -1 when there
     * is no constraint.
     */
    public static final int CONSTRAINT_INTERVAL = 1;
    public static final int CONSTRAINT_DATE = 2;

    /* for request content type*/
    public static final int REQUEST_CONTENT_UNKNOWN = -1;
    /**
     * Passed to OnDrmItemClickListener.onDrmItemClick; REQUEST_CONTENT_UNKNOWN stays in place when
     * the mime type is neither image, video nor image/bmp.
     */
    public static final int REQUEST_CONTENT_IMAGE = 0;
    public static final int REQUEST_CONTENT_VIDEO = 1;

    /**
     * Compared against the "delivery_type" column and DrmMedia.getDrmType(): DRM_TYPE_FL skips the
     * constraint checks, and DRM_TYPE_SD alone gets the rights-renewal dialog.
     */
    public static final int DRM_TYPE_FL = 1;
    public static final int DRM_TYPE_CD = 2;
    public static final int DRM_TYPE_SD = 3;

    /**
     * Shared by showDateNotSyncMsg, showNoRightIssue and createDialog; while it is non-null those
     * methods re-show the existing dialog and ignore their new message and listener, so it must be
     * nulled when the dialog closes.
     */
    private static HtcAlertDialog mDrmStateDlg = null;
    /**
     * Holds the DRM_TYPE_SD expiry dialog so that a second call can dismiss the first one before
     * building a new one.
     */
    private static HtcAlertDialog mDrmExpireDlg = null;
    /**
     * Progress dialog shown while rights download; the broadcast receiver or a user cancel
     * dismisses it.
     */
    private static HtcProgressDialog mProgressDlg = null;
    /**
     * Uri returned by acquireRights; the receiver acts only on a completion broadcast for this
     * exact Uri, and cancel or completion nulls it so later broadcasts are ignored.
     */
    private static Uri mDownloadUri = null;
    /**
     * Written from the UpdateLicense callback inside getDrmConstraint and read back by getDrmState
     * right after that call; getDrmState resets it to STATE_SUCCESS on every entry.
     */
    private static int mStatus = STATE_SUCCESS;
    /**
     * The one renewal listener; it receives onRenewRight or onAbort from the receiver, the
     * progress cancel and the license dialog.
     */
    private static OnRenewRightListener mListener = null;

    /**
     * The isShowing check lets callers call this again for a reused dialog without showing it
     * twice.
     */
    private static void showDlg(HtcAlertDialog dlg) {
        if (dlg != null && !dlg.isShowing()) {
            dlg.show();
        }
    }
    
    /**
     * this static function is for show the message for the callback
     * @param ctx the context of current activity
     * @param nState the state for the drm content
     * @param drmContent the instance of ImageManager.DrmMedia. If the data type is image,
     * it'll be ImageManager.DrmImage. Otherwise it will be ImageManager.DrmVideo.
     * @param listener this is the instance of the callback. If you don't have any callback
     * please make it to be null.
     */
    public static void showMessage(Context ctx, int nState, ImageManager.IImage drmContent,
            OnDrmItemClickListener listener) {
        // Alert dialogs need an activity window, so other context types are refused before any
        // dialog is built.
        if (!(ctx instanceof Activity)) {
            throw new IllegalArgumentException("Context must be Activity");
        }
        // Both codes go to the expiry dialog, which casts drmContent to DrmMedia, so callers must
        // pass a DrmMedia for these states.
        if (nState == STATE_EXPIRE || nState == STATE_NEED_DOWNLOAD_RIGHT) {
            Log.i(TAG, "show expiration dialog");
            showExpireMessage(ctx, ((ImageManager.DrmMedia)drmContent), listener);
        } else if (nState == STATE_DATE_NOT_SYNC) {
            Log.i(TAG, "show date not sync dialog");
            showDateNotSyncMsg(ctx, listener);
        } else if (nState == STATE_NO_RIGHT_ISSURE) {
            // The item's title is used as the file name shown in the dialog text.
            String filePath = drmContent.getTitle();
            Log.i(TAG, "show no issuer dialog");
            showNoRightIssue(ctx, filePath, listener);
        } else if (nState == STATE_SUCCESS) {
            Log.i(TAG, "show confirmed decrypt dialog");
            String strTitle = null;
            String strFilePath = null;
            String mimeType = null;
            Uri completeUri = null;
            DrmStore.DrmConstraint constraint = null;
            String msg = null;

            strTitle = drmContent.getTitle();
            strFilePath = drmContent.getDataPath();
            mimeType = drmContent.getMimeType();
            completeUri = drmContent.fullSizeImageUri();
            int requestType = REQUEST_CONTENT_UNKNOWN;
            int drmType = -1;
            
            // image/bmp is handled in its own branch for when the mime lookup yields file type 0.
            // For any other unrecognised type, constraint stays null and requestType stays
            // REQUEST_CONTENT_UNKNOWN.
            int fileType = MediaFile.getFileTypeForMimeType(mimeType);
            if ( MediaFile.isImageFileType(fileType) ) {
                requestType = REQUEST_CONTENT_IMAGE;
                drmType = ((ImageManager.DrmMedia)drmContent).getDrmType();
                constraint = DrmStore.getDrmConstraint(ctx,
                        completeUri, strFilePath);
            } else if ( MediaFile.isVideoFileType(fileType)) {
                requestType = REQUEST_CONTENT_VIDEO;
                drmType = ((ImageManager.DrmMedia)drmContent).getDrmType();
                constraint = DrmStore.getDrmConstraint(ctx,
                        completeUri, strFilePath);
            } else if (fileType == 0 && mimeType.equals("image/bmp")) {
                requestType = REQUEST_CONTENT_IMAGE;
                drmType = ((ImageManager.DrmMedia)drmContent).getDrmType();
                constraint = DrmStore.getDrmConstraint(ctx,
                        completeUri, strFilePath);
            }
            
            //for the content that has no constraint
            if (constraint != null) {
                // Content whose constraint info reports no constraint skips the dialog and goes
                // straight to onDrmItemClick, and no dialog field is touched.
                DrmConstraintInfo drmInfo = constraint.getConstraint();
                if (drmInfo != null && drmInfo.isNoConstraint()) {
                    if (listener != null) {
                        listener.onDrmItemClick(requestType);
                    }
                    return;
                }
            }

            // Either slot may be null; see getConstraintString for which constraint fills which
            // slot.
            String[] strConstraint = getConstraintString(constraint);
            int constraintType = getConstraintType(constraint);
            // Forward-lock items always get the fixed normal message, whatever their constraint
            // says.
            if (drmType == DRM_TYPE_FL) {
                msg = ctx.getString(R.string.drm_normal_type_msg);
            } else if ( constraint!=null && strConstraint[0] != null) {
                // Needs strConstraint[0], so a date constraint with only an end date gets no
                // constraint text here.
                if (constraintType == CONSTRAINT_COUNT) {
                    // A remaining count of exactly "1" uses the last-time message instead of the
                    // numbered one; "3" gives the count message with 3 filled in.
                    if (strConstraint[0].equals("1")) {
                        msg = ctx.getString(R.string.drm_lasttime_msg);
                    } else {
                        msg = String.format(ctx.getString(R.string.drm_count_type_msg), strConstraint[0]);
                    }
                } else if (constraintType == CONSTRAINT_DATE) {
                    msg = String.format(ctx.getString(R.string.drm_date_type_msg),strConstraint[0],strConstraint[1]);
                } else if (constraintType == CONSTRAINT_INTERVAL) {
                    // The interval is in milliseconds and integer division turns it into whole
                    // minutes, for example 150000 ms gives "2" and 59999 ms gives "0".
                    long ms = Long.parseLong(strConstraint[0]);
                    String mins = String.valueOf((int) (ms / 60000));
                    msg = String.format(ctx.getString(R.string.drm_interval_type_msg), mins);
                }
            }
            msg = strTitle + " " + msg;
            // The positive button later reports requestType through onDrmItemClick, so the caller
            // learns whether to open an image or a video.
            createDialog(ctx, msg, requestType, listener);
            
        }
    }


    /**
     * Loads the message by numeric id from another installed package's resources. If the package
     * or the string is missing, the exception is swallowed and the built-in English text stays.
     */
    private static void showDateNotSyncMsg(Context ctx, OnDrmItemClickListener listener) {
        Resources rc = null;
        try {
            rc = ctx.getPackageManager().getResourcesForApplication("com.htc");
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String msg = "This file is locked and cannot be unlocked.";

        try {
            msg = rc.getString(34078948);
        }
        catch(Exception e){}

        // Built only when no state dialog exists; otherwise the existing dialog, with its own
        // message and listener, is shown again.
        if (mDrmStateDlg == null) {
            mDrmStateDlg =  new HtcAlertDialog.Builder(ctx)
            .setMessage(msg).setTitle(R.string.str_app_name3)
            .setPositiveButton(R.string.yes,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // onCancel's return value is ignored here, and the field is nulled so the next
                    // call builds a fresh dialog.
                    if (listener != null) listener.onCancel();
                    dialog.dismiss();
                    mDrmStateDlg = null;
                }})
            .create();
        }
        showDlg(mDrmStateDlg);
    }

    /**
     * Same resource lookup and fallback as the date-not-sync message, but one try block covers
     * both steps, and a non-null file name is put in front, as "name. message".
     */
    private static void showNoRightIssue(Context ctx, String fileName, OnDrmItemClickListener listener) {

        Resources rc = null;

        String msg = "This file is locked and can not be unlocked.";

        try {
            rc = ctx.getPackageManager().getResourcesForApplication("com.htc");
            msg = rc.getString(34078948);
        }
        catch(Exception e){}

        if (fileName != null) {
            msg=fileName + ". " + msg;
        }

        if (mDrmStateDlg == null) {
            mDrmStateDlg =  new HtcAlertDialog.Builder(ctx)
            .setMessage(msg).setTitle(R.string.str_app_name3)
            .setPositiveButton(R.string.yes,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (listener != null) listener.onCancel();
                    dialog.dismiss();
                    mDrmStateDlg = null;
                }})
            .create();
        }
        showDlg(mDrmStateDlg);
    }
    /**
     * this static function is for show the constraint message.
     * @param drmContent the instance of ImageManager.DrmMedia. If the data type is image,
     * it'll be ImageManager.DrmImage. Otherwise it will be ImageManager.DrmVideo.
     * @param constraints this String array is for store the constraint string. ex: constraints[0]
     * will be the start date or interval value or count number. If the case is date, the constraints[1] will
     * have a value about end date.
     * @return return the result about what kind of constraint type about the drm content.
     */
    public static int getConstranitStringType(Context ctx, ImageManager.DrmMedia drmContent, String[] constraints) {
        // Returns -1 for null content without writing to constraints; otherwise the caller must
        // pass an array of at least two slots.
        if (drmContent == null) {
            return -1;
        }
        String mimeType = drmContent.getMimeType();
        Uri uri = drmContent.fullSizeImageUri();
        int constraintType = -1;
        DrmStore.DrmConstraint constraint = null;
        
        // Images and bmp pass 2 to getDrmConstraint and videos pass 1, the same values used by
        // consumeDrmImageRight, consumeDrmVideoRight and getDrmState; other types leave both slots
        // null and return -1.
        int fileType = MediaFile.getFileTypeForMimeType(mimeType);
        if ( MediaFile.isImageFileType(fileType) ) {
            constraint = DrmStore.getDrmConstraint(ctx.getContentResolver(), uri, 2);
        } else if ( MediaFile.isVideoFileType(fileType)) {
            constraint = DrmStore.getDrmConstraint(ctx.getContentResolver(), uri, 1);
        } else if (fileType == 0 && mimeType.equals("image/bmp")) {        
            constraint = DrmStore.getDrmConstraint(ctx.getContentResolver(), uri, 2);
        }
        String strConstraint[] = getConstraintString(constraint);
        constraints[0] = strConstraint[0];
        constraints[1] = strConstraint[1];
        constraintType = getConstraintType(constraint);
        return constraintType;
    }

    /**
     * Yes dismisses the dialog, nulls the field and only then calls onDrmItemClick(type). No and
     * back-cancel ask listener.onCancel(), and the field is nulled only when that returns true or
     * there is no listener.
     */
    private static void createDialog(Context ctx, String message, int type, OnDrmItemClickListener listener) {
        if (mDrmStateDlg == null) {
            mDrmStateDlg =  new HtcAlertDialog.Builder(ctx)
            .setMessage(message).setTitle(R.string.str_app_name3)
            .setPositiveButton(R.string.yes,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    mDrmStateDlg = null;
                    if (listener != null) listener.onDrmItemClick(type);
                }})
            .setNegativeButton(R.string.no,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    boolean bCancel = true;
                    if (listener != null) {
                        bCancel = listener.onCancel();
                    }
                    if (bCancel) {
                        dialog.dismiss();
                        mDrmStateDlg = null;
                    }
                }})
            .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {     
                public void onCancel(DialogInterface dialog) {
                    boolean bCancel = true;
                    if (listener != null) {
                        bCancel = listener.onCancel();
                    }
                    if (bCancel) {
                        dialog.dismiss();
                        mDrmStateDlg = null;
                    }
                }

            })
            .create();
        }
        showDlg(mDrmStateDlg);
    }

    /**
     * The checks run in order and each match overwrites the last, so interval wins over date and
     * date wins over count: a count of 3 with an interval of 60000 yields CONSTRAINT_INTERVAL. -1
     * from getCount or getInterval means unset.
     */
    private static int getConstraintType(DrmStore.DrmConstraint constraint) {
        int constraintType=-1;
        if (constraint != null) {
            long nCount = constraint.getCount();
            Date dateStart = constraint.getStartDate();
            Date dateEnd = constraint.getEndDate();
            long lInterval = constraint.getInterval();
            if (nCount != -1) constraintType = 0;
            if (dateStart != null) constraintType = 2;
            if (dateEnd != null) constraintType = 2;
            if (lInterval != -1) constraintType = 1;
        }
        return constraintType;
    }

    /**
     * Slot 0 follows the same precedence as getConstraintType, count then start date then
     * interval, each overwriting the one before; slot 1 holds only the end date. A count of 5 with
     * no dates gives ["5", null]. Dates use DateFormat's kk, hours 1 to 24.
     */
    private static String[] getConstraintString(DrmStore.DrmConstraint constraint) {
        String[] strDescription = new String[2];
        String dateFormatString = "MM/dd/yyyy kk:mm";
        if (constraint != null) {
            long nCount = constraint.getCount();
            Date dateStart = constraint.getStartDate();
            Date dateEnd = constraint.getEndDate();
            long lInterval = constraint.getInterval();
            if ( nCount != (long) -1 ) {
                strDescription[0] = "" + nCount;
                Log.d(TAG,"count " + strDescription[0]);
            }
            if ( dateStart != null ) {
                strDescription[0] = DateFormat.format(dateFormatString, dateStart).toString();
                Log.d(TAG,"start date " + strDescription[0]);
            }
            if ( dateEnd != null ) {
                strDescription[1] = DateFormat.format(dateFormatString, dateEnd).toString();
                Log.d(TAG,"end date " + strDescription[1]);
            }
            if (lInterval != (long) -1) {
                strDescription[0] = "" +lInterval;
                Log.d(TAG,"interval date " + strDescription[0]);
            }            
        }
        return strDescription;
    }

    /**
     * this static function is for get the proxy video uri for play video to android player.
     * @param image the instance of ImageManager.DrmVideo.
     * @return the view intent with the constructed uri will be returned.
     */
    public static Intent getCurrentDrmVideoUri(ImageManager.IImage image) {
        // Returns null for a null item or one that is not a DrmVideo. Otherwise it appends the
        // data path, header length, trailer length and content id to a fixed path prefix and wraps
        // the result in an ACTION_VIEW intent with the item's mime type.
        Intent outIntent = null;
        if (image == null) {
            Log.e(TAG, "you haven't set current drm file");
            return null;
        }
        if (!(image instanceof ImageManager.DrmVideo)) {
            Log.e(TAG, "your current image is not video type");
            return null;
        }
        ImageManager.DrmVideo videoItem = (ImageManager.DrmVideo) image;
        int nDataOffset = videoItem.getContentOffset();
        String strFilePath = videoItem.getDataPath();
        String contentId = videoItem.getContentId();
        int boundary = videoItem.getBoundary();
        Uri newUri;
        // With data path /sdcard/a.dcf, offset 120, boundary 16 and id x, this gives the prefix
        // followed by "/sdcard/a.dcf&drm_header_len=120&drm_trailor_len=16&sd_content_id=x".
        String uriForPV = "/data/htcfs/oma-drm1-fs" + strFilePath + "&drm_header_len=" + nDataOffset
                + "&drm_trailor_len="+ boundary + "&sd_content_id=" + contentId;
        String mimeType = videoItem.getMimeType();

        newUri = Uri.parse(uriForPV);
        Log.d(TAG,"URI for PV:" + uriForPV + ", mimeType " + mimeType);

        outIntent = new Intent(Intent.ACTION_VIEW);
        outIntent.setDataAndType(newUri, mimeType);
        return outIntent;
    }

    /**
     * Builds the same string as getCurrentDrmVideoUri from raw values, for callers that hold no
     * DrmVideo and set the mime type themselves.
     */
    public static Uri getDrmVideoPlayUri(String dataPath, int offset, String contentId, int contentBoundary) {
        Uri newUri;
        String strFilePath = dataPath;
        int nDataOffset = offset;
        String uriForPV = "/data/htcfs/oma-drm1-fs" + strFilePath + "&drm_header_len=" + nDataOffset
                + "&drm_trailor_len="+ contentBoundary + "&sd_content_id=" + contentId;        
        Log.d(TAG,"URI for PV:" + uriForPV);
        newUri = Uri.parse(uriForPV);

        return newUri;
    }

    /**
     * this static function is for get the InputStream and used to show in the screen by the bitmap
     * @param context teh context of current activity.
     * @param uri the DRM image content 's Uri.
     * @return the input stream is wrapped by the original DRM input stream. It can be used to openinputStream for displaying.
     */
    public static InputStream getDrmImageContent(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        InputStream is = null;            
        String strFilePath = null;
        // Reads the file path from the row so that DrmStore gets both the Uri and the path; an
        // empty cursor leaves the path null, while a null cursor returns null at once.
        Cursor c = cr.query(uri, new String[] {"_data"},null, null, null);
        if (c == null) return null;
        if(c.moveToFirst()) strFilePath=c.getString(0);
        c.close();
        is = DrmStore.getDrmContentStream(context, uri, strFilePath);
        if (is == null) {
            Log.e(TAG, "DRM image " + uri + " input stream is NULL");                
        }
        return is;
    }

    /**
     * this static function is for get the InputStream of video and used to load the video through the mp4 parser.
     * @param context teh context of current activity.
     * @param uri the DRM video content 's Uri.
     * @return the input stream is wrapped by the original DRM input stream. It can be used to openinputStream for displaying.
     */
    public static InputStream getDrmVideoContent(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        String strFilePath = null;
        // Same lookup as getDrmImageContent, and it also returns null on a null cursor; only the
        // log text differs.
        Cursor c = cr.query(uri, new String[] {"_data"},null, null, null);
        if (c == null) return null;
        if(c.moveToFirst()) strFilePath=c.getString(0);
        c.close();
        InputStream is = null;            
        is = DrmStore.getDrmContentStream(context, uri, strFilePath);
        if (is == null) {
            Log.e(TAG, "DRM video " + uri + " input stream is NULL");
        }
        return is;
    }
    /**
     * this static function is for consume the image's right.
     * @param context the content of current activity.
     * @param uri the Drm image content's uri.
     * @return none.
     */
    public static void consumeDrmImageRight(Context context, Uri uri) {
        Log.d(TAG,"consume image right");
        // 2 selects the image kind here, matching the value passed to getDrmConstraint for images.
        DrmStore.consumeRights(context, uri, null, 2);
    }
    /**
     * this static function is for consume the video's right.
     * @param context the content of current activity.
     * @param uri the Drm video content's uri.
     * @return none.
     */
    public static void consumeDrmVideoRight(Context context, Uri uri) {
        // A null uri falls back to the DrmStore video table Uri.
        Uri uriTmp=(uri==null?DrmStore.Video.CONTENT_URI:uri);
        Log.d(TAG,"consume video right");
        DrmStore.consumeRights(context, uriTmp, null, 1);
    }
   /**
    * this static function is for delete the drm content
    * @param cr Content Resolver
    * @param uri The DRM content uri for deleting file
    * @return boolean Delete OK or not.
    */
   public static boolean deleteDrmFile(ContentResolver cr, Uri uri) {
	   // DrmStore signals failure with -1, and any other result counts as deleted.
	   return (DrmStore.deleteDrmFile(cr, uri)!=-1);
   }

   /**
    * this static function is for delete the drm content
    * @param content Content
    * @param uri The DRM content uri for deleting file
    * @return boolean Delete OK or not.
    */
   public static boolean deleteDrmFile(Context content, Uri uri) {
	   // Convenience overload that takes the resolver from the context.
	   ContentResolver cr = content.getContentResolver();
	   return deleteDrmFile(cr, uri);
   }

    /**
     * Returns true at the first network in CONNECTED state; a missing manager, a null array or no
     * connected network all give false.
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            Log.w(TAG,"couldn't get connectivity manager");
        } else {
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo != null) {
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        Log.v(TAG,"network is available");
                            return true;
                    }
                }
            }
        }
        Log.v(TAG,"network is not available");
        return false;

    }

    public static void showExpireMessage(final Context ctx, final ImageManager.DrmMedia image, 
        final OnDrmItemClickListener listener) {
    	// Same activity requirement as showMessage, since both paths build dialogs.
    	if(!(ctx instanceof Activity)) {
    	    throw new IllegalArgumentException("Context must be Activity");
    	}
        
        final String filename = image.getDataPath();
        int drmType = image.getDrmType();

        String mimeType = image.getMimeType();
        int mediaType = -1;
        // Same classification as showMessage; an unknown type leaves mediaType at -1, and the
        // renew path then passes a null Uri to acquireRights.
        int fileType = MediaFile.getFileTypeForMimeType(mimeType);
        if(MediaFile.isImageFileType(fileType)) mediaType = REQUEST_CONTENT_IMAGE;
        else if(MediaFile.isVideoFileType(fileType)) mediaType = REQUEST_CONTENT_VIDEO;
        else if(fileType == 0) {
            if(mimeType.equals("image/bmp")) mediaType = REQUEST_CONTENT_IMAGE;
        }
       
        final int type = mediaType;
        String msg = null;
        // Separate message resources for DRM_TYPE_SD and other types, both formatted with the data
        // path.
        if (drmType == DRM_TYPE_SD)
            msg = String.format(ctx.getString(R.string.drm_sd_can_not_show), filename);
        else
            msg = String.format(ctx.getString(R.string.drm_can_not_show), filename);
        //get download uri and download drm file again
        if (drmType == DRM_TYPE_SD) {
            // Keeps a single expiry dialog on screen by dismissing the previous one before it is
            // replaced.
            if (mDrmExpireDlg != null) {
                mDrmExpireDlg.dismiss();
            }
            	
            HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(ctx)
            .setMessage(msg)
            .setTitle(R.string.str_app_name3)
            .setPositiveButton(R.string.drm_renew_right,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    mDrmExpireDlg = null;
                    // The expiry dialog is already closed and nulled before the network check, so
                    // both outcomes below leave the user with no dialog to return to.
                    boolean isNetworkAvailable = isNetworkAvailable(ctx);
			
                    // With no connection the toast text comes from another package's resources by
                    // id, and listener.onCancel is called in place of starting a download.
                    if(!isNetworkAvailable) {
                        try {
                    	    Resources rc = ctx.getPackageManager().getResourcesForApplication("com.htc");
                            Toast.makeText(ctx, rc.getString(34079064), Toast.LENGTH_SHORT).show();
                        } catch(Exception e) {
                            Log.e(TAG, "Show toast failed." + e.toString());
                        }
                        if (listener != null) {
                            listener.onCancel();
                        }
                    } else {
                        Uri uri = null;
                        if(type == REQUEST_CONTENT_IMAGE)
                            uri = DrmStore.Images.CONTENT_URI;
                        else if(type == REQUEST_CONTENT_VIDEO)
                            uri = DrmStore.Video.CONTENT_URI;
                        
                        Log.d(TAG,"acquire rightss");
                        // The receiver's class name is handed to acquireRights, and the returned
                        // Uri is kept for that receiver to match against the completion broadcast.
                        mDownloadUri = DrmStore.acquireRights(ctx, uri, filename, DRMActionActivityBroadcastReceiver.class.getName());

                        // Any earlier progress dialog is dismissed before the field is replaced,
                        // so at most one stays on screen.
                        if (mProgressDlg != null) {
                            mProgressDlg.dismiss();
                        }

                        mProgressDlg = new HtcProgressDialog(ctx);
                        mProgressDlg.setMessage(ctx.getResources().getString(R.string.htc_download_msg));
                        mProgressDlg.setCancelable(true);
                        mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Nulling mDownloadUri means a completion that arrives after the user
                            // cancels no longer matches and is ignored; the renewal listener is
                            // told onAbort, not the click listener.
                            public void onCancel(DialogInterface dialog) {
                                mDownloadUri = null;
                                dialog.dismiss();
                                mProgressDlg = null;

                                if(mListener != null) {
                                   mListener.onAbort();
                                }
                            }
                        });
                        mProgressDlg.show();
                    }
                }
            }).setNegativeButton(R.string.btn_cancel,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // res starts false, so with no listener the Cancel button leaves both dialog
                    // fields set.
                    boolean res = false;
                    if (listener != null) {
                        res = listener.onCancel();
                    }
                    if (res) {
                        dialog.dismiss();
                        mDrmExpireDlg = null;
                        mDrmStateDlg = null;
                    }
                }
            }).setCancelable(true).setOnCancelListener(new 
            	DialogInterface.OnCancelListener() {
            	public void onCancel(DialogInterface dialog) {
            		boolean res = false;
            		if (listener != null) {
            			res = listener.onCancel();
            		}
            		if (res) {
            			dialog.dismiss();
            			mDrmStateDlg = null;
            		}
            	}
            });
            mDrmExpireDlg =  builder.create();

            mDrmExpireDlg.show();
        } else {
            // Other delivery types get only an exit button, and this dialog is stored in no field,
            // so onEnd and later calls cannot reach it.
            HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(ctx)
            .setMessage(msg)
            .setTitle(R.string.str_app_name3)
            .setNeutralButton(R.string.aboutdialog_exit,  
                  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    boolean res = false;
                    if (listener != null) {
                        res = listener.onCancel();
                    }
                    if (res) {
                        dialog.dismiss();
                        mDrmStateDlg = null;
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * @return state of drm item
     * STATE_SUCCESS, STATE_NEED_DOWNLOAD_RIGHT, STATE_EXPIRE, STATE_DATE_NOT_SYNC, STATE_ERR, STATE_NO_RIGHT_ISSURE
     */
    public static int getDrmState(final Context ctx, Uri uri, boolean appearDialog) {
        // The STATE_* results are worked out in this order: query failure, forward lock, missing
        // constraint, missing constraint info, then expiration check.
        Log.i(TAG, "check DRM state of content: " + uri);

        // mStatus is reset on entry because only the UpdateLicense callback below changes it, and
        // it must not keep a value left over from an earlier item.
        mStatus = STATE_SUCCESS;
    	int state = STATE_SUCCESS;
        
        ContentResolver cr = ctx.getContentResolver();
        // Column order matters: index 1 is the title, 2 the mime type and 3 the delivery type;
        // _data is requested but not read.
        Cursor c = cr.query(uri, new String[] {"_data", "title", "mime_type", "delivery_type"}, null, null, null);
        
        if (c == null) {
            return STATE_ERR;
        }
        if (!c.moveToFirst()) {
            c.close();
            return STATE_ERR;
        }
        String title = c.getString(1);
        String mimeType = c.getString(2);
        int drmType = c.getInt(3);
        c.close();
        
        // A missing mime type or a delivery_type of -1 is reported as STATE_ERR without asking
        // DrmStore.
        if (mimeType == null || drmType == -1)
            return STATE_ERR;
        if (drmType == DRM_TYPE_FL) {
            state = STATE_SUCCESS;
        } else {
            int type = -1;
            // Classifies by mime prefix, unlike the MediaFile lookup used elsewhere, so
            // "image/bmp" counts as an image here without a special case.
            if (mimeType.startsWith("image")) {
                type = REQUEST_CONTENT_IMAGE;
            } else if (mimeType.startsWith("video")) {
                type = REQUEST_CONTENT_VIDEO;
            }
            final Context cx = ctx;
            final String fileName = title;
            // May be invoked by getDrmConstraint only in the appearDialog branch. A null or empty
            // issuer marks mStatus as STATE_NO_RIGHT_ISSURE; otherwise it shows a dialog offering
            // to open the issuer address.
            DrmStore.UpdateLicense updateLicense = new DrmStore.UpdateLicense() {
                public void update(final String rightsIssuer) {
                    Log.i(TAG, "show UpdateLicense dialog");
                    if (rightsIssuer == null) {
                        mStatus = STATE_NO_RIGHT_ISSURE;
                    }
                    else if (rightsIssuer.length() == 0) {
                        mStatus = STATE_NO_RIGHT_ISSURE;
                    }
                    else {
                        mStatus = 0;
                        final String issuer = rightsIssuer;
                        String message;
                        Resources rc = null;
                        try {
                    	    rc = cx.getPackageManager().getResourcesForApplication("com.htc");
                        } catch(PackageManager.NameNotFoundException e) {
                    	    e.printStackTrace();
                        }
                        // rc may be null if the package lookup failed; that exception is caught
                        // too and the English fallback message is used.
                        try {
                            message = rc.getString(34078946, fileName);
                        }
                        catch(Exception e) {
                            message = "Your license is expired for the file: " + 
                            fileName + " Would you like to connect to the internet to renew your license?";
                        }
                        new HtcAlertDialog.Builder(cx)
                        .setMessage(message)
                        .setTitle(R.string.str_app_name3)
                        .setPositiveButton(R.string.yes,  
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                String url = issuer.replace("\\",  "/"); 
                                Intent intent = new Intent(Intent.ACTION_VIEW);
		            	        Uri righturi =  Uri.parse(url);                
			                    intent.setData(righturi);
		            	        // cx may not be an activity, so NEW_TASK is set to let
		            	        // startActivity run from any context.
		            	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                    cx.startActivity(intent);
                            }}).setNegativeButton(
                            R.string.no,  new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Declining renewal reports onAbort to the renewal listener and
                                // not to an OnDrmItemClickListener.
                                if (mListener != null) mListener.onAbort();
                            }}).create().show();
                    }
                }
            };
            DrmStore.DrmConstraint constraint = null;
            // Only this branch passes the UpdateLicense callback, so without appearDialog mStatus
            // stays STATE_SUCCESS. Unknown media types are queried with the image value.
            if (appearDialog) {
                constraint = DrmStore.getDrmConstraint(ctx, uri, null, updateLicense);
            } else {
            	if(type == REQUEST_CONTENT_VIDEO)
                    constraint = DrmStore.getDrmConstraint(ctx.getContentResolver(), uri, 1);
            	else //REQUEST_CONTENT_IMAGE, REQUEST_CONTENT_UNKNOWN, ... treat as image
                    constraint = DrmStore.getDrmConstraint(ctx.getContentResolver(), uri, 2);
        	}
            if(constraint == null)Log.d(TAG, "DRM state: constraint is null");
            // A missing constraint maps to STATE_NEED_DOWNLOAD_RIGHT for DRM_TYPE_SD when no
            // callback changed mStatus, to STATE_NO_RIGHT_ISSURE for DRM_TYPE_SD when the callback
            // saw no issuer, and to STATE_EXPIRE in every other case.
            if (constraint == null && drmType == DRM_TYPE_SD && mStatus == STATE_SUCCESS) {
                Log.d(TAG, "DRM state: STATE_NEED_DOWNLOAD_RIGHT");
                state = STATE_NEED_DOWNLOAD_RIGHT;
            }
            else if (constraint == null && drmType == DRM_TYPE_SD && mStatus == STATE_NO_RIGHT_ISSURE) {
                state = STATE_NO_RIGHT_ISSURE;
            }
            else if (constraint == null) {
                state= STATE_EXPIRE;
            }
            else {
                if (constraint != null) {
                    DrmConstraintInfo constraintInfo = constraint.getConstraint();
                    // A constraint without constraint info returns STATE_EXPIRE at once and skips
                    // checkExpiration.
                    if (constraintInfo == null){
                        Log.d(TAG, "DRM state: constraint info is null");
                        return STATE_EXPIRE;
                    }
                }
                // checkExpiration returns 0 for a valid item and keeps STATE_SUCCESS; -5 maps to
                // STATE_DATE_NOT_SYNC, and any other non-zero value maps to STATE_EXPIRE.
                int result = DrmStore.checkExpiration(cr, constraint,uri);
                Log.d(TAG, "check expiration DRM state: " + result);
                if (result == -5)
                    state = STATE_DATE_NOT_SYNC;
                else if (result != 0)
                    state = STATE_EXPIRE;
            }
        }
        return state;
    }

    /**
     * Only one listener is held, and each call replaces the previous one.
     */
    static void registerRenewRightListener(OnRenewRightListener lsn) {
        if (mListener != lsn) {
            mListener = null;
        }
        mListener = lsn;
    }

    static void unregisterRenewRightListener() {
        mListener = null;
    }

    /**
     * Cancels and drops only the shared state dialog and the listener; the expiry dialog, progress
     * dialog and mDownloadUri keep their values.
     */
    public static void onEnd() {
        if (mDrmStateDlg != null) {
            if (mDrmStateDlg.isShowing()) {
                mDrmStateDlg.cancel();
            }
            mDrmStateDlg = null;
        }
        unregisterRenewRightListener();
    }

    public static void onDrmImageCallback(ImageManager.DrmMedia drmContent, 
		    final ImageWithCheckBox view) {
	    // Locking on the item keeps two callbacks for the same item from interleaving their state
	    // checks and tag updates.
	    synchronized(drmContent) {
            view.setDrmTagEnable(true);
		    // Uses the no-dialog state check, so drawing a thumbnail never pops up a license
		    // dialog.
		    boolean isDecrypt = (drmContent.getDrmStateWithoutDialog() == DrmManager.STATE_SUCCESS);
            if(isDecrypt) {
                view.setDrmDecodedSuccess(true);
                String mimeType = drmContent.getMimeType();
                // Videos and GIFs with more than one frame get the video tag. Single-frame GIFs
                // and other images leave that tag unchanged in the success branch, while the
                // failure branch always clears it.
                if(mimeType.startsWith("video")) {
                    view.setVideoTagEnable(true);
                } else if(mimeType.equals("image/gif")) {
                    int nFrame = drmContent.getFrameCount();
                    if(nFrame > 1){
                        view.setVideoTagEnable(true);
                    }
                }
            } else {
                view.setDrmDecodedSuccess(false);
                view.setVideoTagEnable(false);
            }
        }
    }

    /**
     * Registered with acquireRights by class name. It acts only on DOWNLOAD_COMPLETED broadcasts
     * whose data Uri equals mDownloadUri, and it reports the result to the renewal listener.
     */
    public static class DRMActionActivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("android.intent.action.DOWNLOAD_COMPLETED")) {

                Uri downloadUri = intent.getData();

                if (downloadUri==null)
                    return;

                if (mDownloadUri != null && downloadUri.equals(mDownloadUri)) {

                    Log.d(TAG, "Right downloaded " + intent.getData());

                    // Stays true, which is reported as an abort, unless the download succeeded
                    // with a mime type that is not HTML or XHTML.
                    boolean bCancel = true;

                    ContentResolver cr = context.getContentResolver();
            
                    // Columns are looked up by name with getColumnIndex, so their order in the
                    // projection does not matter.
                    Cursor cursor = cr.query(downloadUri, new String[] {"status", "mimetype", "entity"}, null, null, null);
                    try {
                        if (cursor != null && cursor.moveToNext()) {
                            int status = cursor.getInt(cursor.getColumnIndex("status"));
                            Log.e(TAG, "Download status code:" + status);
                            String mimetype = cursor.getString(cursor.getColumnIndex("mimetype"));
                            Log.d(TAG, "mimetype = " + mimetype);
                            String url = cursor.getString(cursor.getColumnIndex("entity"));
                            Log.d(TAG, "url = " + url);
                            // On a failed status, 401 opens the entry's entity address in a viewer
                            // tagged with this package's application id. Other failures show a
                            // toast whose text comes from another package's resources, or nothing
                            // if that package is missing.
                            if (!Downloads.Impl.isStatusSuccess(status)) {
                                if (status == 401) {
                                    Intent acquire = new Intent(Intent.ACTION_VIEW);
                                    Uri righturi =  Uri.parse(url);
                                    acquire.setData(righturi);
                                    acquire.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    acquire.putExtra("com.android.browser.application_id", context.getPackageName());
                                    context.startActivity(acquire);
                                } else { 
                                    Resources rc =null;
                                    try {
                                        rc = context.getPackageManager().getResourcesForApplication("com.htc");
                                    } catch(PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    if (rc != null) Toast.makeText(context,rc.getString(34079076),Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A successful download with an HTML or XHTML mime type opens its
                                // entity address in a viewer and still counts as an abort; any
                                // other mime type counts as renewed.
                                if (mimetype.startsWith("text/html") || 
                                    mimetype.startsWith("application/xhtml+xml") ||
                                    mimetype.startsWith("application/vnd.wap.xhtml+xml")) {

                                    Intent acquire = new Intent(Intent.ACTION_VIEW);
                                    Uri righturi =  Uri.parse(url);
                                    acquire.setData(righturi);
                                    acquire.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    acquire.putExtra("com.android.browser.application_id", context.getPackageName());
                                    context.startActivity(acquire);

                                } else {
                                    bCancel = false;
                                }
                            }
                        }
                    } finally {
                        // The cursor is closed in finally, so it is released even if reading a
                        // column throws.
                        if(cursor!=null) cursor.close();
                    }

                    // Exactly one of the two callbacks runs when a listener is registered; without
                    // one the outcome is not reported.
                    if (mListener != null) {
                        if(bCancel) mListener.onAbort();
                        else mListener.onRenewRight();
                    }

                    // Clearing the progress dialog and mDownloadUri ends this download, so a
                    // repeated broadcast for the same Uri is ignored.
                    mProgressDlg.dismiss();
                    mProgressDlg = null;
                    mDownloadUri = null;
                }
            }
        }
    }  
    /**
     * this interface define a callback for user to use it.
     */
    public interface OnRenewRightListener {
        /**
         * Called by the receiver after a successful download that is not HTML or XHTML.
         */
        public void onRenewRight();
        /**
         * Called when the progress dialog is cancelled, when a download fails or returns HTML or
         * XHTML, and when the license-renewal dialog is declined.
         */
        public void onAbort();
    }

    public interface OnDrmItemClickListener {
        /**
         * Receives the REQUEST_CONTENT_* type of the item the user agreed to open, or that needed
         * no confirmation.
         */
        public void onDrmItemClick(int type);
        /**
         * The return value decides whether the dialog is dismissed and its field nulled; false
         * keeps the dialog in place, except in showDateNotSyncMsg and showNoRightIssue, which
         * ignore it.
         */
        public boolean onCancel();
    }
}
