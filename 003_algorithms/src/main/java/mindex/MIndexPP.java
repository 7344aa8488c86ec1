package mindex;

import java.util.Arrays;

import messif.objects.PrecomputedDistancesFixedArrayFilter;

/**
 * The pivot permutation of an object, chained to it: the object-pivot distances and the pivots
 * ordered from the closest (under the pivot weights, when they are used).
 */
public class MIndexPP extends PrecomputedDistancesFixedArrayFilter {
    /** class serial id for serialization */
    private static final long serialVersionUID = 1L;

    /** The pivot permutation */
    protected final short[] ppp;

    /**
     * @param pivotDistances the distance to each pivot
     * @param ppp the pivot permutation
     */
    public MIndexPP(float[] pivotDistances, short[] ppp) {
        super(pivotDistances);
        // The array is kept as passed, not copied.
        this.ppp = ppp;
    }

    /**
     * @return the pivot permutation itself (not a copy)
     */
    public short[] getPPPForReading() {
        // Changing the returned array changes the permutation chained to the object, which insert
        // and split read.
        return ppp;
    }

    @Override
    public String toString() {
        // Prints only the permutation, not the distances.
        return Arrays.toString(ppp);
    }
}
