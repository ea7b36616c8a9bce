/*
 * Brings a face album and its Tables in line with the feature database. register chooses a full
 * rebuild when the Tables are invalid or the album cannot be restored; otherwise it runs an
 * incremental update that drops deleted images and adds unprocessed ones. Both paths feed each
 * image's face features through FaceAlbum.updateAlbum and store the resulting image, user and
 * score rows in the Tables. Handled rows are then moved to the OUT or IN face modeler state. The
 * album loaded at the start is backed up along with the Tables and released on every exit, while
 * the two listeners receive build percentages and registration events.
 */
package com.htc.imagematch.face;

import com.carrotsearch.hppc.LongArrayList;
import com.htc.imagematch.FaceInfoProto;
import com.htc.imagematch.database.FeatureCursor;
import com.htc.imagematch.database.FeatureHelper;
import com.htc.imagematch.database.FeatureHelperUtils;
import com.htc.imagematch.modeler.Modeler;
import com.htc.imagematch.utils.DBUtil;
import com.htc.imagematch.utils.TableIOHelper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaceRegistration {
    private final static Logger LOG = LoggerFactory.getLogger(FaceRegistration.class);


    private FaceAlbum mFaceAlbum;
    private FeatureHelper mFeatureHelper;
    private TableIOHelper mTableIOHelper;
    private Modeler.OnBuildListener mBuildProgressListener;
    private OnRegisterProgressListener mRegisterProgressListener;

    /** Hears the registration: inserting starts (with the image count), each image, inserting ends, all ends. */
    public interface OnRegisterProgressListener {
        void onRegisterInsert(int maxProgress);
        void onRegisterInsertProgress(int curProgress);
        void onRegisterInsertDone();
        void onRegisterDone();
    }

    public FaceRegistration(final FaceAlbum album, final FeatureHelper features,
            final TableIOHelper tables) {
        mFaceAlbum = album;
        mFeatureHelper = features;
        mTableIOHelper = tables;
    }

    public void setOnBuildProgressListener(final Modeler.OnBuildListener listener) {
        mBuildProgressListener = listener;
    }

    public void setOnRegisterProgressListener(final OnRegisterProgressListener listener) {
        mRegisterProgressListener = listener;
    }

    public int register() {
        int modelCount = 0;

        try {

            // The || short-circuits: invalid Tables skip restoreAlbum and go straight to
            // rebuildAlbum. Either way, a live album handle exists before any Table is changed.
            if ((!mTableIOHelper.areValidTables()) || (!mFaceAlbum.restoreAlbum())) {
                if(!mFaceAlbum.rebuildAlbum()){
                    // Returns 0; the finally block still releases the album and reports
                    // onRegisterDone.
                    return modelCount;
                }

                modelCount = rebuildTables();

            } else {
                modelCount = updateTables();
            }

            // Runs only after all deletes and inserts, saving the album before the Tables.
            mFaceAlbum.backupAlbum();

            mTableIOHelper.saveTables();

            if (mBuildProgressListener != null) {
                mBuildProgressListener.onBuildProgress(100);
            }
        } catch (Exception e) {
            // Any failure, including one during backup or save, reports 0 images.
            modelCount = 0;
            LOG.error("[FaceRegistration:register]", e);
        } finally {
            // Runs on every exit, so the native album never outlives a single register call.
            mFaceAlbum.releaseAlbum();
            if (mRegisterProgressListener != null) {
                mRegisterProgressListener.onRegisterDone();
            }
        }
        return modelCount;
    }

    /**
     * Removes deleted images from the Tables, then registers the not yet processed images.
     * Returns the number of inserted images.
     */
    private int updateTables() {

        deleteImages();
        int modelCount = insertImages(false);

        return modelCount;
    }

    private int rebuildTables() {
        // Clear all text from Tables
        mTableIOHelper.resetTables();

        // Scan image features from mFeatureHelper, insert into Album Model/Tables
        int modelCount = insertImages(true);

        return modelCount;
    }

    /**
     * Delete the images returned by the face-not-deleted query from the Tables,
     * and then move those image IDs to the OUT state.
     * And then return the number of moved images.
     */
    private int deleteImages() {
        int modelCount = 0;
        // Only the id is needed to remove an image's Table rows and change its state.
        FeatureHelper.Column[] projection = {FeatureHelper.Column._ID};

        FeatureCursor cur = null;
        try {
            cur = FeatureHelperUtils.getCursorFaceNotDeleted(mFeatureHelper, projection);
            if (DBUtil.isCursorTraversable(cur)) {

                LongArrayList toDelete = deleteImagesFromTables(cur);

                // Reached only when the cursor traversal succeeds. An exception before this point
                // leaves modelCount at 0.
                modelCount = mFeatureHelper.updateIdsModelerStateFor(toDelete,
                        FeatureHelper.Column.FACE_MODELER_STATE, FeatureHelper.ModelerState.OUT);
            }
        } catch (Exception e) {
            LOG.error("Error on delete images in FaceRegistration", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return modelCount;
    }

    private LongArrayList deleteImagesFromTables(FeatureCursor cur)
            throws Exception {
        LongArrayList imageIds = new LongArrayList();
        // The do-while reads the current row before moving on, so the cursor must already sit on a
        // row when passed in.
        do {
            long id = mFeatureHelper.getID(cur);
            mTableIOHelper.deleteFromTables(id);

            imageIds.add(id);
        } while (cur.moveToNext());

        return imageIds;
    }

    /**
     * Register the image features into the Album Model/Tables,
     * and then move those image IDs to the IN state.
     * And then return the number of moved images.
     * @param forceAll query all new images, otherwise only those not yet processed for faces.
     */
    private int insertImages(boolean forceAll) {
        int modelCount = 0;
        FeatureHelper.Column[] projection = {FeatureHelper.Column._ID, FeatureHelper.Column.IXDADEX_TAG};

        FeatureCursor cur = null;
        try {
            // forceAll follows a Table reset, so every new image is taken, not only those not yet
            // processed for faces.
            if (forceAll) {
                cur = FeatureHelperUtils.getCursorStateAllNew(mFeatureHelper, projection);
            } else {
                cur = FeatureHelperUtils.getCursorFaceNotProcessed(mFeatureHelper, projection);
            }

            if (DBUtil.isCursorTraversable(cur)) {

                LongArrayList toInsert = insertImagesIntoTables(cur);

                modelCount = mFeatureHelper.updateIdsModelerStateFor(toInsert,
                        FeatureHelper.Column.FACE_MODELER_STATE, FeatureHelper.ModelerState.IN);
            }
        } catch (Exception e) {
            LOG.error("Error on inserting images in FaceRegistration", e);
            modelCount = 0;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return modelCount;
    }

    private LongArrayList insertImagesIntoTables(
            FeatureCursor cur) throws Exception {
        LongArrayList imageIds = new LongArrayList();
        // The row count is announced once, before any row, and also serves as the denominator for
        // the build percentage.
        final int imageCount = cur.getCount();
        if (mRegisterProgressListener != null) {
            mRegisterProgressListener.onRegisterInsert(imageCount);
        }
        do {
            long id = mFeatureHelper.getID(cur);
            byte[][] ixdadexByte = mFeatureHelper.getIxdadexFeaturesByte(cur, false);

            // Skip images already in the Tables, to avoid duplicated data in the okao model

            if (!mTableIOHelper.checkImgId(id) && ixdadexByte != null) {

                // Each stored feature is one face. With one identify candidate, updateAlbum
                // returns at most one entry, so each face adds at most one Table row.
                for (byte[] faceFeature : ixdadexByte) {
                    List<FaceInfoProto.UserImageInfo> UIInfoList = mFaceAlbum.updateAlbum(id, faceFeature);
                    for (FaceInfoProto.UserImageInfo UIInfo : UIInfoList) {
                        mTableIOHelper.addIntoTables(UIInfo.getImageId(), UIInfo.getUserId(),
                                UIInfo.getScore());
                    }
                }
            }

            if (mBuildProgressListener != null) {
                // The percentage is taken before the id is added. For example, with 4 images it
                // reports 0, 25, 50 and 75, and register reports 100 at the end.
                mBuildProgressListener.onBuildProgress(imageIds.size() * 100 / imageCount);
            }

            // Every row's id is added, including images skipped as already in the Tables or
            // lacking features, so all of them move to the IN state.
            imageIds.add(id);
            if (mRegisterProgressListener != null) {
                // Reports the number of images handled so far, running from 1 up to imageCount.
                mRegisterProgressListener.onRegisterInsertProgress(imageIds.size());
            }

        } while (cur.moveToNext());
        if (mRegisterProgressListener != null) {
            mRegisterProgressListener.onRegisterInsertDone();
        }

        return imageIds;
    }

}
