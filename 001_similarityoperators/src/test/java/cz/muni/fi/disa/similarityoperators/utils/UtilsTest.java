/*
 * Checks how UnsupervisedBinaryClassification counts pair decisions against thresholds, for single
 * and multiple cluster labels, and how ImageNet builds its id-to-URL map from a gzip text list.
 */
package cz.muni.fi.disa.similarityoperators.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void binaryClassificationCountsAgainstThresholds() {
        UnsupervisedBinaryClassification c = new UnsupervisedBinaryClassification(1, 3, 2, 4);
        c.classify(0.5f, 1, 1);   // similar, same cluster: tp in both
        c.classify(0.5f, 1, 2);   // similar, other cluster: fn in both
        c.classify(5f, 1, 2);     // dissimilar, other cluster: tn in both
        c.classify(5f, 1, 1);     // dissimilar, same cluster: fp in both
        c.classify(1.5f, 1, 1);   // grey in the first, tp in the second
        Iterator<UnsupervisedBinaryClassification.BinaryClassification> it = c.iterator();
        UnsupervisedBinaryClassification.BinaryClassification first = it.next();
        UnsupervisedBinaryClassification.BinaryClassification second = it.next();
        // Grey pairs are left out of the first result, whose 2 correct decisions (tp, tn) out of 4
        // give a Rand index of 0.5; the second result also counts the 1.5 pair as tp, giving 3 of
        // 5 = 0.6.
        assertEquals(2, first.getCorrectDecisions());
        assertEquals(2, first.getIncorrectDecisions());
        assertEquals(0.5, first.getRandIndex(), 1e-9);
        assertEquals(3, second.getCorrectDecisions());
        assertEquals(0.6, second.getRandIndex(), 1e-9);
    }

    @Test
    public void softClassificationMatchesOnFirstClusters() {
        UnsupervisedBinaryClassification or = new UnsupervisedBinaryClassification(1, 3);
        UnsupervisedBinaryClassification and = new UnsupervisedBinaryClassification(1, 3);
        // the first cluster of the left side is among the right ones, not the other way round
        or.classify(0.5f, Arrays.asList(1, 2), Arrays.asList(3, 1));
        // Distance 0.5 is below threshold 1, so both cases see a similar pair; classify matches
        // because the left side's first cluster 1 is in the right list, and classifyAnd does not
        // because the right side's first cluster 3 is missing from the left list.
        and.classifyAnd(0.5f, Arrays.asList(1, 2), Arrays.asList(3, 1));
        assertEquals(1, or.iterator().next().getCorrectDecisions());
        assertEquals(0, and.iterator().next().getCorrectDecisions());
    }

    @Test
    public void imageNetUrlForIdStripsExtensionAndDirectory() throws Exception {
        File list = tmp.newFile("urls.txt.gz");
        // Lines separate id and URL with a tab or a single space, and a URL may contain spaces;
        // one line has no URL, and an empty line comes before the last entry.
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(list)), "UTF-8")) {
            w.write("n01_1\thttp://img.example/1.jpg\nn01_2 http://img.example/2 b.jpg\nonlyid\n\nn01_3\thttp://img.example/3.jpg\n");
        }
        ImageNet.readIdToUrlMap(list.getPath());
        // urlForId drops the directory and extension from its argument; the test expects no entry
        // for the id without a URL, nor for the id after the empty line.
        assertEquals("http://img.example/1.jpg", ImageNet.urlForId("n01_1"));
        assertEquals("http://img.example/2 b.jpg", ImageNet.urlForId("dir/n01_2.jpg"));
        assertNull(ImageNet.urlForId("onlyid"));
        assertNull(ImageNet.urlForId("n01_3"));
    }

    @Test
    public void imageNetCachesNoListThatCouldNotBeRead() {
        File cache = new File("id-to-url.bin");
        // The cache file in the working directory must be absent at the start, and reading the
        // default list must not create it; the finally block removes any copy that appeared.
        assertFalse(cache.exists());
        try {
            ImageNet.readIdToUrlMap();
            assertFalse(cache.exists());
        } finally {
            cache.delete();
        }
    }
}
