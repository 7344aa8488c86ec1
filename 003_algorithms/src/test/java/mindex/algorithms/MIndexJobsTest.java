/*
 * Tests M-Index jobs beyond plain insert and query: Voronoi weight balancing, clustering measures,
 * hard and soft quantization, covering radii with the statistics printout, distances from a query,
 * parallel kNN from a file, query-frequency counting and pivot filtering. Each test starts from a
 * fresh index of 200 random 2-D vectors, built in a temporary folder. Most jobs report only on
 * standard output, so the tests capture it and count or parse marker strings. Structural checks
 * read the Voronoi cell tree, the bucket dispatcher and the statistics directly.
 * assertAllObjectsOnce and the kNN check of MIndexAlgorithmTest confirm that a job lost or doubled
 * no object.
 */
package mindex.algorithms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import messif.buckets.LocalBucket;
import messif.objects.LocalAbstractObject;
import messif.objects.impl.ObjectFeatureQuantized;
import messif.objects.impl.ObjectFloatVectorNeuralNetworkL2;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.StreamGenericAbstractObjectIterator;
import messif.operations.AnswerType;
import messif.operations.data.BulkInsertOperation;
import messif.operations.query.GetAllObjectsQueryOperation;
import messif.operations.query.KNNQueryOperation;
import messif.operations.query.QuantizeOperation;
import messif.statistics.OperationStatistics;
import messif.statistics.StatisticRefCounter;

