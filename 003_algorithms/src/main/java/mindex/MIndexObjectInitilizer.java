package mindex;

import java.io.Serializable;
import java.util.List;

import messif.objects.LocalAbstractObject;

/**
 * Computes the pivot permutations of objects: the pivots ordered by their distance from the
 * object, ties going to the lower pivot index.
 */
public class MIndexObjectInitilizer implements Serializable {
    /** class serial id for serialization */
    private static final long serialVersionUID = 1L;

    /** The pivots */
    protected final List<LocalAbstractObject> pivots;
    /** The maximal distance of the space, for normalizing */
    protected final float maxDistance;

    /**
     * @param pivots the pivots
     * @param maxDistance the maximal distance of the space
     */
    public MIndexObjectInitilizer(List<LocalAbstractObject> pivots, float maxDistance) {
        this.pivots = pivots;
        this.maxDistance = maxDistance;
    }

    /**
     * @return the number of pivots
     */
    public int getNumberOfPivots() {
        return pivots.size();
    }

    /**
     * @param index the index of the pivot
     * @return the pivot
     */
    public LocalAbstractObject getPivot(int index) {
        return pivots.get(index);
    }

    /**
     * @param object the object
     * @return its distance to each pivot
     */
    public float[] computeDistances(LocalAbstractObject object) {
        float[] dists = new float[pivots.size()];
        for (int i = 0; i < dists.length; i++) {
            // Index i of the result is pivot i, the numbering the permutations use.
            dists[i] = object.getDistance(pivots.get(i));
        }
        return dists;
    }

    /**
     * Computes the pivot permutation of the object and chains it to the object.
     * @param object the object
     * @param prefix the pivots the permutation must start with, or null
     * @return the permutation
     */
    public MIndexPP initPP(LocalAbstractObject object, short[] prefix) {
        float[] dists = computeDistances(object);
        short[] ppp = new short[dists.length];
        int len = prefix == null ? 0 : prefix.length;
        // The prefix is taken as given, even when its pivots are not the closest; nextPivot then
        // skips them, so no pivot appears twice.
        if (len > 0) System.arraycopy(prefix, 0, ppp, 0, len);
        for (int pos = len; pos < ppp.length; pos++) {
            // The weighted subclass overrides nextPivot, so the weights apply here too.
            ppp[pos] = nextPivot(dists, ppp, pos, null);
        }
        MIndexPP pp = new MIndexKeyPPFull(dists, ppp, maxDistance);
        // Chained to the object so that readMIndexPP, and through it the leaf split, find it
        // later.
        object.chainFilter(pp);
        return pp;
    }

    /**
     * @param dists the distances of an object to the pivots
     * @param ppp the permutation, filled up to pos
     * @param pos the position to choose the pivot for
     * @param allowed the pivots that may be chosen, or null for all
     * @return the closest pivot not among the first pos ones of the permutation
     */
    protected short nextPivot(float[] dists, short[] ppp, int pos, boolean[] allowed) {
        short best = -1;
        for (short i = 0; i < dists.length; i++) {
            if (isIn(i, ppp, pos) || (allowed != null && !allowed[i])) continue;
            // The strict comparison keeps the lower index on ties: distances {2, 1, 1} give [1, 2,
            // 0]. When every pivot is excluded the result is -1.
            if (best == -1 || dists[i] < dists[best]) best = i;
        }
        return best;
    }

    /**
     * @param pivot a pivot
     * @param ppp a permutation
     * @param len the length of its prefix to search
     * @return whether the pivot is in the prefix
     */
    protected static boolean isIn(short pivot, short[] ppp, int len) {
        for (int i = 0; i < len; i++) {
            if (ppp[i] == pivot) return true;
        }
        return false;
    }
}
