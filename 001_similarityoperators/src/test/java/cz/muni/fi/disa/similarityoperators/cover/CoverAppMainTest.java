/*
 * Drives the CoverAppMain command line through TestData.captureOut and checks its printed summary,
 * its raw output read back as objects, and the per-sequence hull files written in drill mode. Each
 * test gets fresh input files in a temporary folder from setUp, so no test depends on another. Two
 * tests call the classes behind the command line directly: an incremental hull build and the
 * minimum-distance helpers of PrecomputedDistances.
 */
package cz.muni.fi.disa.similarityoperators.cover;

import cz.muni.fi.disa.similarityoperators.TestData;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import messif.objects.LocalAbstractObject;
import messif.objects.impl.ObjectFloatVectorNeuralNetworkL2;
import messif.utility.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class CoverAppMainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Paths of the two inputs: a.txt holds 25 vectors a0 to a24 on the square [0,4]x[0,4], and
     * b.txt holds 16 vectors b0 to b15 on [10,13]x[0,3].
     */
    private String fileA;
    private String fileB;

    @Before
    public void setUp() throws Exception {
        fileA = TestData.write(tmp.newFile("a.txt"), TestData.grid("a", 0, 0, 5)).getPath();
        fileB = TestData.write(tmp.newFile("b.txt"), TestData.grid("b", 10, 0, 4)).getPath();
    }

    private String run(String... args) throws Exception {
        return TestData.captureOut(() -> CoverAppMain.main(args));
    }

    @Test
    public void defaultHullCoversAllObjects() throws Exception {
        // With only a file argument, the test expects an optimized hull over all 25 grid objects
        // that covers every one of them.
        String out = run(fileA);
        assertTrue(out, out.startsWith("HullOptimizedRepresentation[objects=25, "));
        assertTrue(out, out.contains("coverage=1.0"));
    }

    @Test
    public void otherRepresentationAndObjectLimit() throws Exception {
        String out = run("-objs:7", "-repr:" + BallRepresentation.class.getName(), fileA);
        assertTrue(out, out.startsWith("BallRepresentation[objects=7, "));
    }

    @Test
    public void filesJoinedWithColonAreReadTogether() throws Exception {
        // Paths joined by a colon form one data set of 25 + 16 = 41 objects.
        assertTrue(run(fileA + ":" + fileB).contains("[objects=41, "));
    }

    @Test
    public void rawOutputReadsBack() throws Exception {
        File hull = tmp.newFile("hull.txt");
        Files.write(hull.toPath(), run("-raw", fileA).getBytes("UTF-8"));
        List<ObjectFloatVectorNeuralNetworkL2> read = FileUtils.readObjects(ObjectFloatVectorNeuralNetworkL2.class, hull.getPath());
        assertFalse(read.isEmpty());
        List<ObjectFloatVectorNeuralNetworkL2> data = FileUtils.readObjects(ObjectFloatVectorNeuralNetworkL2.class, fileA);
        // Every object read back must match an input object in both locator and data, so the raw
        // output has to consist of original input points.
        for (LocalAbstractObject o : read) {
            assertTrue(o.getLocatorURI().startsWith("a"));
            assertTrue(data.stream().anyMatch(d -> d.getLocatorURI().equals(o.getLocatorURI()) && d.dataEquals(o)));
        }
    }

    @Test
    public void drillWritesOneHullPerSequence() throws Exception {
        String seqs = TestData.writeSequences(tmp.newFile("seq.txt")).getPath();
        File outDir = tmp.newFolder("out");
        // writeSequences gives ten sequences, walk_0 to walk_4 and jump_0 to jump_4, of four poses
        // each; -drill builds one representation per sequence, and -out: names the directory for
        // them.
        String out = run("-cls:mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW", "-drill",
                "-repr:" + HullOptimizedRepresentation.class.getName(), "-out:" + outDir.getPath(), seqs);
        // There is one file per sequence, named action_<locator>.hull; the jump_4 hull holds its 4
        // poses, and its text must contain jump_4_.
        assertEquals(10, outDir.list().length);
        assertTrue(out, out.contains("\nRepresentation walk_0 coverage: 100.0 % Cnt: "));
        String hull = new String(Files.readAllBytes(new File(outDir, "action_jump_4.hull").toPath()), "UTF-8");
        assertTrue(hull, hull.startsWith("HullOptimizedRepresentation[objects=4, "));
        assertTrue(hull, hull.contains("jump_4_"));
    }

    @Test
    public void drillWithoutRepresentationBuildsTheOptimizedHull() throws Exception {
        String seqs = TestData.writeSequences(tmp.newFile("seq.txt")).getPath();
        File outDir = tmp.newFolder("out");
        run("-cls:mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW", "-drill", "-out:" + outDir.getPath(), seqs);
        String hull = new String(Files.readAllBytes(new File(outDir, "action_walk_0.hull").toPath()), "UTF-8");
        assertTrue(hull, hull.startsWith("HullOptimizedRepresentation[objects=4, "));
    }

    @Test
    public void incrementalHullMergesTheLeftoverHullOfAnOddGeneration() throws Exception {
        // 16 objects give five hulls of three points, so one hull is left over in the first merge
        HullIncrementalRepresentation hull = new HullIncrementalRepresentation(TestData.grid("a", 0, 0, 4));
        // build runs inside captureOut so whatever it prints stays out of the test log; a coverage
        // of 1 means all 16 points are covered.
        TestData.captureOut(hull::build);
        assertEquals(1f, hull.getCoverage(), 0);
    }

    @Test
    public void minDistancePairsComeFromTheSelectedObjects() {
        // Points lie on the x axis at 0, 1, 10 and 13; the closest pair overall is (0,1) at
        // distance 1, but minDist restricted to indices 2 and 3 must return (2,3) at distance 3.
        AbstractRepresentation.PrecomputedDistances shared = new AbstractRepresentation.PrecomputedDistances(Arrays.asList(
                TestData.vector("p0", 0, 0), TestData.vector("p1", 1, 0), TestData.vector("p2", 10, 0), TestData.vector("p3", 13, 0)));
        AbstractRepresentation.MinDistObjectPair pair = shared.minDist(new int[] {2, 3});
        assertEquals(3f, pair.distance, 1e-6);
        assertEquals(2, pair.firstIdx);
        assertEquals(3, pair.secondIdx);

        // set(1, 4) sets bits 1, 2 and 3, since the end is exclusive; among those objects the
        // closest pair is (2,3) at distance 3, against 9 for (1,2) and 12 for (1,3), and the test
        // expects it as the iterator's only element.
        BitSet left = new BitSet();
        left.set(1, 4);
        MinDistObjectPairIterator it = new MinDistObjectPairIterator(shared.getDistances(), left);
        assertTrue(it.hasNext());
        assertEquals(2, it.next().firstIdx);
        assertFalse(it.hasNext());
    }

    @Test
    public void missingFileIsLoggedNotThrown() throws Exception {
        // A missing input file must leave standard output empty and let main return normally.
        assertEquals("", run(new File(tmp.getRoot(), "none.txt").getPath()));
    }
}
