package com.htc.album.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;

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
 * thread, and tells its listener when the work begins and ends (result: the count of items that
 * failed; extra "dest_uris" holds the new files).
 */
public class FileOperationManager {
    private static final String TAG = "FileOperationManager";

    public enum PROCESS_TYPE { TYPE_NONE, TYPE_COPY, TYPE_MOVE, TYPE_SAVE_FRAME }

    public interface IFileOperationManagerCallBack {
        void onFileOperationBegin(PROCESS_TYPE type);

        void onFileOperationEnd(PROCESS_TYPE type, int result, Bundle extra);
    }

    private static final Set<PROCESS_TYPE> sRunning = EnumSet.noneOf(PROCESS_TYPE.class);

    private final Context mContext;
    private final IFileOperationManagerCallBack mCallBack;
    private PROCESS_TYPE mType = PROCESS_TYPE.TYPE_NONE;
    private ArrayList<Uri> mSourceUris = new ArrayList<Uri>();
    private ArrayList<Integer> mSourceIndexes = new ArrayList<Integer>();
    private AlbumCollection mCollection = null;
    private int mZoeSeekIndex = -1;
    private boolean mIsZoeMP4V2 = false;
    private String mSelectedItemUri = null;

    public FileOperationManager(Context context, IFileOperationManagerCallBack callBack) {
        mContext = context;
        mCallBack = callBack;
    }

    public static boolean isFileOperationServiceRunning(Context context, PROCESS_TYPE type) {
        synchronized (sRunning) {
            return sRunning.contains(type);
        }
    }

    public void setOperationType(PROCESS_TYPE type) { mType = type; }
    public void setSourceUriList(ArrayList<Uri> uris) { mSourceUris = uris == null ? new ArrayList<Uri>() : uris; }
    public void setSourceIndexList(ArrayList<Integer> indexes) { mSourceIndexes = indexes; }
    public void setAlbumCollection(AlbumCollection collection) { mCollection = collection; }

    public void setZoeSeekIndexAndisZoeMP4V2(int seekIndex, boolean isZoeMP4V2) {
        mZoeSeekIndex = seekIndex;
        mIsZoeMP4V2 = isZoeMP4V2;
    }

    /** The uri of the last file written, after the operation ended. */
    public String getSelectedItemUri() { return mSelectedItemUri; }

    public void doCopyMoveOperation(final String targetFolder) {
        final PROCESS_TYPE type = mType;
        final ArrayList<Uri> sources = new ArrayList<Uri>(mSourceUris);
        if (targetFolder == null || type == PROCESS_TYPE.TYPE_NONE) {
            Log.w(TAG, "[doCopyMoveOperation] no target or operation");
            return;
        }
        synchronized (sRunning) {
            sRunning.add(type);
        }
        if (mCallBack != null) mCallBack.onFileOperationBegin(type);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final ArrayList<String> written = new ArrayList<String>();
                int failed = 0;
                for (Uri uri : sources) {
                    File dest = process(type, uri, new File(targetFolder));
                    if (dest == null) failed++;
                    else written.add(Uri.fromFile(dest).toString());
                }
                final int result = failed;
                main.post(new Runnable() {
                    public void run() {
                        synchronized (sRunning) {
                            sRunning.remove(type);
                        }
                        mSelectedItemUri = written.isEmpty() ? null : written.get(written.size() - 1);
                        Bundle extra = new Bundle();
                        extra.putStringArrayList("dest_uris", written);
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
            name = FileOperationHelper.getFileNameWithoutExtension(path) + "_frame.jpg";
        }
        if (!folder.isDirectory() && !folder.mkdirs()) return null;
        File dest = uniqueFile(folder, name);
        if (type == PROCESS_TYPE.TYPE_MOVE && src.renameTo(dest)) return dest;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            in.transferTo(out);
        } catch (IOException e) {
            Log.w(TAG, "[process] " + e);
            dest.delete();
            return null;
        }
        if (type == PROCESS_TYPE.TYPE_MOVE) src.delete();
        return dest;
    }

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
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor c = mContext.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            return (c != null && c.moveToFirst()) ? c.getString(0) : null;
        } catch (Exception e) {
            Log.w(TAG, "[pathOf] " + e);
            return null;
        }
    }
}
