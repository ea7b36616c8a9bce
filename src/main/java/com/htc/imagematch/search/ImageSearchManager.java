package com.htc.imagematch.search;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.htc.imagematch.ImageLearnerProto;
import com.htc.imagematch.database.FeatureCursor;
import com.htc.imagematch.database.FeatureHelper;
import com.htc.imagematch.modeler.Modeler;
import com.htc.imagematch.modeler.ModelerInput;
import com.htc.imagematch.modeler.ModelerOutput;
import com.htc.imagematch.modeler.ModelerStat;
import com.htc.imagematch.utils.DBUtil;
import com.htc.imagematch.utils.ImageCollection;
import com.htc.imagematch.utils.StaticUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageSearchManager {

    // ================================================================================
    // Constants
    // ================================================================================
    private static final Logger LOG = LoggerFactory.getLogger(ImageSearchManager.class);

    // ================================================================================
    // Variables
    // ================================================================================
    private Modeler[] mModelerList;
    /** Stack to hold stack of model outputs. */
    private Stack<ModelerOutput> mStackOfModelerOutputs;
    private Ranker mRanker;
    /** Object helps to retrieve images from DB. */
    private FeatureHelper mFeatureHelper;
    private Dedup mDedup;
    /** Flag indicates if java service is running in production or not. */
    private boolean mIsProduction;
    /** Map to determine if a cloud service type should be filtered or not. */
    private Map<Integer, Boolean> mServiceTypeFilterMap;

    /**
     * Interface to report processing status.
     */
    protected OnBuildListener mBuildListener;

    // BEGIN: For Debugging purpose. Not part of Search Flow ==========================
    public interface OnBuildListener {
        public void onBuildStart();
        public void onBuildProgress(String modelerName, int numModelers, int percentage);
        public void onBuildDone();
    }

    // End: Debugging ================================================================

    public void setOnBuildListener(OnBuildListener listener) {
        mBuildListener = listener;
    }

    // ================================================================================
    // Methods
    // ================================================================================

    public ImageSearchManager(FeatureHelper featureHelper, Modeler[] modelerList,
            Ranker ranker, Dedup dedup, Map<Integer, Boolean> serviceTypeFilterMap) {
        this.initialize(featureHelper, modelerList, ranker, dedup, new Stack<ModelerOutput>(),
                serviceTypeFilterMap, true);
        mPrevModelerOutput = new ModelerOutput("INTERNAL_CACHED_MODLER_NAME");
    }

    /**
     * Common initialization steps.
     * @param featureHelper
     * @param modelerList
     * @param ranker
     * @param dedup
     */
    private void initialize(FeatureHelper featureHelper, Modeler[] modelerList, Ranker ranker,
            Dedup dedup, Stack<ModelerOutput> modelOutStack, Map<Integer, Boolean> serviceTypeFilterMap,
            boolean isProduction) {
        Preconditions.checkNotNull(featureHelper, "ImageSearchManager needs a valid featureHelper");
        Preconditions.checkNotNull(modelerList, "ImageSearchManager needs a valid modeler");
        Preconditions.checkNotNull(ranker, "ImageSearchManager needs a valid ranker");
        Preconditions.checkNotNull(dedup, "ImageSearchManager needs a valid modeler");
        Preconditions.checkArgument(modelerList.length > 0, "Please provide at least one modeler");

        mFeatureHelper = featureHelper;
        mModelerList = modelerList;
        mRanker = ranker;
        mDedup = dedup;
        mStackOfModelerOutputs = modelOutStack;
        mServiceTypeFilterMap = serviceTypeFilterMap;
        mIsProduction = isProduction;
    }

    /**
     * Build each modeler and store the build statistics.
     */
    public void build() {
        List<ModelerStat> buildModelerStat = new ArrayList<ModelerStat>();
        // ------------------------------------
        // Start to build the Modeler
        // ------------------------------------
        long startTime = System.currentTimeMillis();
        if (mBuildListener != null) mBuildListener.onBuildStart();
        try {
            int numOfModeler = mModelerList.length;
            for (final Modeler modelInfo : mModelerList) {
                final String modelerName = modelInfo.name;
                long oneModelerBuildStart = System.currentTimeMillis();
                modelInfo.setOnBuildListener(new Modeler.OnBuildListener() {
                    @Override
                    public void onBuildProgress(int percentage) {
                        if (mBuildListener != null)
                            mBuildListener.onBuildProgress(modelerName, numOfModeler, percentage);
                    }
                });
                int numPhotos = 0;
                try {
                    numPhotos = modelInfo.build();
                } catch (Exception e) {
                    LOG.error("Error while building modeler {}", modelerName, e);
                }
                long oneModelerBuildEnd = System.currentTimeMillis();
                ModelerStat stat = new ModelerStat.Builder(modelInfo.getClass().getName())
                        .setNumPhotos(numPhotos).setProcTime(oneModelerBuildEnd-oneModelerBuildStart)
                        .setType("build")
                        .build();
                buildModelerStat.add(stat);
            }
            long endTime = System.currentTimeMillis();
            // Store the build stats to its internal field.
            synchronized (this) {
                mLastBuildModelerStat = null;
                mLastBuildModelerStat = buildModelerStat;
            }
        } catch (Exception e) {
            LOG.error("Error while building modelers.", e);
            synchronized (this) {
                mLastBuildModelerStat = buildModelerStat;
            }
        } finally {
            if (mBuildListener != null) {
                mBuildListener.onBuildDone();
            }
        }
    }

    private List<ModelerStat> mLastBuildModelerStat;

    /**
     * Convert input List to imageIds which is used to compute similarity scores.
     * @param imageInfoList input imageInfo list.
     * @return ImageCollection of the image ids.
     */
    private ImageCollection getImageIds(List<ImageLearnerProto.ImageInfo> imageInfoList) {
        Preconditions.checkNotNull(imageInfoList);
        ImageCollection.Builder imgIds = new ImageCollection.Builder();
        for (ImageLearnerProto.ImageInfo imageInfo : imageInfoList) {
          imgIds.add(imageInfo.getId());
        }
        return imgIds.build();
    }

    /** Cached ModelerOutput of the previous iteration. */
    private ModelerOutput mPrevModelerOutput;

    public SearchArgument prepareSearch(ImageLearnerProto.ImageLearnerInput input) {
        // Parse ImageLearnerInput to SearchArgument
        SearchArgument inputArgs = new SearchArgument();
        // Initialize ModelSearch parameters.
        // TODO: Find a better way to define default parameters instead of hard coded.
        inputArgs.mNumModelRetrievedImages = 200;
        inputArgs.mNumRerankRetrievedImages = 150;
        // Parse the label list for each ImageLearnerInput object.
        inputArgs.allPrevPosImgs = getImageIds(input.getAllPrevPositiveImagesList());
        inputArgs.allPrevNegImgs = getImageIds(input.getAllPrevNegativeImagesList());
        inputArgs.currPosImgs = getImageIds(input.getCurrentPositiveImagesList());
        inputArgs.currNegImgs = getImageIds(input.getCurrentNegativeImagesList());
        inputArgs.mIteration = input.getIteration();
        // Similarity measurement threshold
        inputArgs.mSimilarityThreshold = 800.0F;

        if (mStackOfModelerOutputs == null || inputArgs.mIteration == 0) {
            // Reset stack if the first time the Search Manager got initialized, or if input
            // iteration 0, which represents a brand new search.
            mStackOfModelerOutputs = new Stack<ModelerOutput>();
            mPrevModelerOutput = new ModelerOutput();
            mPrevModelerOutput.setModelName("INTERNAL_CACHED_MODLER_NAME");
            return inputArgs;
        }

        // Pop out previous model output out of the stack.
        while (!mStackOfModelerOutputs.empty()) {
            if (mStackOfModelerOutputs.size() == inputArgs.mIteration) {
                mPrevModelerOutput = mStackOfModelerOutputs.peek();
                break;
            }
            // Unexpected entries stored on stack due to assertion violation.
            // It represents the search iteration
            // goes back and forward that's not recorded.
            mStackOfModelerOutputs.pop();
        }

        if (mStackOfModelerOutputs.size() != inputArgs.mIteration) {
            // Build an empty one which will cause model query again.
            // TODO: Keep the stack writable and avoid repeat code used above.
            mPrevModelerOutput = new ModelerOutput();
            mPrevModelerOutput.setModelName("INTERNAL_CACHED_MODLER_NAME");
            // Insert empty previous ModelerOutputs.
            while (mStackOfModelerOutputs.size() < inputArgs.mIteration) {
                mStackOfModelerOutputs.push(new ModelerOutput("INTERNAL_CACHED_MODLER_NAME"));
            }
        }
        return inputArgs;
    }

    public void removePositiveImages(List<ModelerOutput> modelerOutputs,
            SearchArgument inputArgs) {
        Set<Long> allPosImageIds = new HashSet<Long>();
        try {
            allPosImageIds = inputArgs.getAllPositiveImageIdSet();
        } catch (NullPointerException e) {
            LOG.error("SearchArgument contains null positive image list ", e);
        }
        int modelerOutputCount = 0;
        for (ModelerOutput modelerOutput : modelerOutputs) {
            List<ModelerOutput.OutputInfo> updatedCandidates = new ArrayList<ModelerOutput.OutputInfo>();
            for (ModelerOutput.OutputInfo candidate: modelerOutput.getCandidates()) {
                // Keep only candidates with a valid id that are not positive images.
                if (candidate.hasValidId() && !allPosImageIds.contains(candidate.getId())) {
                    updatedCandidates.add(candidate);
                    modelerOutputCount += 1;
                }
            }
            modelerOutput.setCandidates(updatedCandidates);
        }
    }

    /** Cached ModelerOutput stat for debugging purpose. */
    private List<ModelerStat> mLastQueryModelerStat;

    /**
     * Get image candidates without running Dedup stage.
     *
     * @param input ImageLearnerInput proto contains information given by user required by ranker.
     * @return reranked image candidates.
     */
    public ImageCollection queryWithoutDedup(ImageLearnerProto.ImageLearnerInput input) {
        // Parse ImageLearnerInput to SearchArgument
        SearchArgument inputArgs = new SearchArgument();
        try {
            inputArgs = prepareSearch(input);
        } catch (NullPointerException e) {
            LOG.error("Error on preparing search arguments from the given ImageLearnerInput.", e);
        }

        // -----------------------------------
        // Run model to retrieve images
        // -----------------------------------
        ImageCollection rerankCandidates = new ImageCollection();
        try {
            List<ModelerOutput> candidates = new ArrayList<ModelerOutput>();
            if (!mPrevModelerOutput.getCandidates().isEmpty()) {
                // Results of the previous iteration are cached: query the modelers without
                // the previous positive images and add the cached output.
                SearchArgument defensiveCopyOfArgs = SearchArgument.copyOf(inputArgs);
                defensiveCopyOfArgs.allPrevPosImgs = new ImageCollection();
                candidates = queryMultiModelers(defensiveCopyOfArgs);
                candidates.add(mPrevModelerOutput);
            } else {
                // No cache from previous iteration; query with all arguments.
                candidates = queryMultiModelers(inputArgs);
            }
            removePositiveImages(candidates, inputArgs);
            // Rerank models' retrieved images and take AccumulatedImages
            rerankCandidates = this.rerank(inputArgs, candidates);
            // Cache rerankCandidates for next iteration.
            ModelerOutput cachedModelerOuput = new ModelerOutput();
            cachedModelerOuput.setModelName("INTERNAL_CACHED_MODLER_NAME");
            cachedModelerOuput.setImageCollection(rerankCandidates);
            mStackOfModelerOutputs.push(cachedModelerOuput);
        } catch (NullPointerException e) {
            LOG.error("Error on querying modelers . ", e);
        }
        return rerankCandidates;
    }

    /**
     * Given a search argument, do Predict -> Rerank -> Dedup process
     * to get final search result and return ImageLearnerOutput.
     *
     * @param input ImageLearnerInput proto contains information given by user required by ranker.
     * @return an ImageLearnerOutput proto contains result images.
     */
    public ImageLearnerProto.ImageLearnerOutput query(ImageLearnerProto.ImageLearnerInput input) {
        ImageCollection rerankCandidates = this.queryWithoutDedup(input);
        List<ImageLearnerProto.ImageInfo> imageInfoList = new ArrayList<ImageLearnerProto.ImageInfo>();
        try {
            imageInfoList = this.prepareDedup(rerankCandidates);
        } catch (NullPointerException | IllegalArgumentException e) {
            LOG.error("Error on preparing dedup information for candidates.", e);
        }

        // -----------------------------------
        // Run dedup
        // -----------------------------------
        long dedupStartTime = System.currentTimeMillis();
        if (imageInfoList.size() > 0) {
            List<ImageLearnerProto.ImageInfo> allPosImageInfoList = new ArrayList<ImageLearnerProto.ImageInfo>();
            allPosImageInfoList.addAll(input.getAllPrevPositiveImagesList());
            allPosImageInfoList.addAll(input.getCurrentPositiveImagesList());
            imageInfoList = mDedup.removeDuplicates(allPosImageInfoList, imageInfoList);
        }
        long dedupEndTime = System.currentTimeMillis();
        LOG.debug("PROFILE Dedup runtime: {}", dedupEndTime - dedupStartTime);
        // -----------------------------------
        // Results
        // -----------------------------------
        return ImageLearnerProto.ImageLearnerOutput.newBuilder().addAllResultImages(imageInfoList).build();
    }

    /**
     * Ask image information ({@code List<ImageInfo>} ) from local database.
     * @param rerankCandidates re-ranked candidates.
     */
    private List<ImageLearnerProto.ImageInfo> prepareDedup(ImageCollection rerankCandidates) {
        Preconditions.checkNotNull(rerankCandidates);
        long dedupPreSetupStartTime = System.currentTimeMillis();

        // Add SQL query to collect path and docID using the imageID
        List<ImageLearnerProto.ImageInfo> imageInfoList = new ArrayList<ImageLearnerProto.ImageInfo>();
        Set<String> clouldImages = new HashSet<String>();
        for (Long candidate : rerankCandidates) {
          ImageLearnerProto.ImageInfo.Builder builder = ImageLearnerProto.ImageInfo.newBuilder().setId(candidate);
          FeatureHelper.Column[] columns = { FeatureHelper.Column.IMAGE_ID,
              FeatureHelper.Column.DOC_ID, FeatureHelper.Column.PATH };
          FeatureCursor cursor = null;
          List<Long> ids = new ArrayList<Long>();
          ids.add(candidate);
          try {
                cursor =  mFeatureHelper.getCursorWithIds(columns, ids);
                if (DBUtil.isCursorTraversable(cursor)) {
                  long imageId = mFeatureHelper.getImageID(cursor);
                  String path = mFeatureHelper.getPath(cursor);
                  String docId = mFeatureHelper.getDocID(cursor);
                  builder.setImageId(imageId);
                  if (path != null) {
                      builder.setPath(path);
                  }
                  if (docId != null) {
                     builder.setDocId(docId);
                     clouldImages.add(docId);
                  }
                }
            } catch (Exception e) {
                LOG.error("Exception found while querying feature DB! ", e);
            } finally {
                // Make sure to close cursor
                if(cursor != null)
                    cursor.close();
                cursor = null;
            }
        imageInfoList.add(builder.build());
        }
        List<ImageLearnerProto.ImageInfo> finalImageInfoList;
        if (mIsProduction) {
          finalImageInfoList = removeNonActiveImages(imageInfoList, clouldImages);
        } else {
          finalImageInfoList = imageInfoList;
        }
        long dedupPreSetupEndTime = System.currentTimeMillis();
        LOG.debug("PROFILE Dedup PreSetup runtime: {}", dedupPreSetupEndTime - dedupPreSetupStartTime);
        return finalImageInfoList;
    }

    /**
     * If the service is running in production, we need to filter non-active images in cloud service
     * from the output result.
     * @param imageInfoList List of candidate images.
     * @param cloudImageSet Set of cloud images.
     * @return Images that exist locally or are active in the cloud services.
     */
    private List<ImageLearnerProto.ImageInfo> removeNonActiveImages(List<ImageLearnerProto.ImageInfo> imageInfoList,
            Set<String> cloudImageSet) {
        // Filter the cloudImageSet
        Set<String> filteredCloudImageSet = new HashSet<String>();
        for (String docId : cloudImageSet) {
            if (!filterCloudImageSet(mServiceTypeFilterMap, docId)) {
                filteredCloudImageSet.add(docId);
            }
        }

        Set<String> cloudImageSetInPP = mDedup.filterDocIdsFromPPCloudDB(filteredCloudImageSet);
        Set<String> cloudImageSetInMM = mDedup.filterDocIdsFromMMCloudDB(filteredCloudImageSet);
        List<ImageLearnerProto.ImageInfo> finalImageInfoList = new ArrayList<ImageLearnerProto.ImageInfo>();
        for (ImageLearnerProto.ImageInfo info : imageInfoList) {
          String path = info.getPath();
          String docId = info.getDocId();
          if (!Strings.isNullOrEmpty(path) && new File(path).exists()) {
              finalImageInfoList.add(info);
              continue;
          }

          if (!Strings.isNullOrEmpty(docId)) {
              // Only include active cloud images.
              if (cloudImageSetInPP.contains(docId) && cloudImageSetInMM.contains(docId)) {
                  finalImageInfoList.add(info);
              }
          }
        }
        return finalImageInfoList;
    }

    /**
     * Determine if we should filter this image from cloud service depending on the service type
     * of its document id.
     * @param serviceTypeFilterMap Map of service type and filter flag.
     * @param docId document name.
     * @return Flag indicate if we should filter the cloud image or not.
     */
    private boolean filterCloudImageSet(Map<Integer, Boolean> serviceTypeFilterMap, String docId) {
        boolean result = false;
        if (serviceTypeFilterMap == null) {
            result = false;
        } else {
            int serviceType = StaticUtils.getServiceTypeFromDocId(docId);
            if (serviceTypeFilterMap.containsKey(serviceType)) {
                result = serviceTypeFilterMap.get(serviceType);
            }
        }
        return result;
    }

    /** Cached RankerStat list for debugging purpose. */
    private List<RankerStat> mLastRankedStat;

    /**
     * Re-rank ModelOutputs with Ranker.
     * @param args SearchArgument object contains all search specific parameters.
     * @param modelerOutputs List of ModelerOutput returned by Modeler.
     * @return an Image results
     */
    public ImageCollection rerank(SearchArgument args, List<ModelerOutput> modelerOutputs) {
        ImageCollection rerankCandidates;
        if (modelerOutputs == null) {
            rerankCandidates = new ImageCollection();
        } else {
            // TODO: Can be simplified.
            // --------------------
            // Get number inputs of ranker and log it
            // --------------------
            int candidateSize = 0;
            for (ModelerOutput modelerOutput : modelerOutputs) {
                if (modelerOutput != null) {
                    candidateSize += modelerOutput.getValidCandidateCount();
                }
            }

            // -----------------------------------
            // Ranker
            // -----------------------------------
            List<RankerStat> rankerStat = new ArrayList<RankerStat>();
            rerankCandidates = new ImageCollection();
            long rankerStartTime = System.currentTimeMillis();
            if (candidateSize > 0) {
                try {
                    rerankCandidates = mRanker.rank(args, modelerOutputs);
                } catch(NullPointerException e) {
                    LOG.error("Ranker meets with some errors.", e);
                }
            }
            long rankerEndTime = System.currentTimeMillis();
            LOG.debug("PROFILE Ranker runtime: {}", rankerEndTime - rankerStartTime);
            // Collect statistics
            RankerStat stat = new RankerStat.Builder(mRanker.getClass().getName()).setInput(
                    candidateSize).setOutput(rerankCandidates.size())
                    .setProcTime(rankerEndTime - rankerStartTime).build();
            rankerStat.add(stat);
            synchronized (this){
                mLastRankedStat = null;
                mLastRankedStat = rankerStat;
            }
        }
        return rerankCandidates;
    }

    /**
     * Query all modelers. This function gets the sorted results from each model.
     *
     * @param args SearchArgument object contains all search specific parameters.
     * @return a list of ModelerOutput represents output from each ModelerInfo entry.
     */
    public List<ModelerOutput> queryMultiModelers(SearchArgument args) {
        List<ModelerOutput> outputList = new ArrayList<ModelerOutput>();
        List<ModelerStat> queryModelerStat = new ArrayList<ModelerStat>();
        long modelerStartTime = System.currentTimeMillis();
        for (Modeler modeler : mModelerList) {
            if (modeler != null) {
                long startTime = System.currentTimeMillis();
                ModelerOutput modelerOutput = querySingleModeler(args, modeler);
                // Collect statistics
                long endTime = System.currentTimeMillis();
                ModelerStat stat = new ModelerStat.Builder(modeler.getClass().getName())
                        .setProcTime(endTime - startTime).setType("query")
                        .setNumPositive(args.allPrevPosImgs.size() + args.currPosImgs.size())
                        .setNumNegative(args.allPrevNegImgs.size() + args.currNegImgs.size())
                        .setNumCandidate(modelerOutput.getValidCandidateCount()).build();
                queryModelerStat.add(stat);
                outputList.add(modelerOutput);
            }
        }
        long modelerEndTime = System.currentTimeMillis();
        LOG.debug("PROFILE Modeler total time: {}", modelerEndTime - modelerStartTime);
        synchronized (this) {
            mLastQueryModelerStat = null;
            mLastQueryModelerStat = queryModelerStat;
        }
        return outputList;
    }

    /**
     * Get a ModelerOutput object from a single modeler.
     *
     * @param args SearchArgument object contains all search specific parameters.
     * @param modeler a single model component
     * @return ModelerOutput object stores candidates' imageId and name
     */
    private ModelerOutput querySingleModeler(SearchArgument args, Modeler modeler) {
        long modelerRetrieveStartTime = System.currentTimeMillis();
        ModelerInput modelerInput = new ModelerInput();
        modelerInput.allPrevPosImgs = ImageCollection.copyOf(args.allPrevPosImgs);
        modelerInput.allPrevNegImgs = ImageCollection.copyOf(args.allPrevNegImgs);
        modelerInput.currPosImgs = ImageCollection.copyOf(args.currPosImgs);
        modelerInput.currNegImgs = ImageCollection.copyOf(args.currNegImgs);
        modelerInput.k = args.mNumModelRetrievedImages;
        ModelerOutput modelerOutput = modeler.retrieve(modelerInput);
        long modelerRetrieveEndTime = System.currentTimeMillis();
        LOG.debug("PROFILE {} retrieve time: {}", modeler.name, modelerRetrieveEndTime
                - modelerRetrieveStartTime);
        return modelerOutput;
    }

}
