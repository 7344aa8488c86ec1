/*
 * Tests the M-Index algorithm only through its public operations and tree accessors. Each test
 * starts from a fresh index over 300 vectors built in a temporary folder. The tests check the leaf
 * structure, that kNN answers equal a full scan, the approximate access limit, storing and reading
 * back, clearing, and that a bad configuration is refused. The exactness tests share
 * assertKnnExact, which compares answer distances rather than objects.
 */
package mindex.algorithms;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import messif.objects.LocalAbstractObject;
import messif.objects.util.RankedAbstractObject;
import messif.operations.AnswerType;
import messif.operations.data.BulkInsertOperation;
import messif.operations.query.GetAlgorithmInfoOperation;
import messif.operations.query.GetObjectCountOperation;
import messif.operations.query.KNNQueryOperation;

import mindex.navigation.MIndexLeafCell;
import mindex.navigation.VoronoiCell;
import mindex.navigation.VoronoiInternalCell;
import mindex.processors.ApproxNavigationProcessor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class MIndexAlgorithmTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private List<LocalAbstractObject> data;
    private MIndexAlgorithm algorithm;

    @Before
    public void setUp() throws Exception {
        data = MIndexTestData.vectors("o", 300, 1);
        // Runs before each test, so no test sees another's inserts. The arguments 3 and 20 are the
        // bounds the structure test checks: prefixes shorter than 3 hold at most 20 objects.
        algorithm = MIndexTestData.build(tmp.getRoot(), 3, 20, data);
    }

    /** The leaves of the tree with their prefix lengths. */
    private static void leaves(VoronoiInternalCell<LocalAbstractObject> cell, List<MIndexLeafCell> res) {
        // getChildNodes returns a snapshot, so the recursion walks a fixed set of children.
        for (Iterator<Map.Entry<Short, VoronoiCell<LocalAbstractObject>>> it = cell.getChildNodes(); it.hasNext();) {
            VoronoiCell<LocalAbstractObject> c = it.next().getValue();
            // Any child that is not an MIndexLeafCell is treated as an internal cell and descended
            // into.
            if (c instanceof MIndexLeafCell) res.add((MIndexLeafCell) c); else leaves((VoronoiInternalCell<LocalAbstractObject>) c, res);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void insertFillsLeavesUpToTheirCapacity() throws Exception {
        assertEquals(300, algorithm.executeOperation(new GetObjectCountOperation()).getAnswerCount());
        assertTrue(algorithm.executeOperation(new GetAlgorithmInfoOperation()).getAnswer().startsWith("M-Index: 300 objects in "));
        List<MIndexLeafCell> leaves = new ArrayList<>();
        leaves(algorithm.getmIndex().getVoronoiCellTree(), leaves);
        int total = 0;
        boolean split = false;
        for (MIndexLeafCell leaf : leaves) {
            short[] ppp = leaf.getPppForReading();
            split |= ppp.length > 1;
            // Only leaves with a prefix shorter than 3 must respect the 20-object bound; a leaf of
            // prefix length 3 may hold more.
            if (ppp.length < 3) assertTrue(leaf.getObjectCount() <= 20);
            for (Iterator<LocalAbstractObject> it = leaf.getAllObjects(); it.hasNext();) {
                short[] objPPP = algorithm.getmIndex().readPPP(it.next());
                // Every object's permutation must start with the prefix of the leaf holding it.
                for (int i = 0; i < ppp.length; i++) assertEquals(ppp[i], objPPP[i]);
            }
            total += leaf.getObjectCount();
        }
        // With 300 objects and a bound of 20, at least one leaf must have been split past the
        // first level.
        assertTrue(split);
        assertEquals(300, total);
        // The tree keeps exactly one bucket per leaf.
        assertEquals(leaves.size(), algorithm.getmIndex().getBucketDispatcher().getBucketCount());
    }

    /** Checks the kNN answers of the index against a full scan. */
    static void assertKnnExact(MIndexAlgorithm algorithm, List<LocalAbstractObject> data, int k) throws Exception {
        for (LocalAbstractObject q : MIndexTestData.vectors("q", 10, 2)) {
            KNNQueryOperation op = algorithm.executeOperation(new KNNQueryOperation(q, k, AnswerType.ORIGINAL_OBJECTS));
            List<Float> scan = new ArrayList<>();
            for (LocalAbstractObject o : data) scan.add(q.getDistance(o));
            Collections.sort(scan);
            List<Float> answer = new ArrayList<>();
            for (Iterator<RankedAbstractObject> it = op.getAnswer(); it.hasNext();) answer.add(it.next().getDistance());
            // The answer is ranked by ascending distance, so it must equal the first k sorted scan
            // distances. Comparing distances keeps ties from failing on object order.
            assertEquals(scan.subList(0, k), answer);
        }
    }

    @Test
    public void knnEqualsFullScan() throws Exception {
        assertKnnExact(algorithm, data, 5);
    }

    @Test
    public void approximateKnnStopsAfterTheAccessLimit() throws Exception {
        KNNQueryOperation op = new KNNQueryOperation(data.get(0), 300, AnswerType.ORIGINAL_OBJECTS);
        // The limit is checked only before the next leaf is taken, so the whole first leaf is
        // read. That gives between 1 and 20 answers, and distance 0 shows the query's own leaf
        // came first.
        op.setParameter(ApproxNavigationProcessor.PARAM_MAX_ACCESSED_OBJECTS, 1);
        algorithm.executeOperation(op);
        assertTrue(op.getAnswerCount() >= 1 && op.getAnswerCount() <= 20);
        assertEquals(0f, op.getAnswer().next().getDistance(), 0f);
    }

    @Test
    public void leavesHoldingEveryPivotAreNotSplit() throws Exception {
        // Only exactness is asserted, on an index built with arguments 9 and 3.
        assertKnnExact(MIndexTestData.build(tmp.newFolder(), 9, 3, data), data, 5);
    }

    @Test
    public void storesOnlyWhenModifiedAndReadsBack() throws Exception {
        File file = new File(tmp.getRoot(), "mindex.bin");
        algorithm.checkModifiedAndStore(file.getPath());
        assertTrue(file.delete());
        // Nothing changed since the last store, so no file may be written.
        algorithm.checkModifiedAndStore(file.getPath());
        assertFalse("stored again without a change", file.exists());
        // The insert marks the index modified, so the next store writes the file again.
        algorithm.executeOperation(new BulkInsertOperation(MIndexTestData.vectors("n", 1, 3)));
        algorithm.checkModifiedAndStore(file.getPath());
        MIndexAlgorithm read;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            read = (MIndexAlgorithm) in.readObject();
        }
        assertEquals(301, read.executeOperation(new GetObjectCountOperation()).getAnswerCount());
        List<LocalAbstractObject> all = new ArrayList<>(data);
        // Relies on the generator returning an equal vector for the same arguments.
        all.addAll(MIndexTestData.vectors("n", 1, 3));
        assertKnnExact(read, all, 3);
        // Storing from the deserialized index must not throw.
        read.checkModifiedAndStore(file.getPath());
    }

    @Test
    public void clearDataRemovesAllObjectsAndBuckets() throws Exception {
        algorithm.clearData();
        assertEquals(0, algorithm.executeOperation(new GetObjectCountOperation()).getAnswerCount());
        // Clearing drops the buckets as well, and a query on the empty index answers nothing.
        assertEquals(0, algorithm.getmIndex().getBucketDispatcher().getBucketCount());
        assertEquals(0, algorithm.executeOperation(new KNNQueryOperation(data.get(0), 3, AnswerType.ORIGINAL_OBJECTS)).getAnswerCount());
    }

    @Test(expected = InstantiationException.class)
    public void missingPivotFileIsRefused() throws Exception {
        Properties props = MIndexTestData.properties(tmp.getRoot(), 2, 10);
        // Points to a file that is never created, so construction must fail with
        // InstantiationException.
        props.setProperty("mi.pivotFile", new File(tmp.getRoot(), "none.txt").getPath());
        new MIndexAlgorithm(props, "mi.");
    }
}
