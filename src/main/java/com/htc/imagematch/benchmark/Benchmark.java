/*
 * Command-line benchmark for the face-based image search pipeline, run over an in-memory feature
 * store with ground truth. main builds one AsymmetricHashModeler, a DistanceRanker and a Dedup
 * with a mock helper, then loads the query list. It prints face detection rates and then runs one
 * test chosen by the last argument: the full feedback loop, the modeler alone, pairwise feature
 * scores, or a list of images with no face. Only images named in the query file are benchmarked as
 * queries, and ground-truth matching stands in for a user's choices. The encoded file under the
 * centroid directory is removed before and after the run.
 */
package com.htc.imagematch.benchmark;

import com.htc.imagematch.Constant;
import com.htc.imagematch.ImageLearnerProto.ImageInfo;
import com.htc.imagematch.ImageLearnerProto.ImageLearnerInput;
import com.htc.imagematch.ImageLearnerProto.ImageLearnerInput.Builder;
import com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput;
import com.htc.imagematch.database.FeatureCursor;
import com.htc.imagematch.database.FeatureHelper.Column;
import com.htc.imagematch.database.FeatureHelper.State;
import com.htc.imagematch.database.MemoryFeatureHelper;
import com.htc.imagematch.database.MockDedupHelper;
import com.htc.imagematch.feature.AbstractIxdadexFeatureScorer;
import com.htc.imagematch.feature.IxdadexFeatureScorer;
import com.htc.imagematch.modeler.AsymmetricHashModeler;
import com.htc.imagematch.modeler.Modeler;
import com.htc.imagematch.modeler.ModelerInput;
import com.htc.imagematch.modeler.ModelerOutput.OutputInfo;
import com.htc.imagematch.search.Dedup;
import com.htc.imagematch.search.DistanceRanker;
import com.htc.imagematch.search.ImageSearchManager;
import com.htc.imagematch.search.Ranker;
import com.htc.imagematch.utils.ImageCollection;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class Benchmark {

    private ImageSearchManager mImageSearchManager;
    private MemoryFeatureHelper mFeatureHelper;
    /**
     * Upper bound on feedback rounds per query in compute.
     */
    private int mIter;
    /**
     * Both maps are keyed by image path and filled together by initTargetMap, so a path found in
     * one is also in the other.
     */
    private Map<String, String> mTargetScenarioMap;
    private Map<String, String> mTargetModeMap;

    public Benchmark(MemoryFeatureHelper publicFeatureHelper, Modeler[] modelers,
            Ranker ranker, Dedup dedup, int iter) {
        mFeatureHelper = publicFeatureHelper;
        mIter = iter;
        // The search manager shares the feature helper, so queries and ground-truth checks read
        // the same data.
        mImageSearchManager = new ImageSearchManager(mFeatureHelper,
                modelers, ranker, dedup);
        mTargetScenarioMap = new HashMap<String, String>();
        mTargetModeMap = new HashMap<String, String>();
    }

    /**
     * Reads whitespace-separated tokens in groups of three (path, scenario, mode), so paths cannot
     * contain spaces. If the token count is not a multiple of three, sc.next() throws
     * NoSuchElementException; it is caught, and the entries read so far are kept. For a repeated
     * path, the later line wins.
     */
    public void initTargetMap(String filename) {
        Scanner sc = null;
        try {
            sc = new Scanner(new File(filename));
            while (sc.hasNext()) {
                String path = sc.next();
                String scenario = sc.next();
                String mode = sc.next();
                mTargetScenarioMap.put(path, scenario);
                mTargetModeMap.put(path, mode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sc != null) sc.close();
        }
    }

    // Find out images where Ixdadex fails to find right face positions.
    public void printFaceStatistics() {
        Column[] columns = new Column[]{Column._ID};
        State[] states = new State[]{State.NEW, State.PROCESSED};

        FeatureCursor fc = mFeatureHelper.getCursorWithStates(columns, states);

        // A null or empty cursor prints nothing.
        if (fc != null && fc.getCount() != 0) {

            int fPos = 0;
            int fNeg = 0;
            int fNo = 0;

            fc.moveToFirst();
            do {
                Set<String> gt = mFeatureHelper.getGroundTruth(fc);
                int numFaceG = gt.size();
                int numFaceO = mFeatureHelper.getIxdadexFeaturesByte(fc, false).length;
                // Counts are compared per image. For example, 2 ground-truth faces and 3 detected
                // counts as a false positive. Zero detected always counts as no face, even when
                // the ground truth is also empty. Equal counts fall in no bucket.
                if (0 == numFaceO) {
                    fNo++;
                } else if (numFaceO > numFaceG) {
                    fPos++;
                } else if (numFaceO < numFaceG) {
                    fNeg++;
                }
            } while (fc.moveToNext());

            // These are fractions of all rows, not multiplied by 100: 5 no-face images out of 200
            // prints 0.025.
            float faceNoRate = (float) fNo / fc.getCount();
            float facePositiveRate = (float) fPos / fc.getCount();
            float faceNegativeRate = (float) fNeg / fc.getCount();

            System.out.println("===============================================");
            System.out.println("     Ixdadex False Face Detection Percentage     ");
            System.out.println("===============================================");
            System.out.println("Total photos = " + fc.getCount());
            System.out.println("Ixdadex no face detected percentage = " + faceNoRate);
            System.out.println("Ixdadex false positive percentage   = " + facePositiveRate);
            System.out.println("Ixdadex false negative percentage   = " + faceNegativeRate);
        }
    }

    /**
     * Builds the next feedback round. It copies the input, increments the iteration and moves the
     * current positives and negatives into the cumulative lists. For the first call (iteration -1,
     * becoming 0), the query alone is seeded as positive. Later calls label each returned image
     * with isMatch.
     */
    private ImageLearnerInput computeNextImageLearnerInput(
            ImageLearnerInput input, ImageCollection currImages, long qId, int mode) {
        Builder builder = ImageLearnerInput.newBuilder(input);
        builder.setIteration(input.getIteration() + 1);
        builder.addAllAllPrevPositiveImages(input.getCurrentPositiveImagesList());
        builder.addAllAllPrevNegativeImages(input.getCurrentNegativeImagesList());
        builder.clearCurrentPositiveImages();
        builder.clearCurrentNegativeImages();
        if (input.getIteration() == -1) {
            builder.addCurrentPositiveImages(ImageInfo.newBuilder().setId(qId).build());
        } else {
            // here we use ground truth to simulate the human's choice.
            for (Long id : currImages) {
                ImageInfo pi = ImageInfo.newBuilder().setId(id).build();
                if (mFeatureHelper.isMatch(qId, id, mode)) {
                    builder.addCurrentPositiveImages(pi);
                } else {
                    builder.addCurrentNegativeImages(pi);
                }
            }
        }
        return builder.build();
    }

    /**
     * Runs the full search loop for each listed query and returns null when the store is empty;
     * build() must come before any query.
     */
    public StatsTable compute() {
        Column[] columns = new Column[]{Column._ID};
        State[] states = new State[]{State.NEW, State.PROCESSED};

        FeatureCursor fc = mFeatureHelper.getCursorWithStates(columns, states);

        if (fc == null || fc.getCount() == 0) {
            return null;
        }

        mImageSearchManager.build();

        StatsTable s = new StatsTable();
        fc.moveToFirst();

        do {
            long qId = mFeatureHelper.getID(fc);
            String qFilename = mFeatureHelper.getPath(fc);
            Set<String> gt = mFeatureHelper.getGroundTruth(fc);
            int numFaceO = mFeatureHelper.getIxdadexFeaturesByte(fc, false).length;
            String qScenario = mTargetScenarioMap.get(qFilename);
            // Inside do-while, continue jumps to moveToNext(), so skipped rows still advance the
            // cursor.
            if (null == qScenario) {
                continue;
            }

            String qMode = mTargetModeMap.get(qFilename);
            int mode = 0;
            // Only the exact, case-sensitive string "Exact" selects mode 0; any other mode text
            // selects 1.
            if (qMode.equals("Exact")) {
                mode = 0;
            } else {
                mode = 1;
            }

            if (0 == numFaceO) {
                // no face
                s.add(qFilename, qScenario, qMode, gt, numFaceO, 0, 0, 0, 0.0f);
                continue;
            }

            ImageCollection currImages = new ImageCollection();
            ImageLearnerInput input = computeNextImageLearnerInput(
                    ImageLearnerInput.newBuilder().setIteration(-1).build(), currImages, qId, mode);

            int iter = 0;
            // iter ends as the number of rounds that ran: k if round k+1 returned nothing,
            // otherwise mIter.
            for (; iter < mIter; iter++) {
                ImageLearnerOutput matched = mImageSearchManager.query(input);

                if (matched.getResultImagesList().isEmpty()) {
                    break;
                }

                ImageCollection.Builder currImagesBuilder = new ImageCollection.Builder();
                for (ImageInfo info : matched.getResultImagesList()) {
                    currImagesBuilder.add(info.getId());
                }

                currImages = currImagesBuilder.build();

                input = computeNextImageLearnerInput(input, currImages, qId, mode);
            }

            // Positives accumulate across rounds and include the seeded query. For example, seed
            // q, then round 1 returns 5 images of which 3 match: the previous list is [q] and the
            // current one holds 3, so numRetrieved is 4.
            int numMatched = mFeatureHelper.getActualPositives(fc, mode);
            int numRetrieved = input.getAllPrevPositiveImagesCount()
                    + input.getCurrentPositiveImagesCount();

            // Float division: numMatched of 0 yields Infinity, or NaN when numRetrieved is also 0,
            // rather than an exception.
            s.add(qFilename, qScenario, qMode, gt, numFaceO, numRetrieved, numMatched, iter,
                    (float) numRetrieved / numMatched);
        } while (fc.moveToNext());

        return s;
    }

    /**
     * Measures the modeler alone. It makes one retrieval per query, with the query as the only
     * positive, and counts how many of the up to 200 candidates match the ground truth.
     */
    public StatsTable computeAshModelerStats(Modeler modeler) {
        Column[] columns = new Column[]{Column._ID};
        State[] states = new State[]{State.NEW, State.PROCESSED};

        FeatureCursor fc = mFeatureHelper.getCursorWithStates(columns, states);

        if (fc == null || fc.getCount() == 0) {
            return null;
        }

        // The modeler must be built before retrieve is called.
        modeler.build();

        StatsTable s = new StatsTable();
        fc.moveToFirst();

        do {
            long qId = mFeatureHelper.getID(fc);
            String qFilename = mFeatureHelper.getPath(fc);
            Set<String> gt = mFeatureHelper.getGroundTruth(fc);
            int numFaceO = mFeatureHelper.getIxdadexFeaturesByte(fc, false).length;
            String qScenario = mTargetScenarioMap.get(qFilename);
            if (null == qScenario) {
                continue;
            }

            String qMode = mTargetModeMap.get(qFilename);
            int mode = 0;
            if (qMode.equals("Exact")) {
                mode = 0;
            } else {
                mode = 1;
            }

            if (0 == numFaceO) {
                // no face
                s.add(qFilename, qScenario, qMode, gt, numFaceO, 0, 0, 0, 0.0f);
                continue;
            }

            ModelerInput input = new ModelerInput();
            input.allPrevPosImgs = new ImageCollection();
            input.allPrevNegImgs = new ImageCollection();
            input.currPosImgs = new ImageCollection(qId);
            input.currNegImgs = new ImageCollection();
            input.k = Constant.MAX_RETRIEVED_IMAGES_MODELER;

            int numMatched = 0;
            for (OutputInfo candidate: modeler.retrieve(input).getCandidates()) {
                if (mFeatureHelper.isMatch(qId, candidate.getId(), mode)) {
                    numMatched ++;
                }
            }

            int numExpected = mFeatureHelper.getActualPositives(fc, mode);

            // Here the slots that compute fills with retrieved and matched counts hold the
            // matching candidates and the expected positives, and the iteration is always 0.
            s.add(qFilename, qScenario, qMode, gt, numFaceO, numMatched, numExpected, 0,
                    (float) numMatched / numExpected);
        } while (fc.moveToNext());

        return s;
    }

    /**
     * Returns true if any single face row is entirely zero bytes. For example, {{0,0},{1,0}} gives
     * true from row 0, and a zero-length row also counts as all zero.
     */
    private boolean hasAllZero(byte[][] feature) {
        for (int i = 0; i < feature.length; i++) {
            int j = 0;
            for (j = 0; j < feature[i].length; j++) {
                if (feature[i][j] != 0)
                    break;
            }
            if (j == feature[i].length) return true;
        }
        return false;
    }

    /**
     * Scores each unordered pair i<j once. It skips images with no face, an all-zero face row or
     * empty ground truth, and keeps only pairs whose exact-mode (0) match result equals match.
     * type 0 selects the max score; any other value selects the average.
     */
    public List<Float> computePairWiseIxdadexScore(AbstractIxdadexFeatureScorer scorer, boolean match,
            int type) {
        List<Float> output = new ArrayList<Float>();

        // The outer index stops one short because j starts at i + 1.
        for (int i = 0; i < mFeatureHelper.size() - 1; i++) {
            byte[][] feature1 = mFeatureHelper.getFeature(i);
            if (feature1.length == 0 || hasAllZero(feature1)) continue; // skip images without a face
            if (mFeatureHelper.getGroundTruth(i).isEmpty()) continue;
            for (int j = i + 1; j < mFeatureHelper.size(); j++) {
                byte[][] feature2 = mFeatureHelper.getFeature(j);
                if (feature2.length == 0 || hasAllZero(feature2)) continue; // skip images without a face

                if (mFeatureHelper.getGroundTruth(j).isEmpty()) continue;

                if (match != mFeatureHelper.isMatch(
                        mFeatureHelper.getID(i), mFeatureHelper.getID(j), 0)) continue;
                float score;
                if (type == 0) {
                    score = scorer.computeIxdadexScoreByMax(feature1, feature2);
                } else {
                    score = scorer.computeIxdadexScoreByAvg(feature1, feature2);
                }
                output.add(score);
            }
        }

        return output;
    }

    /**
     * Writes a "score" header and then one value per line; PrintWriter replaces any existing file,
     * and errors are printed, with the writer closed in finally.
     */
    public void writePairWiseIxdadexScore(String filename, List<Float> list) {
        PrintWriter pw = null;
        try {
            File file = new File(filename);
            pw = new PrintWriter(file);
            pw.println("score");
            for (Float score : list) {
                pw.println(score);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pw != null)
                pw.close();
        }
    }

    /**
     * Only zero-length features count here; an all-zero face row, which the pairwise scoring
     * skips, is not listed.
     */
    public List<String> findNoFaceImages() {
        List<String> output = new ArrayList<String>();
        for (int i = 0; i < mFeatureHelper.size(); i++) {
            byte[][] feature = mFeatureHelper.getFeature(i);
            if (feature.length == 0) {
                output.add(mFeatureHelper.getPath(i));
            }
        }
        return output;
    }

    public void writeNoFaceImageNames(String filename, List<String> list) {
        PrintWriter pw = null;
        try {
            File file = new File(filename);
            pw = new PrintWriter(file);
            for (String path : list) {
                pw.println(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pw != null) pw.close();
        }
    }

    private static void usage() {
        System.out.println("Usage:");
        System.out
                .println("--java -cp fatjar.jar <feature_file> <query_file> <stats_file> <centroid_path> <max_iteration> <test_type>");
    }

    /**
     * Exactly six arguments are required; a non-numeric max_iteration or test_type throws
     * NumberFormatException, which is not caught.
     */
    public static void main(String[] args) {
        if (args.length != 6) {
            usage();
            return;
        }

        String featureFile = args[0];
        String queryFile = args[1];
        String statsFile = args[2];
        String centroidPath = args[3];
        int maxIteration = Integer.valueOf(args[4]);
        int type = Integer.valueOf(args[5]);

        String encodeFile = centroidPath + "/encodedFile";

        MemoryFeatureHelper fh = new MemoryFeatureHelper(featureFile);
        // Ground truth and actual positives must be loaded before any statistics method reads them
        // through isMatch or getActualPositives.
        fh.initGroundTruth();
        fh.initActualPositives();
        AsymmetricHashModeler modeler = new AsymmetricHashModeler(centroidPath, fh);
        Modeler[] modelers = new Modeler[1];
        modelers[0] = modeler;
        IxdadexFeatureScorer scorer = new IxdadexFeatureScorer();
        DistanceRanker ranker = new DistanceRanker(fh, scorer);
        Dedup dedup = new Dedup(new MockDedupHelper());

        Benchmark benchmark = new Benchmark(fh, modelers, ranker, dedup, maxIteration);
        benchmark.initTargetMap(queryFile);
        // A non-empty encoded file from an earlier run is deleted before any build; an empty file
        // is left in place.
        File file = new File(encodeFile);
        if (file.exists() && file.length() > 0) {
            file.delete();
        }

        // Print IXDADEX false detection rates.
        benchmark.printFaceStatistics();

        // Compute benchmarking statistics for the entire pipeline
        StatsTable statsTable = null;
        // A test_type outside 0 to 3 runs only the face statistics and the cleanup.
        if (type == 0) {
            statsTable = benchmark.compute();
        }

        // Compute benchmarking statistics for the ashmodeler
        else if (type == 1) {
            statsTable = benchmark.computeAshModelerStats(modeler);
        }

        // Compute IXDADEX feature score for image pairs
        else if (type == 2) {
            // For type 2, statsFile is a prefix: four files are written, one per match flag and
            // scoring type.
            String statsFileMatchMax = statsFile + "_" + "match_max";
            String statsFileMatchAvg = statsFile + "_" + "match_avg";
            String statsFileUnMatchMax = statsFile + "_" + "unmatch_max";
            String statsFileUnMatchAvg = statsFile + "_" + "unmatch_avg";
            benchmark.writePairWiseIxdadexScore(statsFileMatchMax,
                    benchmark.computePairWiseIxdadexScore(scorer, true, 0));
            benchmark.writePairWiseIxdadexScore(statsFileMatchAvg,
                    benchmark.computePairWiseIxdadexScore(scorer, true, 1));
            benchmark.writePairWiseIxdadexScore(statsFileUnMatchMax,
                    benchmark.computePairWiseIxdadexScore(scorer, false, 0));
            benchmark.writePairWiseIxdadexScore(statsFileUnMatchAvg,
                    benchmark.computePairWiseIxdadexScore(scorer, false, 1));
        }

        // Find no face images
        else if (type == 3) {
            List<String> list = benchmark.findNoFaceImages();
            benchmark.writeNoFaceImageNames(statsFile, list);
        }

        // Types 2 and 3 write their own files and leave statsTable null; both branches delete the
        // encoded file.
        if (statsTable == null) {
            file.delete();
        } else {
            statsTable.write(statsFile);
            file.delete();
        }
    }
}
