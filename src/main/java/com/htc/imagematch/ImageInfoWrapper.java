/*
 * Pairs a learner ImageInfo record with the grid's selection state, a lock flag and the image's
 * source type, and converts between these wrappers and the learner's messages. Each round,
 * toImageLearnerInput splits the shown wrappers into previous positives (selected and locked),
 * current positives and current negatives. It also adds every earlier negative from the stack and
 * uses the stack's depth as the iteration number. toOutputImageInfoWrappers builds the next grid:
 * earlier selections come back first as locked copies, followed by the learner's result images,
 * unselected and tagged with a source looked up in the id sets.
 */
package com.htc.imagematch;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Serves getPath as its resource path.
 */
public class ImageInfoWrapper implements EnhancedImageView.ResourceInfo, Serializable{

    public static final String TAG = ImageInfoWrapper.class.getSimpleName();

    public enum ImageSource{
        NONE,
        ZOE,
        BURST,
        PANORAMA,
    }

    private ImageLearnerProto.ImageInfo mImageInfo;
    /** Fallback path used when the image info has no path. */
    private String mThumbnailPath;
    /** true -> positive, false -> negative
      */
    private boolean mSelected;
    /** true -> lock selection, (prev positive images), cannot change selection (positive/negative)
      */
    private boolean mLockSelection;

    /** Zoe, Burst, Panorama, or None. 
      */
    private ImageSource mImageSource;

    public ImageInfoWrapper(ImageLearnerProto.ImageInfo image, boolean selected, boolean lockSelection, ImageSource imageSource) {
        super();
        mImageInfo = image;
        mSelected = selected;
        mLockSelection = lockSelection;
        mImageSource = imageSource;
    }

    @Override
    public String getResourcePath() {
        return getPath();
    }

    /**
     * @return the image
     */
    public ImageLearnerProto.ImageInfo getImageInfo() {
        return mImageInfo;
    }

    /**
     * @return the thumbnail path
     */
    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setThumbnailPath(String path) {
        mThumbnailPath = path;
    }

    /**
     * @return the selected
     */
    public boolean isSelected() {
        return mSelected;
    }

    /**
     * @param selected the selected to set
     */
    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * @return true if cannot change this image selection. (true -> prev positive)
     */
    public boolean isLockSelection() {
        return mLockSelection;
    }

    public ImageSource getImageSource() {
        return mImageSource;
    }

    public void setImageSource(ImageSource imageSource) {
        mImageSource = imageSource;
    }

    ///// Helper functions. /////
    public long getId() {

        // Returns -1 when no ImageInfo is wrapped; toOutputImageInfoWrappers relies on -1 from
        // getImageId to skip the source lookup.
        return mImageInfo != null ? mImageInfo.getId() : -1;
    }

    public long getImageId() {

        return mImageInfo != null ? mImageInfo.getImageId() : -1;
    }

    public String getDocId() {

        return mImageInfo != null ? mImageInfo.getDocId() : null;
    }

    /**
     * The ImageInfo path wins, and the thumbnail path is used only when that path is null or
     * empty. With no ImageInfo the result is null even if a thumbnail path is set, and getView
     * then shows the error icon.
     */
    public String getPath() {

        String result = null;
        if (mImageInfo != null) {
            result = mImageInfo.getPath();
            if (TextUtils.isEmpty(result))
                result = mThumbnailPath;
        }
        return result;
    }

    public boolean isCloudContent() {
        if (mImageInfo != null && !TextUtils.isEmpty(mImageInfo.getDocId()))
            return true;

        return false;
    }

    @Override
    public String toString() {

        long id = getId();
        // Prints the raw ImageInfo path, not the thumbnail fallback that getPath would return.
        return "{id: " + id + ", imageId: " + getImageId() + ", path: " + (mImageInfo != null ? mImageInfo.getPath() : null) + ", docId: " + getDocId() + ", thumb: " + mThumbnailPath + ", selected: " + mSelected + ", lockSelection: " + mLockSelection + "}";
    }

