package mindex;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import messif.objects.LocalAbstractObject;

/**
 * Computes pivot permutations over a weighted Voronoi partitioning: every node of the tree keeps a
 * weight for each pivot, and the pivot following the node's prefix is the one with the least
 * distance multiplied by its weight. Equal weighted distances are decided by the plain distances,
 * then by the lower pivot index.
 */
public class MIndexWeightedVoronoiInitializer extends MIndexObjectInitilizer {
    /** class serial id for serialization */
    private static final long serialVersionUID = 1L;

    /** The pivot weights of each node, by the node's prefix */
    private final Map<String, float[]> weights = new TreeMap<>();
    /**
     * Volatile so that a change made without the lock is seen by other threads.
     */
    private volatile boolean isWeightedVoronoi;
    private volatile boolean isUseExistingPP;

    /**
     * @param pivots the pivots
     * @param maxDistance the maximal distance of the space
     * @param isWeightedVoronoi whether the weights are used
     */
    public MIndexWeightedVoronoiInitializer(List<LocalAbstractObject> pivots, float maxDistance, boolean isWeightedVoronoi) {
        super(pivots, maxDistance);
        this.isWeightedVoronoi = isWeightedVoronoi;
    }

    /**
     * @return whether the weights are used
     */
    public boolean isWeightedVoronoi() {
        return isWeightedVoronoi;
    }

    /**
     * @param isWeightedVoronoi whether the weights are used
     */
    public void setIsWeightedVoronoi(boolean isWeightedVoronoi) {
        this.isWeightedVoronoi = isWeightedVoronoi;
    }

    /**
     * @return whether an object keeps the permutation already chained to it
     */
    public boolean isUseExistingPP() {
        return isUseExistingPP;
    }

    /**
     * @param isUseExistingPP whether an object keeps the permutation already chained to it
     */
    public void setIsUseExistingPP(boolean isUseExistingPP) {
        this.isUseExistingPP = isUseExistingPP;
    }

    /**
     * @param ppp the prefix of the node (empty for the root)
     * @param create whether to create the weights (all 1) when the node has none
     * @return the live weights of the node's children, one per pivot, or null
     */
    public synchronized float[] getPivotWeights(short[] ppp, boolean create) {
        // Keys are the prefix as text, "[]" for the root or "[3, 1]"; the TreeMap orders them as
        // text, so "[10]" prints before "[2]".
        String key = Arrays.toString(ppp);
        float[] w = weights.get(key);
        if (w == null && create) {
            w = new float[getNumberOfPivots()];
            Arrays.fill(w, 1f);
            // The stored array itself is returned, so callers adjust the weights in place.
            weights.put(key, w);
        }
        return w;
    }

    /**
     * @param prefix the text printed before each node's weights
     */
    public synchronized void printPivotWeights(String prefix) {
        for (Map.Entry<String, float[]> e : weights.entrySet()) {
            System.out.println(prefix + e.getKey() + "=>" + Arrays.toString(e.getValue()));
        }
    }

    @Override
    public MIndexPP initPP(LocalAbstractObject object, short[] prefix) {
        MIndexPP existing = MetricIndexes.readMIndexPP(object);
        // A kept permutation ignores the prefix argument.
        if (isUseExistingPP && existing != null) return existing;
        // The old permutation is unchained first, so the new one takes its place on the object.
        if (existing != null) object.unchainFilter(existing);
        return super.initPP(object, prefix);
    }

    /**
     * @param dists the distances of an object to the pivots
     * @param ppp the prefix of a node (empty for the root)
     * @return the distances by which the node assigns the object to its children: multiplied by the
     *          node's weights when the weights are used and the node has some, else dists itself
     */
    public float[] getAssignmentDistances(float[] dists, short[] ppp) {
        // Never creates weights: a node without any assigns by the plain distances.
        float[] w = isWeightedVoronoi ? getPivotWeights(ppp, false) : null;
        if (w == null) return dists;
        float[] weighted = new float[dists.length];
        for (int i = 0; i < dists.length; i++) weighted[i] = dists[i] * w[i];
        return weighted;
    }

    @Override
    protected short nextPivot(float[] dists, short[] ppp, int pos, boolean[] allowed) {
        // The weights are looked up by exactly the first pos pivots; pos 2 of [4, 1, 7] uses node
        // "[4, 1]".
        float[] weighted = getAssignmentDistances(dists, Arrays.copyOf(ppp, pos));
        // Getting the same array back means no weights apply.
        if (weighted == dists) return super.nextPivot(dists, ppp, pos, allowed);
        short best = -1;
        for (short i = 0; i < dists.length; i++) {
            if (isIn(i, ppp, pos) || (allowed != null && !allowed[i])) continue;
            // Ties go to the smaller plain distance, then to the lower index: dists {2, 4} with
            // weights {2, 1} weigh {4, 4}, and pivot 0 wins.
            if (best == -1 || weighted[i] < weighted[best] || (weighted[i] == weighted[best] && dists[i] < dists[best])) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Chooses again the pivot following the prefix in the object's permutation, among the allowed
     * pivots not in the prefix, under the weights of the prefix's node.
     * @param object the object
     * @param objPPP the object's permutation, changed in place
     * @param prefix the prefix of the node
     * @param allowed the pivots that may be chosen, or null for all
     */
    public void updateLastInPP(LocalAbstractObject object, short[] objPPP, short[] prefix, boolean[] allowed) {
        MIndexPP pp = MetricIndexes.readMIndexPP(object);
        float[] dists = new float[getNumberOfPivots()];
        for (int i = 0; i < dists.length; i++) {
            // Precomputed distances are reused when a permutation is chained; otherwise each pivot
            // distance is computed.
            dists[i] = pp != null ? pp.getPrecompDist(i) : object.getDistance(getPivot(i));
        }
        // Positions past the prefix are padded with 0 and never read; prefix must be shorter than
        // objPPP. The result is -1 when no pivot may be chosen.
        short[] ppp = Arrays.copyOf(prefix, objPPP.length);
        objPPP[prefix.length] = nextPivot(dists, ppp, prefix.length, allowed);
    }
}
