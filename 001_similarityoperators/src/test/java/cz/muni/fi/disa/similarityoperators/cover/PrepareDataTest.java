/*
 * Runs PrepareData.main in --intersect mode, where each argument is a data file followed by a
 * colon and the coordinates of a ball center, and checks which objects it prints.
 */
package cz.muni.fi.disa.similarityoperators.cover;

import cz.muni.fi.disa.similarityoperators.TestData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import messif.objects.LocalAbstractObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class PrepareDataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void intersectPrintsObjectsInBothBalls() throws Exception {
        List<LocalAbstractObject> lineA = new ArrayList<>();
        List<LocalAbstractObject> lineB = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // lineA lies on x = 0..4 and lineB on x = 3..7; with centers at x = 2 and x = 5, the
            // farthest points are 2 away, so b1 at x = 4 is also 2 from (2,0) and falls inside
            // ball A.
            lineA.add(TestData.vector("a" + i, i, 0));
            lineB.add(TestData.vector("b" + i, 3 + i, 0));
        }
        String a = TestData.write(tmp.newFile("a.txt"), lineA).getPath();
        String b = TestData.write(tmp.newFile("b.txt"), lineB).getPath();
        String out = TestData.captureOut(() -> PrepareData.main(new String[] {"--intersect", a + ":2,0", b + ":5,0"}));
        Set<String> keys = new HashSet<>();
        // Only the #objectKey lines are kept, and the locator is the text after their last space.
        for (String line : out.split("\n")) {
            if (line.startsWith("#objectKey ")) keys.add(line.substring(line.lastIndexOf(' ') + 1));
        }
        // both balls have radius 2 and overlap on x in [3, 4]; the centers have no locator
        assertEquals(new HashSet<>(Arrays.asList("a3", "a4", "b0", "b1")), keys);
    }

    @Test
    public void tooFewArgumentsPrintHelp() throws Exception {
        // With only the mode flag, main is expected to print usage text rather than throw.
        assertTrue(TestData.captureOut(() -> PrepareData.main(new String[] {"--intersect"})).startsWith("Usage: "));
    }
}
