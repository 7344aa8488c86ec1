package mindex.algorithms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import messif.objects.LocalAbstractObject;
import messif.objects.impl.ObjectFloatVectorNeuralNetworkL2;
import messif.objects.keys.AbstractObjectKey;
import messif.operations.data.BulkInsertOperation;

/**
 * Random 2-D vectors and an M-Index built over them from properties, as a host does it.
 */
public class MIndexTestData {

    /** n random 2-D vectors in four clusters, named prefix0, prefix1, ... */
    public static List<LocalAbstractObject> vectors(String prefix, int n, long seed) {
        // The same seed and n give the same coordinates whatever the prefix; only the names
        // differ.
        Random random = new Random(seed);
        // The centers lie several standard deviations (1.5) apart, so the data falls into four
        // clusters for the clustering measures.
        float[][] centers = {{0, 0}, {5, 5}, {0, 8}, {9, 1}};
        List<LocalAbstractObject> lst = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each object draws one center and then two gaussians. Changing this order changes all
            // data generated from a seed.
            float[] c = centers[random.nextInt(centers.length)];
            LocalAbstractObject o = new ObjectFloatVectorNeuralNetworkL2(new float[] {c[0] + (float) random.nextGaussian() * 1.5f, c[1] + (float) random.nextGaussian() * 1.5f});
            o.setObjectKey(new AbstractObjectKey(prefix + i));
            lst.add(o);
        }
        return lst;
    }

    /** Properties of an index with 8 random pivots written to the folder. */
    public static Properties properties(File folder, int maxLevel, int bucketCapacity) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The pivots come from seed 99 and are written in the text form the index reads back from
        // mi.pivotFile.
        for (LocalAbstractObject p : vectors("p", 8, 99)) p.write(out);
        File pivots = new File(folder, "pivots.txt");
        Files.write(pivots.toPath(), out.toByteArray());
        Properties props = new Properties();
        // The keys start with "mi.", which is the prefix passed to the constructor in build.
        props.setProperty("mi.pivotFile", pivots.getPath());
        props.setProperty("mi.maxLevel", String.valueOf(maxLevel));
        props.setProperty("mi.bucketCapacity", String.valueOf(bucketCapacity));
        return props;
    }

    /** An index built from properties as a host does it, with the objects inserted. */
    public static MIndexAlgorithm build(File folder, int maxLevel, int bucketCapacity, List<LocalAbstractObject> data) throws Exception {
        MIndexAlgorithm algorithm = new MIndexAlgorithm(properties(folder, maxLevel, bucketCapacity), "mi.");
        algorithm.executeOperation(new BulkInsertOperation(data));
        return algorithm;
    }

    /** Runs the code and returns what it printed on the standard output. */
    public static String captureOut(Runnable code) {
        PrintStream orig = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush pushes every println into buf before toString. System.out is global, so output
        // from any thread during the run is captured as well.
        System.setOut(new PrintStream(buf, true));
        try {
            code.run();
        } finally {
            // Restored in finally, so an AssertionError thrown by the code does not leave the
            // output redirected.
            System.setOut(orig);
        }
        return buf.toString();
    }
}
