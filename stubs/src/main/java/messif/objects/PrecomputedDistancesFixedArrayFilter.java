/*
 * Stand-in for the outside messif framework, which cannot be had here: an array of precomputed
 * distances.
 */
package messif.objects;

/**
 * The distances of an object to a fixed list of objects (e.g. pivots).
 */
public class PrecomputedDistancesFixedArrayFilter extends PrecomputedDistancesFilter {
    private static final long serialVersionUID = 1L;

    /** The distances, one per object of the list */
    protected final float[] precompDistances;

    /**
     * @param precompDistances the distances, one per object of the list
     */
    public PrecomputedDistancesFixedArrayFilter(float[] precompDistances) {
        this.precompDistances = precompDistances;
    }

    /**
     * @param position the position in the list
     * @return the distance to the object at that position
     */
    public float getPrecompDist(int position) {
        return precompDistances[position];
    }
}
