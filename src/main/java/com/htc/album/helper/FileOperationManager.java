/*
 * Copies or moves files named by uris into a target folder on a worker thread, or writes a frame
 * file per item for TYPE_SAVE_FRAME. Callers set the type and the sources (directly or through
 * callFileOperationFolderSelector) before doCopyMoveOperation receives the chosen folder. The
 * begin callback runs on the caller's thread, and the end callback is always posted to the main
 * looper. cancel and setStorageProblemState set volatile flags that the worker checks between
 * items. The static sRunning set, shared by every instance, records which operation types have
 * started but not yet reported their end.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.liveretouch.ZoePackage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

/**
 * Copies or moves the chosen items into a folder (or saves a Zoe's frame there) off the UI
 * thread, and tells its listener when the work begins and ends (result: RESULT_SUCCESS, RESULT_PARTIAL_FAIL
 * when some items failed, RESULT_FAIL when all did, RESULT_CANCEL; extra "dest_uris" holds the new
 * files, "error_files" the paths of the items that failed).
 */
public class FileOperationManager {
    private static final String TAG = "FileOperationManager";

    /**
     * TYPE_NONE is the unset state; doCopyMoveOperation refuses to start with it.
     */
    public enum PROCESS_TYPE { TYPE_NONE, TYPE_COPY, TYPE_MOVE, TYPE_SAVE_FRAME }

    public static final int RESULT_SUCCESS = 427360;
    public static final int RESULT_PARTIAL_FAIL = 427361;
    public static final int RESULT_FAIL = 427362;
    public static final int RESULT_CANCEL = 427365;

    public interface IFileOperationManagerCallBack {
        void onFileOperationBegin(PROCESS_TYPE type);

        void onFileOperationEnd(PROCESS_TYPE type, int result, Bundle extra);
    }

    /**
     * Guarded by synchronizing on the set itself, because it is written from the caller's thread
     * at start and from the main thread at the end.
     */
    private static final Set<PROCESS_TYPE> sRunning = EnumSet.noneOf(PROCESS_TYPE.class);

    private final Context mContext;
    private IFileOperationManagerCallBack mCallBack;
    private PROCESS_TYPE mType = PROCESS_TYPE.TYPE_NONE;
    private ArrayList<Uri> mSourceUris = new ArrayList<Uri>();
    private ArrayList<Integer> mSourceIndexes = new ArrayList<Integer>();
    private AlbumCollection mCollection = null;
    /**
     * A negative value means the Zoe's cover index is used; it is consulted only when a frame is
     * extracted.
     */
    private int mZoeSeekIndex = -1;
    private boolean mIsZoeMP4V2 = false;
    private String mSelectedItemUri = null;
    /**
     * Written from the UI thread and read by the worker between items, hence volatile.
     */
    private volatile boolean mCancelled = false;
    private volatile boolean mStorageProblem = false;

    public FileOperationManager(Context context, IFileOperationManagerCallBack callBack) {
        mContext = context;
        mCallBack = callBack;
    }

    /** For a scene's fragment; collectionManager: the collections the scene shares (unused here). */
    public FileOperationManager(android.app.Fragment fragment, Object collectionManager, IFileOperationManagerCallBack callBack) {
        // The application context is kept rather than the activity. With no attached activity it
        // is null, so content uris fail inside pathOf's try and count as failed items.
        this(fragment == null || fragment.getActivity() == null ? null : fragment.getActivity().getApplicationContext(), callBack);
    }

    public static boolean isFileOperationServiceRunning(Context context, PROCESS_TYPE type) {
        synchronized (sRunning) {
            return sRunning.contains(type);
        }
    }

    public void setOperationType(PROCESS_TYPE type) { mType = type; }
    public PROCESS_TYPE getOperationType() { return mType; }
    public ArrayList<Uri> getSourceUriList() { return mSourceUris; }
    public ArrayList<Integer> getSourceIndexList() { return mSourceIndexes; }
    /**
     * A null list becomes an empty one, so doCopyMoveOperation can always copy it.
     */
    public void setSourceUriList(ArrayList<Uri> uris) { mSourceUris = uris == null ? new ArrayList<Uri>() : uris; }
    public void setSourceIndexList(ArrayList<Integer> indexes) { mSourceIndexes = indexes; }
    public void setAlbumCollection(AlbumCollection collection) { mCollection = collection; }

