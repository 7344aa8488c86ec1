/*
 * Runs a clustering experiment on motion-capture sequences. Each argument file, or the bundled
 * sample when no arguments are given, is read into SequenceMocapPoseCoordsL2DTW objects wrapped in
 * PrecomputedDistances, and the first of these feeds SGBAll_N_Shuffle range queries at several
 * thresholds. Each resulting ObjectGroups is written out and then merged by SoftSGBStrategies
 * using hull-based linkage. The merged groups are written again and scored with
 * UnsupervisedBinaryClassification. Output files go under ./softClustering_hull_tests, which must
 * already exist, while progress and scores are printed to standard output.
 */
package cz.muni.fi.disa.similarityoperators.cover;

import cz.muni.fi.disa.similarityoperators.groupBy.SGBAll_N_Shuffle;
import cz.muni.fi.disa.similarityoperators.groupBy.SoftSGBStrategies;
import cz.muni.fi.disa.similarityoperators.utils.ObjectGroups;
import cz.muni.fi.disa.similarityoperators.utils.OverlapType;
import cz.muni.fi.disa.similarityoperators.utils.QueryType;
import cz.muni.fi.disa.similarityoperators.utils.UnsupervisedBinaryClassification;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;

import messif.objects.LocalAbstractObject;
import messif.objects.util.AbstractObjectList;
import messif.objects.util.StreamGenericAbstractObjectIterator;

import net.didion.jwnl.JWNLException;
import net.didion.jwnl.data.POS;
import net.didion.jwnl.data.Synset;
import net.didion.jwnl.dictionary.Dictionary;

public class CoverAppMima {
        
        private static final String[] sgbTest = new String[]{
        "class130-actions-segment80_shift16-coords_normPOS-fps12.data"
    };
    private static final String files07[] = {
        "6d-5k-1-var0.7.txt",
        "6d-5k--1-var0.7.txt"};
    private static final String files09[] = {
        "6d-5k-1-var0.9.txt",
        "6d-5k--1-var0.9.txt"};
    private static final String files15[] = {
        "6d-5k-1-var1.5.txt",
        "6d-5k--1-var1.5.txt"};
    private static final String union_pic[] = {
        "file.txt",
        "file2.txt",
        "g2-2-50.txt",
        "intersection.txt"
    };
    private static final String files2[] = {
        "6d-5k-1-var2.txt",
        "6d-5k--1-var2.txt"};
    private static final String agg_1[] = {
        "agg_1.txt"};
    private static final String agg_2[] = {
        "agg_2.txt"};
    private static final String agg_3[] = {
        "agg_3.txt"};
    private static final String agg_4[] = {
        "agg_4.txt"};
    private static final String agg_5[] = {
        "agg_5.txt"};
    private static final String agg_6[] = {
        "agg_6.txt"};
    private static final String agg_7[] = {
        "agg_7.txt"};
    private static final String com_1[] = {
        "compound_1.txt"};
    private static final String com_2[] = {
        "compound_2.txt",};
    private static final String com_3[] = {
        "compound_3.txt"};
    private static final String com_4[] = {
        "compound_4.txt"};
    private static final String com_5[] = {
        "compound_5.txt"};
    private static final String com_6[] = {
        "compound_6.txt"};
    private static final String com_1_2[] = {
        "compound_1.txt",
        "compound_2.txt",
        "comp_u_1_2.txt"};
    private static final String com_5_6[] = {
        "compound_5.txt",
        "compound_6.txt",
        "comp_u_5_6.txt"};
    private static final String d31_31[] = {
        "d31_31.txt"};
    private static final String hm_1[] = {
        "hm_1.txt"};
    private static final String hm_2[] = {
        "hm_2.txt"};
    private static final String real4000nn[] = {
        "result-4000nn-query-mixed25random-nnl2.data.gz"};
    private static final String real50000nn[] = {
        "result-50000nn-q0011840638-nnl2.data.gz"};
    private static final String file[] = {
        "hdm05Sample.txt"};
    private static final String inf_loop[] = {
        "data/gauss.txt"
    };
    /**
     * WordNet dictionary read by getSynset for noun lookups by synset offset.
     */
    private Dictionary dict;

    public static void main(String[] args) throws JWNLException, IOException {
        new CoverAppMima().run(args);
    }

    /**
     * Prints the words of the noun synset at the given offset as a bracketed list.
     */
    private void printSynset(long id) throws JWNLException {
        Synset s = getSynset(id);
        System.out.println(Arrays.toString(s.getWords()));
    }

    private Synset getSynset(long id) throws JWNLException {
        return dict.getSynsetAt(POS.NOUN, id);
    }

