/*
 * Stores detected faces in one SQLite table, one row per face: its four corner points, pose,
 * confidence and feature bytes, plus the id of the image it came from and that image's EXIF time.
 * SQLiteOpenHelper calls onCreate or onUpgrade with the CREATE statement built in the constructor.
 * Each other method opens the database, does its inserts, query or delete, and closes it again
 * before returning. AddFace writes rows per image; they are read back as corner boxes, face ids,
 * raw feature blobs or FaceFeatureContainer objects, and removed by image id.
 */
package com.htc.inteabm.faceapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FaceDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "FaceDBHelper";

    private Context mContext = null;
    private String mSqlFace;

    /**
     * Database file name and table name; the table name is visible within the package, while the
     * column names are private to this class.
     */
    static final String dbName = "FaceInfoDB";
    static final String FACE_TABLE = "FacInfoTable";
    private final String FACE_ID = "FaceId";
    private final String LEFT_TOP_X = "LeftTopX";
    private final String LEFT_TOP_Y = "LeftTopY";
    private final String RIGHT_TOP_X = "RightTopX";
    private final String RIGHT_TOP_Y = "RightTopY";
    private final String LEFT_BUTTOM_X = "LeftButtomX";
    private final String LEFT_BUTTOM_Y = "LeftButtomY";
    private final String RIGHT_BUTTOM_X = "RightButtomX";
    private final String RIGHT_BUTTOM_Y = "RightButtomY";
    private final String IMAGE_EXIFTIME = "ImageExifTime";
    private final String POS = "FaceLocPos";
    private final String CON = "Confidence";
    /**
     * This column holds the image id, not the row key; several faces of one image share it, while
     * FaceId is the unique autoincrement key.
     */
    private final String IMAGE_ID = "_id";

    static final String colFeatureArray = "FacialFeatureArray";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    public final static int CurrentDBVer = 1;

    public FaceDBHelper(Context context) {
        super(context, dbName, null, CurrentDBVer);
        mContext = context;

        // Built once here and used by both onCreate and onUpgrade, so the table layout is defined
        // in one place.
        mSqlFace = "create table " + FACE_TABLE + "("
                + FACE_ID + " integer primary key autoincrement,"
                + LEFT_TOP_X + " integer,"
                + LEFT_TOP_Y + " integer,"
                + RIGHT_TOP_X + " integer,"
                + RIGHT_TOP_Y + " integer,"
                + LEFT_BUTTOM_X + " integer,"
                + LEFT_BUTTOM_Y + " integer,"
                + RIGHT_BUTTOM_X + " integer,"
                + RIGHT_BUTTOM_Y + " integer,"
                + POS + " integer,"
                + CON + " integer,"
                + IMAGE_ID + " integer,"
                + IMAGE_EXIFTIME + " integer,"
                + colFeatureArray + " blob)";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Errors are only logged, so a failed create leaves the database without the table.
            db.execSQL(mSqlFace);
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table and recreates it empty, so all stored faces are lost; a
        // downgrade does nothing here.
        if (oldVersion < newVersion) {
            Log.e(TAG, "FaceDBHelper onUpgrade " + oldVersion + "->" + newVersion);
            Log.e(TAG, "FaceDBHelper DROP table " + FACE_TABLE);
            // Drop and create are grouped in one transaction, which commits only when
            // setTransactionSuccessful is reached before endTransaction.
            db.beginTransaction();
            db.execSQL("DROP TABLE IF EXISTS " + FACE_TABLE);

            db.execSQL(mSqlFace);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    String strSortBy = FACE_ID + " DESC";

    /**
     * Writes one row per face of a single image, all with the same image id and EXIF time. The
     * inserts run without a transaction, so each row is committed on its own and an exception
     * leaves earlier rows in place.
     */
    public boolean AddFace(long imageId, FaceInfo[] FaceInfoArray, long imgExifTime) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues cv = null;
            // An empty array inserts nothing; a null array, or a face with a null corner point,
            // throws and lands in the catch.
            for (FaceInfo faceInfo : FaceInfoArray) {
                cv = new ContentValues();
                cv.put(IMAGE_ID, imageId);
                cv.put(LEFT_TOP_X, faceInfo.LeftTop.x);
                cv.put(LEFT_TOP_Y, faceInfo.LeftTop.y);
                cv.put(RIGHT_TOP_X, faceInfo.RightTop.x);
                cv.put(RIGHT_TOP_Y, faceInfo.RightTop.y);
                cv.put(LEFT_BUTTOM_X, faceInfo.LeftBottom.x);
                cv.put(LEFT_BUTTOM_Y, faceInfo.LeftBottom.y);
                cv.put(RIGHT_BUTTOM_X, faceInfo.RightBottom.x);
                cv.put(RIGHT_BUTTOM_Y, faceInfo.RightBottom.y);
                cv.put(POS, faceInfo.pose);
                cv.put(CON, faceInfo.confidence);
                cv.put(colFeatureArray, faceInfo.features);
                cv.put(IMAGE_EXIFTIME, imgExifTime);
                // The IMAGE_ID hack column only matters for an empty ContentValues, which never
                // happens here; insert reports SQL errors by returning -1 rather than throwing.
                db.insert(FACE_TABLE, IMAGE_ID, cv);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error", e);
            return true;
        } finally {
            db.close();
        }
        return true;
    }

    /**
     * Batch form: faceList.get(i) holds the faces of image imageId[i], whose EXIF time is
     * imgExifTime[i], so both arrays need at least faceList.size() entries. All rows go in one
     * transaction; any exception skips setTransactionSuccessful, so endTransaction rolls
     * everything back and false is returned.
     */
    public boolean AddFace(long[] imageId, List faceList, long[] imgExifTime) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < faceList.size(); i++) {
                // Each list entry must be a FaceInfo[]; anything else throws ClassCastException
                // and aborts the whole batch.
                FaceInfo[] FaceInfoArray = (FaceInfo[]) faceList.get(i);
                for (FaceInfo faceInfo : FaceInfoArray) {
                    ContentValues cv = new ContentValues();
                    cv.put(IMAGE_ID, imageId[i]);
                    cv.put(LEFT_TOP_X, faceInfo.LeftTop.x);
                    cv.put(LEFT_TOP_Y, faceInfo.LeftTop.y);
                    cv.put(RIGHT_TOP_X, faceInfo.RightTop.x);
                    cv.put(RIGHT_TOP_Y, faceInfo.RightTop.y);
                    cv.put(LEFT_BUTTOM_X, faceInfo.LeftBottom.x);
                    cv.put(LEFT_BUTTOM_Y, faceInfo.LeftBottom.y);
                    cv.put(RIGHT_BUTTOM_X, faceInfo.RightBottom.x);
                    cv.put(RIGHT_BUTTOM_Y, faceInfo.RightBottom.y);
                    cv.put(POS, faceInfo.pose);
                    cv.put(CON, faceInfo.confidence);
                    cv.put(colFeatureArray, faceInfo.features);
                    cv.put(IMAGE_EXIFTIME, imgExifTime[i]);

                    db.insert(FACE_TABLE, IMAGE_ID, cv);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
            return false;
        } finally {
            db.endTransaction();
            db.close();
        }
        return true;
    }

    /**
     * Returns one FaceSizeInfo per face of the image, carrying only the left-top and right-bottom
     * corners, in no set order; an image with no faces gives an empty list.
     */
    public ArrayList getFaceInfoByImageId(long imageId) {
        SQLiteDatabase db = getReadableDatabase();

        String[] cols = new String[]{LEFT_TOP_X, LEFT_TOP_Y, RIGHT_BUTTOM_X, RIGHT_BUTTOM_Y};
        ArrayList faceSizeInfoLists = new ArrayList();

        Cursor c = db.query(FACE_TABLE,
                cols,
                IMAGE_ID + "= ?",
                new String[]{String.valueOf(imageId)},
                null,
                null,
                null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    int iLT_X = c.getColumnIndex(LEFT_TOP_X);
                    int iLT_Y = c.getColumnIndex(LEFT_TOP_Y);
                    int iRB_X = c.getColumnIndex(RIGHT_BUTTOM_X);
                    int iRB_Y = c.getColumnIndex(RIGHT_BUTTOM_Y);
                    do {
                        FaceSizeInfo faceSize = new FaceSizeInfo();
                        faceSize.lt_x = c.getInt(iLT_X);
                        faceSize.lt_y = c.getInt(iLT_Y);
                        faceSize.rb_x = c.getInt(iRB_X);
                        faceSize.rb_y = c.getInt(iRB_Y);
                        faceSizeInfoLists.add(faceSize);
                    } while (c.moveToNext());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
            db.close();
        }
        return faceSizeInfoLists;
    }

    /**
     * Returns the FaceId values of one image as boxed Longs in ascending order, or an empty list.
     */
    public ArrayList getFaceID(long imageId) {
        ArrayList FaceArray = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(FACE_TABLE,
                new String[]{FACE_ID},
                IMAGE_ID + "= ?",
                new String[]{String.valueOf(imageId)},
                null,
                null,
                FACE_ID + " ASC");
        try {
            //get All Data
            if (c.moveToFirst()) {

                int iFactId = c.getColumnIndex(FACE_ID);
                do {
                    FaceArray.add(c.getLong(iFactId));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
            db.close();
        }
        return FaceArray;
    }

    /**
     * Returns every stored feature blob, newest EXIF time first, without the ids that would show
     * which face each blob belongs to.
     */
    public ArrayList getFaceFeatrue() {
        ArrayList blobFeatrueList = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(FACE_TABLE,
                new String[]{colFeatureArray},
                null,
                null,
                null,
                null,
                IMAGE_EXIFTIME + " DESC");
        try {
            if (c.moveToFirst()) {
                int iFacialFeatureArray = c.getColumnIndex(colFeatureArray);
                do {
                    blobFeatrueList.add(c.getBlob(iFacialFeatureArray));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
            db.close();
        }
        return blobFeatrueList;
    }

    /**
     * Appends one FaceFeatureContainer per stored row to the caller's list without clearing it
     * first, so calling twice on the same list doubles the entries. Row order is whatever SQLite
     * returns, since no sort is given.
     */
    public boolean GetFaceFeature(ArrayList FaceFeatureList) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.query(FACE_TABLE, new String[]{IMAGE_ID, FACE_ID, colFeatureArray,
                IMAGE_EXIFTIME, CON, POS}, null, null, null, null, null);

        try {
            if (c.moveToFirst()) {
                int idcol = c.getColumnIndex(IMAGE_ID);
                int idface = c.getColumnIndex(FACE_ID);
                int idFac = c.getColumnIndex(colFeatureArray);
                int idtime = c.getColumnIndex(IMAGE_EXIFTIME);
                int idcon = c.getColumnIndex(CON);
                int idpos = c.getColumnIndex(POS);
                do {
                    long imageId = c.getLong(idcol);
                    long faceId = c.getLong(idface);
                    byte[] feature = c.getBlob(idFac);
                    long imgExifTime = c.getLong(idtime);
                    int confidence = c.getInt(idcon);
                    int pos = c.getInt(idpos);

                    FaceFeatureList.add(new FaceFeatureContainer(imageId, faceId, feature, imgExifTime, confidence, pos));

                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            c.close();
            db.close();
        }
        return true;
    }

    /**
     * Deletes all faces of the images named in a comma-separated id string, e.g. "3, ,7" becomes
     * the condition _id in (3,7), with the blank entry skipped. A value that is not a number
     * throws NumberFormatException before any delete runs, so nothing is committed.
     */
    public void DeleteRecordByID(String IDLists) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Rebuild the id list from parsed numbers so no raw text reaches the SQL.
            StringBuilder ids = new StringBuilder();
            for (String id : IDLists.split(",")) {
                String trimmed = id.trim();
                if (trimmed.length() == 0)
                    continue;
                if (ids.length() > 0)
                    ids.append(',');
                ids.append(Long.parseLong(trimmed));
            }
            db.delete(FACE_TABLE, IMAGE_ID + " in (" + ids + ")", null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes the faces of each given image id with one bound-argument delete per id, all in one
     * transaction that commits only if every delete returns normally; an empty array deletes
     * nothing.
     */
    public void DeleteRecordByID(long[] IDLists) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < IDLists.length; i++)
                db.delete(FACE_TABLE, IMAGE_ID + " = ?", new String[]{String.valueOf(IDLists[i])});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

}
