package cz.muni.fi.disa.similarityoperators;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import messif.objects.LocalAbstractObject;
import messif.objects.impl.ObjectFloatVectorNeuralNetworkL2;
import messif.objects.keys.AbstractObjectKey;

/**
 * Small data sets and helpers shared by the tests.
 */
public class TestData {

    /** Runs a program and returns what it printed on the standard output. */
    public interface Program {
        void run() throws Exception;
    }

    /**
     * A grid of n x n 2-D vectors starting at (x, y) with step 1, named prefix0, prefix1, ...
     */
    public static List<LocalAbstractObject> grid(String prefix, float x, float y, int n) {
        List<LocalAbstractObject> lst = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // Names count across the whole grid, so object k sits at (x + k / n, y + k % n);
                // with n = 5, "a7" lies at (1, 2).
                lst.add(vector(prefix + lst.size(), x + i, y + j));
            }
        }
        return lst;
    }

    /**
     * With a null locator the object gets no key and is written without a key line.
     */
    public static LocalAbstractObject vector(String locator, float... coords) {
        LocalAbstractObject o = new ObjectFloatVectorNeuralNetworkL2(coords);
        if (locator != null) o.setObjectKey(new AbstractObjectKey(locator));
        return o;
    }

    /**
     * Writes a file of motion sequences: five "walk_i" sequences of four 3-D poses near the origin
     * and five "jump_i" ones 1000 away on each axis.
     */
    public static File writeSequences(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < 2; g++) {
            for (int i = 0; i < 5; i++) {
                sb.append("#objectKey messif.objects.keys.AbstractObjectKey ").append(g == 0 ? "walk_" : "jump_").append(i).append('\n');
                for (int k = 0; k < 4; k++) {
                    // For example jump_2, pose k = 2 gives c = 1000 + 20 + 2 = 1022. Odd poses
                    // shift the second coordinate by 3 and odd sequences the third by 1. Poses are
                    // joined by ';' and coordinates by ','.
                    float c = 1000 * g + 10 * k + i;
                    sb.append(k > 0 ? ";" : "").append(c).append(',').append(c + (k % 2) * 3).append(',').append(c + (i % 2));
                }
                sb.append('\n');
            }
        }
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Writes the objects to a file in their text format. */
    public static File write(File file, List<LocalAbstractObject> objects) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (LocalAbstractObject o : objects) o.write(out);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * Replaces the process-wide System.out, so output of any thread during the run is captured.
     * The finally block restores it even when the program throws. The stream auto-flushes, so
     * nothing is held back when the buffer is read.
     */
    public static String captureOut(Program program) throws Exception {
        PrintStream orig = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            program.run();
        } finally {
            System.setOut(orig);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
