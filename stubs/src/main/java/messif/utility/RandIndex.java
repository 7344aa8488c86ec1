/*
 * Stand-in for the outside messif framework, which cannot be had here: the unsupervised Rand
 * index of a clustering.
 */
package messif.utility;

import java.util.Random;

/**
 * The Rand index of a clustering judged without ground truth: each pair of objects closer than a
 * similar threshold should share a cluster, each pair farther than a dissimilar threshold should
 * not, and pairs in between count fractionally by where their distance lies (0 at the similar
 * threshold, 1 at the dissimilar one). The adjusted index compares it with a random clustering.
 */
public class RandIndex {
    private static final Random RANDOM = new Random();

    /**
     * @param n the number of objects
     * @param k the number of clusters
     * @return a random cluster id from 0 to k - 1 for each object
     */
    public static short[] randomClustering(int n, int k) {
        short[] ids = new short[n];
        for (int i = 0; i < n; i++) ids[i] = (short) RANDOM.nextInt(k);
        return ids;
    }

    /**
     * @param n the number of objects
     * @param k the number of clusters of each assignment
     * @return for each object, one random cluster id for each assignment
     */
    public static short[][] randomClusterings(int n, short[] k) {
        short[][] ids = new short[n][k.length];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < k.length; j++) ids[i][j] = (short) RANDOM.nextInt(k[j]);
        }
        return ids;
    }

    /**
     * Computes and prints the original and adjusted Rand index for each pair of thresholds.
     * @param dm the distances of the objects
     * @param clusterIds the cluster of each object
     * @param clusters the number of clusters
     * @param randomIds the cluster of each object in a random clustering
     * @param randomClusters the number of clusters of the random clustering
     * @param thresholds pairs of similar and dissimilar thresholds
     * @return the adjusted index of each pair of thresholds
     */
    public static double[] computeUnsupervisedAdjustedAndOriginalRandIndex(DistanceMatrix dm, short[] clusterIds, int clusters, short[] randomIds, int randomClusters, float... thresholds) {
        return computeOnSoftAssignement(dm, toSoft(clusterIds), toSoft(randomIds), thresholds);
    }

    /**
     * Computes and prints the original and adjusted Rand index for each pair of thresholds, a pair
     * of objects sharing a cluster when the first cluster of either is among the clusters of the
     * other.
     * @param dm the distances of the objects
     * @param clusterIds the clusters of each object, the first the closest
     * @param clusters the number of clusters
     * @param randomIds the clusters of each object in a random clustering
     * @param randomClusters the number of clusters of the random clustering
     * @param thresholds pairs of similar and dissimilar thresholds
     * @return the adjusted index of each pair of thresholds
     */
    public static double[] computeUnsupervisedAdjustedAndOriginalRandIndexOnSoftAssignement(DistanceMatrix dm, short[][] clusterIds, int clusters, short[][] randomIds, int randomClusters, float... thresholds) {
        return computeOnSoftAssignement(dm, clusterIds, randomIds, thresholds);
    }

    private static short[][] toSoft(short[] ids) {
        short[][] soft = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) soft[i] = new short[] {ids[i]};
        return soft;
    }

    private static boolean match(short[] c1, short[] c2) {
        for (short c : c2) if (c == c1[0]) return true;
        for (short c : c1) if (c == c2[0]) return true;
        return false;
    }

    /** Returns {correct, incorrect} decisions counting the grey zone fractionally. */
    private static double[] count(DistanceMatrix dm, short[][] ids, float similar, float dissimilar) {
        double correct = 0;
        double incorrect = 0;
        for (int i = 0; i < dm.size(); i++) {
            for (int j = i + 1; j < dm.size(); j++) {
                float d = dm.getDistance(i, j);
                double w = d <= similar ? 0 : d > dissimilar ? 1 : (d - similar) / (dissimilar - similar);
                double right = match(ids[i], ids[j]) ? 1 - w : w;
                correct += right;
                incorrect += 1 - right;
            }
        }
        return new double[] {correct, incorrect};
    }

    private static double[] computeOnSoftAssignement(DistanceMatrix dm, short[][] ids, short[][] randomIds, float... thresholds) {
        double[] adjusted = new double[thresholds.length / 2];
        for (int t = 0; t + 1 < thresholds.length; t += 2) {
            double[] c = count(dm, ids, thresholds[t], thresholds[t + 1]);
            double[] r = count(dm, randomIds, thresholds[t], thresholds[t + 1]);
            double total = c[0] + c[1];
            adjusted[t / 2] = (c[0] - r[0]) / (total - r[0]);
            System.out.println("Rand index (similar " + thresholds[t] + ", dissimilar " + thresholds[t + 1] + "): "
                    + (c[0] / total) + ", adjusted: " + adjusted[t / 2] + ", random clustering: " + (r[0] / total));
        }
        return adjusted;
    }
}
