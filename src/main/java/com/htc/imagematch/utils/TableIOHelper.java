package com.htc.imagematch.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The face tables, shared by the face registration and the face search: for each registered image,
 * the face album users found in it with their match scores. Kept in a file under the files folder.
 */
public enum TableIOHelper {
    INSTANCE;

    private static final String TAG = "TableIOHelper";
    static final String FILE_NAME = "face_tables.ser";

    private File mFile;
    private HashMap<Long, HashMap<Integer, Float>> mImageUsers;

    public synchronized void init(String path) {
        mFile = new File(path, FILE_NAME);
        if (mImageUsers == null) {
            loadTables();
        }
    }

    @SuppressWarnings("unchecked")
    private void loadTables() {
        mImageUsers = null;
        if (mFile == null || !mFile.exists()) return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mFile))) {
            mImageUsers = (HashMap<Long, HashMap<Integer, Float>>) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.e(TAG, "loadTables: " + e);
        }
    }

    /** False when the tables were never saved or could not be read. */
    public synchronized boolean areValidTables() {
        return mImageUsers != null;
    }

    public synchronized void resetTables() {
        mImageUsers = new HashMap<Long, HashMap<Integer, Float>>();
    }

    /** Drops the tables from memory; the next init reads them again. */
    public synchronized void nullifyTables() {
        mImageUsers = null;
    }

    public synchronized boolean saveTables() {
        if (mFile == null || mImageUsers == null) return false;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mFile))) {
            out.writeObject(mImageUsers);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "saveTables: " + e);
            return false;
        }
    }

    public synchronized boolean checkImgId(long imageId) {
        return mImageUsers != null && mImageUsers.containsKey(imageId);
    }

    public synchronized void addIntoTables(long imageId, int userId, float score) {
        if (mImageUsers == null) resetTables();
        HashMap<Integer, Float> users = mImageUsers.get(imageId);
        if (users == null) {
            users = new HashMap<Integer, Float>();
            mImageUsers.put(imageId, users);
        }
        Float old = users.get(userId);
        if (old == null || old < score) users.put(userId, score);
    }

    public synchronized void deleteFromTables(long imageId) {
        if (mImageUsers != null) mImageUsers.remove(imageId);
    }

    /** A copy of the tables: for each registered image, its users and their scores. */
    public synchronized HashMap<Long, HashMap<Integer, Float>> copyTables() {
        HashMap<Long, HashMap<Integer, Float>> copy = new HashMap<Long, HashMap<Integer, Float>>();
        if (mImageUsers != null) {
            for (java.util.Map.Entry<Long, HashMap<Integer, Float>> e : mImageUsers.entrySet()) {
                copy.put(e.getKey(), new HashMap<Integer, Float>(e.getValue()));
            }
        }
        return copy;
    }
}