    /**
     * Checks the sets in a fixed order, so an id present in several sets resolves to the first
     * match: ZOE, then BURST, then PANORAMA. Null sets are skipped, and no match gives NONE.
     */
    public static ImageSource getImageSourceFromImageID(long imageId, Set<Long> zoeIDList, Set<Long> burstIDList, Set<Long> panoramaIDList){
        if(zoeIDList != null && zoeIDList.contains(imageId)){
            return ImageSource.ZOE;
        }else if(burstIDList != null && burstIDList.contains(imageId)){
            return ImageSource.BURST;			
        }else if(panoramaIDList != null && panoramaIDList.contains(imageId)){
            return ImageSource.PANORAMA;
        }
        return ImageSource.NONE;
    }

    /**
     * Parses a decimal id first. For example, "42" is looked up as 42, while a non-numeric or null
     * string gives NONE without consulting the sets.
     */
    public static ImageSource getImageSourceFromStringID(String id, Set<Long> zoeIDList, Set<Long> burstIDList, Set<Long> panoramaIDList) {
        long imageId = -1;
        try {
            imageId = Long.parseLong(id);
        } catch (NumberFormatException e) {
            return ImageSource.NONE;
        }
        return getImageSourceFromImageID(imageId, zoeIDList, burstIDList, panoramaIDList);
    }

    ///// Helper functions for ImageLearner stuff. /////
    /** Get all selected (positive) items from input list.
     * @param lockSelection the lockSelection state of result list.
      */
    public static ArrayList<ImageInfoWrapper> getPositiveImageInfoWrappers(List<ImageInfoWrapper> inList, boolean lockSelection) {

        // Builds new wrappers rather than changing the inputs. Each copy is selected, takes the
        // given lock flag and keeps the source type and thumbnail path, while the ImageInfo object
        // itself is shared.
        ArrayList<ImageInfoWrapper> positiveImageInfo = new ArrayList<ImageInfoWrapper>();
        if (inList != null) {
            for (ImageInfoWrapper wrapper : inList) {

                boolean selected = wrapper.isSelected();
                if (selected) {
                    ImageInfoWrapper newWrapper = new ImageInfoWrapper(wrapper.getImageInfo(), true, lockSelection, wrapper.getImageSource());
                    newWrapper.setThumbnailPath(wrapper.getThumbnailPath());
                    positiveImageInfo.add(newWrapper);
                }
            }
        }

        return positiveImageInfo;
    }