    /**
     * Only synthTest runs. Any IOException or IllegalArgumentException from reading input or
     * writing results is logged at SEVERE and swallowed, so main returns normally even when the
     * experiment stops halfway.
     */
    public void run(String[] args) {
        String[] groups = new String[]{
            "n01317391", "n02090827", "n00017222"};
        try {
            synthTest(args);
        } catch (IllegalArgumentException | IOException ex) {
            Logger.getLogger(CoverAppMima.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * A null or empty args array is replaced by the file array, so the default input is
     * hdm05Sample.txt resolved against the working directory; this also guarantees that testSGB
     * gets at least one dataset.
     */
    private void synthTest(String[] args) throws IOException, IllegalArgumentException{
        if (args == null || args.length == 0) {
            args = file;
        }
        
        testSGB(args);
    }
    
    /**
     * Only dataList.get(0) is clustered here. The nested loops run thresholds × 2 × knns ×
     * linkageThresholds times, which with the arrays below is 4 × 2 × 1 × 1 = 8 rounds, each
     * building a fresh SGBAll_N_Shuffle over the same data.
     */
    private void testSGB(String[] args) throws IOException, IllegalArgumentException {
        List<AbstractRepresentation.PrecomputedDistances> dataList = getPrecomputedDists(args);
        double[] thresholds = new double[]{40, 80, 120, 160};
        // This assignment replaces the previous array, so the range thresholds actually queried
        // are 170, 180, 190 and 200.
        thresholds = new double[]{170, 180, 190, 200};
        
        double[] linkageThresholds = new double[]{60};
        int[] knns = new int[]{2};
        for (double threshold : thresholds) {
            // The counter i only labels the printed header and the output file names, so each
            // threshold yields two sets of result files.
            for (int i = 0; i < 2; i++) {
                AbstractRepresentation.PrecomputedDistances data = dataList.get(0);
                SGBAll_N_Shuffle nAllGroups = new SGBAll_N_Shuffle(data);
                System.out.println("SGB All groups medoids shuffle " + i + ", range query threshold = " + threshold + "\n");
                // Range query at the current threshold with JOIN_ANY overlap; the returned groups
                // feed both the writers and the linkage step below.
                ObjectGroups nGroups = nAllGroups.executeQuery(QueryType.RANGE, threshold, OverlapType.JOIN_ANY);

                String filename = "./softClustering_hull_tests/SGB-All-hulls-shuffle-" + i + "-" + threshold + ".txt";
                // FileWriter creates or truncates the file and throws if the directory is missing;
                // that IOException ends the whole run through the handler in run.
                BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
                writer.write(nAllGroups.toShortStringN(nGroups.groups));
                writer.close();
                for (int k : knns) {
                    for (double linkingDist : linkageThresholds) {
                        SoftSGBStrategies linkage = new SoftSGBStrategies(nGroups);
                        System.out.println("GROUP DETAILS:");
                        // The details file name carries only the shuffle index and threshold, so
                        // with more than one k or linkage distance the same unmerged details are
                        // rewritten on each inner pass.
                        String filenameDetails = "./softClustering_hull_tests/SGB-All-hull-shuffle-" + i + "-" + threshold + "-details.data";
                        writer = new BufferedWriter(new FileWriter(filenameDetails));
                        nAllGroups.write(nGroups, writer);
                        writer.close();
                        // Merges the range-query groups using the given linkage distance and k.
                        // The map keys are later used as positions into nGroups.shuffleArray, and
                        // the values are the lists handed to the classifier.
                        HashMap<Integer, List<Integer>> processedGroups = linkage.hullClusteringStrategy(linkingDist, k);
                        filenameDetails = "./softClustering_hull_tests/SGB-All-hull-shuffle-" + i + "-" + threshold + "-knn" + k + "-merge" + linkingDist + "-details.data";
                        System.out.println(filenameDetails);
                        
                        System.out.println("GROUP DETAILS:");
                        writer = new BufferedWriter(new FileWriter(filenameDetails));
                        nAllGroups.write( processedGroups, linkage, writer);
                        writer.close();
                        // Scores the merged groups against pairwise distances of the original
                        // objects.
                        binaryClassification(processedGroups, nGroups);
                    }
                }
            }
        }
    }
    
    /**
     * Feeds every ordered pair (i, j), including i == j and both orders, to classify. Each call
     * gets the distance between objects shuffleArray[i] and shuffleArray[j] together with the
     * group indexes stored at i and j. For n objects that is n² calls; for example, 100 objects
     * give 10,000.
     */
    private void binaryClassification(ObjectGroups groups){
        UnsupervisedBinaryClassification classifications = new UnsupervisedBinaryClassification(80, 290);
        for (int i = 0; i < groups.objects.getObjectCount(); i++) {
            for (int j = 0; j < groups.objects.getObjectCount(); j++) {
                classifications.classify(groups.objects.getDistance(groups.shuffleArray[i], groups.shuffleArray[j]),
                groups.groupIndexes.get(i), groups.groupIndexes.get(j));
            }
        }
        System.out.println(classifications.toString());
    }
    
    /**
     * Runs two independent passes over every ordered pair of map entries, translating each key
     * through shuffleArray to an object position for the distance. The first pass uses classify
     * and the second uses classifyAnd. With 3 entries, each pass makes 9 calls, self-pairs
     * included.
     */
    private void binaryClassification(HashMap<Integer, List<Integer>> groups, ObjectGroups nGroups){
        UnsupervisedBinaryClassification classifications = new UnsupervisedBinaryClassification(80, 290);
        for (Map.Entry<Integer, List<Integer>> pair1 : groups.entrySet()) {
            for (Map.Entry<Integer, List<Integer>> pair2 : groups.entrySet()) {
                classifications.classify(nGroups.objects.getDistance(nGroups.shuffleArray[pair1.getKey()],nGroups.shuffleArray[pair2.getKey()]), pair1.getValue(), pair2.getValue());
            }
        }
        System.out.println(classifications.toString());
        
        // A fresh classifier keeps the classifyAnd counts separate from the first pass before its
        // result is printed.
        classifications = new UnsupervisedBinaryClassification(80, 290); //and
        for (Map.Entry<Integer, List<Integer>> pair1 : groups.entrySet()) {
            for (Map.Entry<Integer, List<Integer>> pair2 : groups.entrySet()) {
                classifications.classifyAnd(nGroups.objects.getDistance(nGroups.shuffleArray[pair1.getKey()],nGroups.shuffleArray[pair2.getKey()]), pair1.getValue(), pair2.getValue());
            }
        }
        System.out.println(classifications.toString());
    }
    
    /**
     * Narrows each id with shortValue, which keeps only the low 16 bits, so 40000 becomes -25536.
     * A null element throws NullPointerException on unboxing.
     */
    private short[] convertToShortArray(List<Integer> clustIds){
        short[] res = new short[clustIds.size()];
        for (int i = 0; i < clustIds.size(); i++) {
            res[i] = clustIds.get(i).shortValue();
        }
        return res;
    }

    /**
     * Reads each argument as a file of SequenceMocapPoseCoordsL2DTW objects and returns one
     * PrecomputedDistances per file, in argument order.
     */
    private List<AbstractRepresentation.PrecomputedDistances> getPrecomputedDists(String[] args) throws IOException {
        List<AbstractRepresentation.PrecomputedDistances> dataList = new ArrayList<>();
        for (String arg : args) {
            System.out.println("Processing argument " + arg);
            /**
             * This is reading the MOCAP data
             */
            StreamGenericAbstractObjectIterator iterator = new StreamGenericAbstractObjectIterator(SequenceMocapPoseCoordsL2DTW.class, arg);

            // The list constructor drains the stream iterator, so the whole file is loaded before
            // the distance wrapper is built.
            AbstractObjectList<LocalAbstractObject> lst = new AbstractObjectList<>(iterator);
            dataList.add(new AbstractRepresentation.PrecomputedDistances(lst));
        }
        return dataList;
    }
    
    /**
     * Builds a basic HullRepresentation and then a HullOptimizedRepresentationV3 for every
     * dataset, printing each hull followed by the objects it leaves uncovered. The counter i only
     * numbers the headers and restarts at 0 for the second pass.
     */
    private void testOperators(String[] args) throws IOException, IllegalArgumentException {
        List<AbstractRepresentation.PrecomputedDistances> dataList = getPrecomputedDists(args);

        List<CoverRank> coverRanks = new ArrayList<>();

        int minHullPoints = 3;
        int kNearestHullPoints = 3;
        System.out.println("hull basic \n");
        int i = 0;
        for (AbstractRepresentation.PrecomputedDistances data : dataList) {
            System.out.println("hull" + i + ": \n");
            HullRepresentation hull = new HullRepresentation(data).build();
            System.out.println(hull);
            System.out.println("Not covered objects: ");
            hull.printNotCovered(System.out);
            i++;
        }

        System.out.println("Optimized  hull V3 \n");
        i = 0;
        for (AbstractRepresentation.PrecomputedDistances data : dataList) {
            System.out.println("hull" + i + ": \n");
            HullRepresentation hull = new HullOptimizedRepresentationV3(data).build();
            System.out.println(hull);
            System.out.println("Not covered objects: ");
            hull.printNotCovered(System.out);
            i++;
        }
    }
    
}
