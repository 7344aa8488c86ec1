/*
 * Stand-in for the outside messif framework, which cannot be had here: the silhouette index of a
 * clustering.
 */
package messif.utility;

/**
 * The silhouette index: the mean over all objects of (b - a) / max(a, b), where a is the mean
 * distance to the other objects of the own cluster and b the least mean distance to the objects
 * of another cluster; an object alone in its cluster scores 0.
 */
public class SilhouetteIndex {

    /**
     * Computes and prints the silhouette index.
     * @param dm the distances of the objects
     * @param clusterIds the cluster of each object, from 0 to clusters - 1
     * @param clusters the number of clusters
     * @return the silhouette index
     */
    public static double compute(DistanceMatrix dm, short[] clusterIds, int clusters) {
        int n = dm.size();
        int[] sizes = new int[clusters];
        for (short c : clusterIds) sizes[c]++;
        double total = 0;
        for (int i = 0; i < n; i++) {
            double[] sums = new double[clusters];
            for (int j = 0; j < n; j++) {
                if (j != i) sums[clusterIds[j]] += dm.getDistance(i, j);
            }
            int own = clusterIds[i];
            if (sizes[own] < 2) continue;
            double a = sums[own] / (sizes[own] - 1);
            double b = Double.MAX_VALUE;
            for (int c = 0; c < clusters; c++) {
                if (c != own && sizes[c] > 0) b = Math.min(b, sums[c] / sizes[c]);
            }
            if (b != Double.MAX_VALUE && Math.max(a, b) > 0) total += (b - a) / Math.max(a, b);
        }
        double index = n == 0 ? 0 : total / n;
        System.out.println("Silhouette index of " + clusters + " clusters over " + n + " objects: " + index);
        return index;
    }
}
