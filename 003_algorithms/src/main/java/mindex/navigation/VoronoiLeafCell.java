package mindex.navigation;

import java.util.Collection;

/**
 * A leaf cell of the Voronoi tree, holding objects.
 * @param <T> the class of the objects
 */
public abstract class VoronoiLeafCell<T> extends VoronoiCell<T> {
    /** class serial id for serialization */
    private static final long serialVersionUID = 1L;

    /**
     * @param parent the parent cell
     * @param ppp the pivot prefix of the cell
     */
    protected VoronoiLeafCell(VoronoiInternalCell<T> parent, short[] ppp) {
        // A leaf always gets its parent here, but an internal cell's setChildNode can later
        // re-parent it.
        super(parent, ppp);
    }

    /**
     * Deletes all the listed objects (the same instances) from the cell.
     * @param objects the objects to delete
     * @param deleteLimit the number of objects expected to be deleted (used only for reporting)
     * @param checkLocks whether to hold the cell's write lock while deleting
     * @return the number of deleted objects
     */
    public abstract int deleteObjects(Collection<? extends T> objects, int deleteLimit, boolean checkLocks);
}
