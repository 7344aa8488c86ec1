package mindex;

/**
 * The full pivot permutation of an object with its normalized distance to the first pivot.
 */
public class MIndexKeyPPFull extends MIndexPP {
    /** class serial id for serialization */
    private static final long serialVersionUID = 1L;

    private final float normalizedDistance;

    /**
     * @param pivotDistances the distance to each pivot
     * @param ppp the pivot permutation
     * @param maxDistance the maximal distance of the space
     */
    public MIndexKeyPPFull(float[] pivotDistances, short[] ppp, float maxDistance) {
        super(pivotDistances, ppp);
        // Uses the pivot first in the permutation, which under weights need not be the closest;
        // distance 3 over maxDistance 12 gives 0.25.
        this.normalizedDistance = pivotDistances[ppp[0]] / maxDistance;
    }

    /**
     * @return the distance to the first pivot divided by the maximal distance
     */
    public float getNormalizedDistance() {
        return normalizedDistance;
    }
}