    public void setZoeSeekIndexAndisZoeMP4V2(int seekIndex, boolean isZoeMP4V2) {
        mZoeSeekIndex = seekIndex;
        mIsZoeMP4V2 = isZoeMP4V2;
    }

    /** The uri of the last file written, after the operation ended. */
    public String getSelectedItemUri() { return mSelectedItemUri; }

    /** Asks for the target folder (result 5208 to the activity) for the chosen items of the collection. */
    public void callFileOperationFolderSelector(Activity activity, GalleryCollection collection, ArrayList<Uri> uris, ArrayList<Integer> indexes) {
        setSourceUriList(uris);
        setSourceIndexList(indexes);
        if (collection instanceof AlbumCollection) setAlbumCollection((AlbumCollection) collection);
        // The flag passed depends on mType, so setOperationType must be called before this.
        MenuManager.callFileOperationFolderSelector(activity, collection == null ? null : collection.getId(),
                mType == PROCESS_TYPE.TYPE_MOVE ? 62 : 63);
    }

    /** The storage went away: the running operation ends as failed. */
    public void setStorageProblemState() { mStorageProblem = true; }

    /** Stops the running operation before its next item. */
    public void cancel() { mCancelled = true; }

    public void release() {
        // The callback is dropped too, so a worker still running finishes without reporting,
        // though it still clears sRunning.
        mCancelled = true;
        mCallBack = null;
    }

    /** The message telling that some or all items could not be copied or moved. */
    public HtcDialogManager.DLG_MESSAGE createFileOperationErrorDialog(Activity activity, int result, PROCESS_TYPE type) {
        int title = type == PROCESS_TYPE.TYPE_MOVE ? R.string.file_operation_move_failed : R.string.file_operation_copy_failed;
        // Any result other than RESULT_PARTIAL_FAIL reads as all items failed.
        int message = result == RESULT_PARTIAL_FAIL ? R.string.file_operation_some_failed : R.string.file_operation_all_failed;
        return new HtcDialogManager.DLG_MESSAGE(activity.getString(title), activity.getString(message));
    }