import mindex.processors.ApproxNavigationProcessor;
import mindex.processors.SoftQuantizeOperationNavigationProcessor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class MIndexJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private List<LocalAbstractObject> data;
    private MIndexAlgorithm algorithm;

    @Before
    public void setUp() throws Exception {
        // Seed 5 makes the data repeatable. The index gets the eight pivots that
        // MIndexTestData.properties writes into the temporary folder, maxLevel 2 and bucket
        // capacity 1000.
        data = MIndexTestData.vectors("o", 200, 5);
        algorithm = MIndexTestData.build(tmp.getRoot(), 2, 1000, data);
    }

    /**
     * Compares by instance through IdentityHashMap, so two data-equal vectors still count
     * separately. put returns non-null on a second sighting, which fails on a duplicate, and the
     * size check catches missing or extra objects.
     */
    private void assertAllObjectsOnce() throws Exception {
        GetAllObjectsQueryOperation op = algorithm.executeOperation(new GetAllObjectsQueryOperation());
        Map<LocalAbstractObject, Boolean> seen = new IdentityHashMap<>();
        for (Iterator<LocalAbstractObject> it = op.getAnswer(); it.hasNext();) assertNull(seen.put(it.next(), true));
        assertEquals(data.size(), seen.size());
    }

    @Test
    public void balancingKeepsEveryObjectOnce() throws Exception {
        for (MIndexAlgorithm.BalancingType type : MIndexAlgorithm.BalancingType.values()) {
            // Rebuilds the index for every type because balancing changes it; without this, each
            // type would start from the previous type's result.
            setUp();
            String out = MIndexTestData.captureOut(() -> {
                try {
                    algorithm.balanceVoronoiWeights(type, 15);
                } catch (Exception e) {
                    // The Runnable cannot throw checked exceptions, so the wrap carries the
                    // balancing type into the failure.
                    throw new AssertionError(type + ": " + e, e);
                }
            });
            // The captured log goes into the message, so a failure shows what balancing printed.
            assertFalse(type + "\n" + out, out.contains("BALANCING: ERROR: objects in bucket"));
            assertAllObjectsOnce();
            MIndexAlgorithmTest.assertKnnExact(algorithm, data, 5);
            // An empty pivot prefix addresses the root's weights. NONE must leave them null, while
            // every other type must both print them and keep them.
            float[] rootWeights = algorithm.getmIndex().getPivotWeights(new short[0], false);
            if (type == MIndexAlgorithm.BalancingType.NONE) {
                assertNull(rootWeights);
            } else {
                assertTrue(type + " printed the weights", out.contains("BALANCING: PIVOTS WEIGHTS: "));
                assertNotNull(type + " kept no weights", rootWeights);
            }
        }
    }

    @Test
    public void completeBalancingMovesObjectsOutOfTheFullestCell() throws Exception {
        // Taken before balancing, so the later assertion needs COMPLETE to shrink the largest root
        // cell strictly.
        int before = maxRootChildOccupation();
        MIndexTestData.captureOut(() -> {
            try {
                algorithm.balanceVoronoiWeights(MIndexAlgorithm.BalancingType.COMPLETE, 1000);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(maxRootChildOccupation() < before);
        // balancing switches the weights on only while it runs
        assertFalse(algorithm.changeWeightedVoronoiSetting(true));
        assertTrue(algorithm.changeWeightedVoronoiSetting(false));
    }

    @SuppressWarnings("unchecked")
    private int maxRootChildOccupation() {
        // Looks only at the root's direct child cells and returns 0 when the root has none.
        int max = 0;
        for (Iterator<Map.Entry<Short, mindex.navigation.VoronoiCell<LocalAbstractObject>>> it = algorithm.getmIndex().getVoronoiCellTree().getChildNodes(); it.hasNext();) {
            max = Math.max(max, it.next().getValue().getObjectCount());
        }
        return max;
    }

    @Test
    public void clusteringMeasuresNeedBucketIds() {
        // Called before any of the measures runs.
        algorithm.markObjectsWithBucketIds();
        String out = MIndexTestData.captureOut(() -> {
            algorithm.measureClusteringAll(1f, 4f);
            algorithm.measureClusteringSilhouetteFull();
            algorithm.measureClusteringUnsupervisedAdjustedRandIndex(1f, 4f, 2f, 6f);
        });
        // Counting with split works because text follows each marker, and split drops only
        // trailing empty pieces. The parentheses in the pattern are escaped because split takes a
        // regex.
        assertEquals(out, 2, out.split("Silhouette index of ").length - 1);
        assertEquals(out, 3, out.split("Rand index \\(similar ").length - 1);
        assertTrue(out, out.contains("Rand index (similar 2.0, dissimilar 6.0): "));
    }

    @Test
    public void quantizeAfterBalancingAnswersTheBucketAnInsertReaches() throws Exception {
        // Weights are switched on before balancing here, unlike in the previous test.
        algorithm.changeWeightedVoronoiSetting(true);
        MIndexTestData.captureOut(() -> {
            try {
                algorithm.balanceVoronoiWeights(MIndexAlgorithm.BalancingType.COMPLETE, 30);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        int softAdded = 0;
        // Uses the same seed 5 as the data with another prefix, so each copy has the coordinates
        // of one of the first 100 data objects yet is a new instance. The identity search below
        // tells it apart from that original.
        for (LocalAbstractObject copy : MIndexTestData.vectors("c", 100, 5)) {
            QuantizeOperation hard = algorithm.executeOperation(new QuantizeOperation(new LocalAbstractObject[] {copy}));
            assertEquals(1, hard.getAnswerCount());
            // The first key of the single hard answer is the bucket id that the later insert must
            // reach.
            int bucketId = ((ObjectFeatureQuantized) hard.getAnswer().next().getObject()).getKeys()[0];
            QuantizeOperation soft = new QuantizeOperation(new LocalAbstractObject[] {copy});
            soft.setParameter(SoftQuantizeOperationNavigationProcessor.PARAM_TYPE, SoftQuantizeOperationNavigationProcessor.PARAM_TYPE_SOFT);
            // In soft mode with distance 1.0, the first answer must match the hard bucket, and
            // every further answer must lie within 1.0 of the first answer's distance. softAdded
            // counts those further answers, and the final check needs at least one over all
            // copies.
            soft.setParameter(SoftQuantizeOperationNavigationProcessor.PARAM_DIST, 1.0);
            algorithm.executeOperation(soft);
            Iterator<RankedAbstractObject> it = soft.getAnswer();
            RankedAbstractObject first = it.next();
            assertEquals(bucketId, ((ObjectFeatureQuantized) first.getObject()).getKeys()[0]);
            while (it.hasNext()) {
                assertTrue(it.next().getDistance() <= first.getDistance() + 1.0);
                softAdded++;
            }
            // Each copy stays inserted, so later copies are quantized against an index that
            // already holds the earlier ones.
            algorithm.executeOperation(new BulkInsertOperation(Collections.singletonList(copy)));
            // Stays -1 only when no bucket holds this very instance, which then fails the
            // comparison.
            int copyBucket = -1;
            for (LocalBucket bucket : algorithm.getmIndex().getBucketDispatcher().getAllBuckets()) {
                for (Iterator<LocalAbstractObject> objs = bucket.getAllObjects(); objs.hasNext();) if (objs.next() == copy) copyBucket = bucket.getBucketID();
            }
            assertEquals(bucketId, copyBucket);
        }
        assertTrue(softAdded > 0);
    }

    @Test
    public void coveringRadiiAndStatistics() throws Exception {
        algorithm.computeCoveringRadii(50);
        algorithm.executeOperation(new KNNQueryOperation(data.get(0), 4, AnswerType.ORIGINAL_OBJECTS));
        String out = MIndexTestData.captureOut(() -> algorithm.printStatistics());
        assertTrue(out, out.contains("Usefulness of nodes per level"));
        // the four answer objects count once on each level of their leaves
        int level0 = 0;
        // Cuts the usefulness section off at the covering-radii heading, then takes the Level 0
        // part up to its first ']'. Summing every value after '=' must give 4, the k of the query.
        String usefulness = out.substring(out.indexOf("Usefulness"), out.indexOf("Covering radii of nodes"));
        String first = usefulness.substring(usefulness.indexOf("Level 0"), usefulness.indexOf("]", usefulness.indexOf("Level 0")));
        for (String n : first.split(", ")) if (n.contains("=")) level0 += Integer.parseInt(n.substring(n.indexOf('=') + 1));
        assertEquals(4, level0);
        assertFalse(out, out.contains("=0.000, ]"));
    }

    @Test
    public void distancesFromQueryToDatabase() {
        String out = MIndexTestData.captureOut(() -> algorithm.computeDistanceFromQueriesToDB(data.get(0)));
        // One distQO- line per data object, so 200.
        assertEquals(out, 200, out.split("distQO-").length - 1);
        assertTrue(out, out.contains("distQP-"));
    }

    @Test
    public void parallelKnnPrintsEveryAnswer() throws Exception {
        ByteArrayOutputStream queries = new ByteArrayOutputStream();
        // Writes six query vectors, seed 8, in the text form that the stream iterator reads back.
        for (LocalAbstractObject q : MIndexTestData.vectors("q", 6, 8)) q.write(queries);
        File file = tmp.newFile("queries.txt");
        Files.write(file.toPath(), queries.toByteArray());
        String out = MIndexTestData.captureOut(() -> {
            try {
                // The raw Class cast lets the concrete vector class pass where a class of
                // LocalAbstractObject is expected.
                algorithm.operationExecuteKNNParallel(new StreamGenericAbstractObjectIterator<LocalAbstractObject>((Class) ObjectFloatVectorNeuralNetworkL2.class, file.getPath()), 5, 3, 2);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Five answer headers are expected, although six queries were written.
        assertEquals(out, 5, out.split("kNN query \\[q").length - 1);
    }

    @Test
    public void queryFrequencyCountsVisitedLeaves() throws Exception {
        File file = tmp.newFile("freq.txt");
        // The file's single line seeds the counts; the total below expects its 5 plus one per leaf
        // bucket.
        Files.write(file.toPath(), "000 5\n".getBytes());
        algorithm.initQueryFrequency(file.getPath(), 3);
        algorithm.executeOperation(new KNNQueryOperation(data.get(0), 3, AnswerType.ORIGINAL_OBJECTS));
        StatisticRefCounter freq = StatisticRefCounter.getStatistics(ApproxNavigationProcessor.STAT_QUERY_FREQUENCY);
        int leaves = algorithm.getmIndex().getBucketDispatcher().getBucketCount();
        long total = 0;
        // Sums the keys for pivots 0 to 7, formatted to three digits, one key for each of the
        // eight pivots written.
        for (short p = 0; p < 8; p++) total += freq.get(String.format("%03d", p));
        assertEquals(5 + leaves, total);
        algorithm.initQueryFrequency(null, -1);
    }

    @Test
    public void pivotFilteringKeepsTheAnswer() throws Exception {
        algorithm.setUsePivotFiltering(true);
        MIndexAlgorithmTest.assertKnnExact(algorithm, data, 5);
        // A positive thread-local Accessed.Filtered count shows that filtering took part while the
        // kNN check still passed.
        assertTrue(OperationStatistics.getLocalThreadStatistics().get("Accessed.Filtered") > 0);
    }
}
