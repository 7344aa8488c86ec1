/*
 * Stand-in for the outside messif framework, which cannot be had here: a matrix of distances.
 */
package messif.utility;

import java.util.List;

import messif.objects.LocalAbstractObject;

/**
 * The distances between all pairs of a list of objects.
 */
public class DistanceMatrix {
    private final float[][] distances;

    /**
     * Computes the distances.
     * @param objects the objects
     */
    public DistanceMatrix(List<LocalAbstractObject> objects) {
        int n = objects.size();
        distances = new float[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                distances[i][j] = distances[j][i] = objects.get(i).getDistance(objects.get(j));
            }
        }
    }

    /**
     * @return the number of objects
     */
    public int size() {
        return distances.length;
    }

    /**
     * @param i the position of the first object
     * @param j the position of the second object
     * @return their distance
     */
    public float getDistance(int i, int j) {
        return distances[i][j];
    }

    /**
     * Reads all distances once and prints how long it took and their mean.
     */
    public void performanceTest() {
        long start = System.nanoTime();
        double sum = 0;
        for (float[] row : distances) {
            for (float d : row) sum += d;
        }
        long n = (long) size() * size();
        System.out.println("DistanceMatrix: " + n + " distances read in " + (System.nanoTime() - start) / 1000000 + " ms, mean " + (n == 0 ? 0 : sum / n));
    }
}
