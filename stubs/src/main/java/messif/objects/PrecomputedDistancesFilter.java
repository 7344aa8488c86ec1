/*
 * Stand-in for the outside messif framework, which cannot be had here: data chained to an object.
 */
package messif.objects;

import java.io.Serializable;

/**
 * Precomputed distances chained to an object (see {@link LocalAbstractObject#chainFilter}).
 */
public abstract class PrecomputedDistancesFilter implements Serializable {
    private static final long serialVersionUID = 1L;
}
