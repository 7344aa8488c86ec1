/*
 * Runs CoverAppMima.main on the ten test sequences and checks the files it writes into
 * softClustering_hull_tests, which resolves against the working directory, along with the pair
 * counts it prints. The test creates that directory itself, and tearDown removes the files first
 * because File.delete removes only an empty directory.
 */
package cz.muni.fi.disa.similarityoperators.cover;

import cz.muni.fi.disa.similarityoperators.TestData;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class CoverAppMimaTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final File outDir = new File("softClustering_hull_tests");

    @After
    public void tearDown() {
        File[] files = outDir.listFiles();
        if (files != null) for (File f : files) f.delete();
        outDir.delete();
    }

    @Test
    public void groupsSequencesAndPrintsClassification() throws Exception {
        String seqs = TestData.writeSequences(tmp.newFile("seq.txt")).getPath();
        // mkdir returns false if the directory already exists, so a leftover directory fails the
        // test here.
        assertTrue(outDir.mkdir());
        String out = TestData.captureOut(() -> CoverAppMima.main(new String[] {seqs}));
        // 4 thresholds x 2 passes x (summary + details + merged details)
        assertEquals(24, outDir.list().length);
        List<String> summary = Files.readAllLines(new File(outDir, "SGB-All-hulls-shuffle-0-170.0.txt").toPath());
        assertEquals("GROUPS count: 2", summary.get(0));
        List<String> details = Files.readAllLines(new File(outDir, "SGB-All-hull-shuffle-1-200.0-details.data").toPath());
        assertEquals(20, details.size());
        List<String> groupOf = new ArrayList<>();
        // Detail lines alternate between an object key and its group number; pairing each name's
        // first four letters, walk or jump, with its group gives exactly two strings only if each
        // kind stays inside a single group.
        for (int i = 0; i < details.size(); i += 2) {
            String name = details.get(i).substring(details.get(i).lastIndexOf(' ') + 1);
            groupOf.add(name.substring(0, 4) + details.get(i + 1));
        }
        assertEquals(2, groupOf.stream().distinct().count());
        // the walks are far from the jumps, so every pair is decided correctly
        assertTrue(out, out.contains("tp=50, fp=0, tn=50, fn=0"));
    }
}