    /** @param outputImageInfos the list of result images.
      * 					  Can be null as empty result.
    */
    public static List<ImageInfoWrapper> toOutputImageInfoWrappers(List<ImageInfoWrapper> inputImageInfoWrappers, ImageLearnerProto.ImageLearnerOutput outputImageInfos, Set<Long> zoeIDList, Set<Long> burstIDList, Set<Long> panoramaIDList) {
        List<ImageInfoWrapper> outputImageInfoWrappers = new ArrayList<ImageInfoWrapper>();
        // Prev positive images come first.
        if (inputImageInfoWrappers != null) {
            // Prev positive images keep a locked selection.
            outputImageInfoWrappers.addAll(getPositiveImageInfoWrappers(inputImageInfoWrappers, true));
        }

        if (outputImageInfos != null) {
            List<ImageLearnerProto.ImageInfo> resultImages = outputImageInfos.getResultImagesList();
            for (ImageLearnerProto.ImageInfo imageInfo : resultImages) {

                // Result images start unselected and unlocked. The source defaults to NONE and is
                // replaced only when the image id is known.
                ImageInfoWrapper imageInfoWrapper = new ImageInfoWrapper(imageInfo, false, false, ImageSource.NONE);

                long tmpImageId = imageInfoWrapper.getImageId();
                if(tmpImageId != -1){
                    ImageSource imageSource = getImageSourceFromImageID(tmpImageId, zoeIDList, burstIDList, panoramaIDList);
                    imageInfoWrapper.setImageSource(imageSource);
                }
                outputImageInfoWrappers.add(imageInfoWrapper);
            }
        }

        return outputImageInfoWrappers;
    }
    /**
     * Turns the grid into learner input. Locked selected items become previous positives, unlocked
     * selected items become current positives, and every unselected item becomes a current
     * negative, whether locked or not.
     */
    public static ImageLearnerProto.ImageLearnerInput toImageLearnerInput(List<ImageInfoWrapper> curImageInfoWrappers, Stack<List<ImageInfoWrapper>> stackNegativeImageInfos) {

        ArrayList<ImageLearnerProto.ImageInfo> allPrevPositiveImageInfos = new ArrayList<ImageLearnerProto.ImageInfo>();
        ArrayList<ImageLearnerProto.ImageInfo> allPrevNegativeImageInfos = new ArrayList<ImageLearnerProto.ImageInfo>();
        ArrayList<ImageLearnerProto.ImageInfo> curPositiveImageInfos = new ArrayList<ImageLearnerProto.ImageInfo>();
        ArrayList<ImageLearnerProto.ImageInfo> curNegativeImageInfos = new ArrayList<ImageLearnerProto.ImageInfo>();
        if (curImageInfoWrappers != null) {

            // Separate selected (positive) and un-selected (negative).

            for (ImageInfoWrapper wrapper : curImageInfoWrappers) {
                boolean selected = wrapper.isSelected();
                boolean lockSelection = wrapper.isLockSelection();
                if (selected) {
                    if (lockSelection) {
                        // Previous images always selected.
                        allPrevPositiveImageInfos.add(wrapper.getImageInfo());
                    } else {
                        curPositiveImageInfos.add(wrapper.getImageInfo());
                    }
                } else {
                    curNegativeImageInfos.add(wrapper.getImageInfo());
                }
            }
        }

        // iteration is the number of earlier rounds on the stack, or -1 when no stack is given.
        // For example, a stack holding two lists gives iteration 2 and makes the unselected items
        // of both lists previous negatives.
        int iteration = -1;
        if (stackNegativeImageInfos != null) {
            allPrevNegativeImageInfos.addAll(extractNegativeImageInfos(stackNegativeImageInfos));
            iteration = stackNegativeImageInfos.size();
        }


        ImageLearnerProto.ImageLearnerInput result = ImageLearnerProto.ImageLearnerInput.newBuilder()
                .addAllAllPrevPositiveImages(allPrevPositiveImageInfos)
                .addAllAllPrevNegativeImages(allPrevNegativeImageInfos)
                .addAllCurrentPositiveImages(curPositiveImageInfos)
                .addAllCurrentNegativeImages(curNegativeImageInfos)
                .setIteration(iteration)
                .build();

        return result;
    }

    /**
     * Gather negative ImageInfo(s) from {stackNegativeImageInfos}.
     */
    private static List<ImageLearnerProto.ImageInfo> extractNegativeImageInfos(Stack<List<ImageInfoWrapper>> stackNegativeImageInfos) {
        // Walks the stack in insertion order (a Stack iterates like its underlying Vector,
        // starting from the oldest pushed list) and takes only unselected entries, so an item
        // selected in an earlier list is left out.
        ArrayList<ImageLearnerProto.ImageInfo> result = new ArrayList<ImageLearnerProto.ImageInfo>();
        if (stackNegativeImageInfos != null) {
            for (List<ImageInfoWrapper> listWrapper : stackNegativeImageInfos) {
                for (ImageInfoWrapper wrapper : listWrapper) {

                    boolean selected = wrapper.isSelected();
                    if (!selected) {
                        result.add(wrapper.getImageInfo());
                    }
                }
            }
        }
        return result;
    }

}