    public void doCopyMoveOperation(final String targetFolder) {
        final PROCESS_TYPE type = mType;
        // The type and a copy of the list are captured, so later setter calls do not change the
        // running job.
        final ArrayList<Uri> sources = new ArrayList<Uri>(mSourceUris);
        // Returns before marking the type running or calling back, so the listener hears nothing.
        if (targetFolder == null || type == PROCESS_TYPE.TYPE_NONE) {
            Log.w(TAG, "[doCopyMoveOperation] no target or operation");
            return;
        }
        synchronized (sRunning) {
            sRunning.add(type);
        }
        // Both flags are reset here, so a cancel made before this call is lost.
        mCancelled = false;
        mStorageProblem = false;
        if (mCallBack != null) mCallBack.onFileOperationBegin(type);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final ArrayList<String> written = new ArrayList<String>();
                final ArrayList<String> errors = new ArrayList<String>();
                int done = 0;
                for (Uri uri : sources) {
                    // Checked only before each item, so the item in progress always finishes.
                    if (mCancelled || mStorageProblem) break;
                    File dest = process(type, uri, new File(targetFolder));
                    // The path may be null when the uri cannot be resolved; scanErrorFiles drops
                    // such entries.
                    if (dest == null) errors.add(pathOf(uri));
                    else written.add(Uri.fromFile(dest).toString());
                    done++;
                }
                // Storage problems come first, then a cancel that stopped early, then the error
                // count. E.g. a cancel after 3 of 5 items gives RESULT_CANCEL; 1 error and 3
                // written gives RESULT_PARTIAL_FAIL; an empty source list gives RESULT_SUCCESS.
                final int result = mStorageProblem ? RESULT_FAIL : mCancelled && done < sources.size() ? RESULT_CANCEL
                        : errors.isEmpty() ? RESULT_SUCCESS : written.isEmpty() ? RESULT_FAIL : RESULT_PARTIAL_FAIL;
                main.post(new Runnable() {
                    public void run() {
                        synchronized (sRunning) {
                            // Cleared before the callback, so the listener already sees the type
                            // as not running.
                            sRunning.remove(type);
                        }
                        // The last file written, e.g. [a, b] gives b.
                        mSelectedItemUri = written.isEmpty() ? null : written.get(written.size() - 1);
                        Bundle extra = new Bundle();
                        extra.putStringArrayList("dest_uris", written);
                        extra.putStringArrayList("error_files", errors);
                        if (mCallBack != null) mCallBack.onFileOperationEnd(type, result, extra);
                    }
                });
            }
        }, TAG).start();
    }

    private File process(PROCESS_TYPE type, Uri uri, File folder) {
        String path = pathOf(uri);
        if (path == null) return null;
        File src = new File(path);
        String name = src.getName();
        if (type == PROCESS_TYPE.TYPE_SAVE_FRAME) {
            // E.g. /x/IMG_1.mp4 gives IMG_1_frame.jpg.
            name = FileOperationHelper.getFileNameWithoutExtension(path) + "_frame.jpg";
        }
        // If the folder is missing and cannot be made, the item fails.
        if (!folder.isDirectory() && !folder.mkdirs()) return null;
        File dest = uniqueFile(folder, name);
        // A rename is tried first; if it fails, the move falls back to a copy followed by deleting
        // the source.
        if (type == PROCESS_TYPE.TYPE_MOVE && src.renameTo(dest)) return dest;
        // Without mIsZoeMP4V2 a frame save copies the source bytes unchanged under the _frame.jpg
        // name.
        try (InputStream in = type == PROCESS_TYPE.TYPE_SAVE_FRAME && mIsZoeMP4V2 ? zoeFrame(path) : new FileInputStream(src);
                OutputStream out = new FileOutputStream(dest)) {
            in.transferTo(out);
        } catch (IOException e) {
            Log.w(TAG, "[process] " + e);
            // Removes a partly written destination, so a failed item leaves no file behind.
            dest.delete();
            return null;
        }
        // The source is deleted only after the copy has completed.
        if (type == PROCESS_TYPE.TYPE_MOVE) src.delete();
        return dest;
    }

    /** A Zoe video's still (its "ZJPG" entry) at the seek index, or at its cover index (-1). */
    private InputStream zoeFrame(String path) throws IOException {
        int index = mZoeSeekIndex;
        // A negative seek index is resolved to the cover index, and the retriever is released
        // before extracting.
        if (index < 0) {
            ZoeInfoRetriever zoeInfo = new ZoeInfoRetriever();
            zoeInfo.setDataSource(path);
            index = zoeInfo.getCoverIndex();
            zoeInfo.release();
        }
        byte[] frame = ZoePackage.extractPhotoFromVideoInByteArray(path, index);
        // A missing frame becomes an IOException, which process turns into a failed item.
        if (frame == null) throw new IOException("no frame " + index + " in " + path);
        return new ByteArrayInputStream(frame);
    }

    /**
     * If a.jpg and a_1.jpg exist, this returns a_2.jpg. A name whose only dot is first, such as
     * .nomedia, keeps the whole name as its base and becomes .nomedia_1.
     */
    static File uniqueFile(File folder, String name) {
        File f = new File(folder, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; f.exists(); i++) {
            f = new File(folder, base + "_" + i + ext);
        }
        return f;
    }

    private String pathOf(Uri uri) {
        if (uri == null) return null;
        // File uris give their path directly; any other uri is looked up in the media store's DATA
        // column of the first row. A missing row or any exception gives null.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor c = mContext.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            return (c != null && c.moveToFirst()) ? c.getString(0) : null;
        } catch (Exception e) {
            Log.w(TAG, "[pathOf] " + e);
            return null;
        }
    }
}
