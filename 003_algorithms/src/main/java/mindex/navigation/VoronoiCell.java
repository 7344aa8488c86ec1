package mindex.navigation;

import java.io.Serializable;

import messif.objects.util.AbstractObjectIterator;

/**
 * A cell of the Voronoi tree: the objects whose pivot permutation starts with the cell's prefix.
 * @param <T> the class of the objects
 */
public abstract class VoronoiCell<T> implements Serializable {
    /** class serial id for serialization */
    private static final long serialVersionUID = 1L;

    /** The parent cell, null for the root */
    protected VoronoiInternalCell<T> parent;
    /** The pivot prefix of the cell */
    protected final short[] ppp;
    /**
     * Volatile, so a radius set by one thread is seen by readers on other threads without taking
     * the cell's lock.
     */
    private volatile float coveringRadius;
    /**
     * Guarded by this cell's own monitor. The getter is synchronized, and addNodeUsefulness locks
     * each cell in turn.
     */
    private long nodeUsefulness;

    /**
     * @param parent the parent cell, null for the root
     * @param ppp the pivot prefix of the cell
     */
    protected VoronoiCell(VoronoiInternalCell<T> parent, short[] ppp) {
        this.parent = parent;
        this.ppp = ppp;
    }

    /**
     * @return the number of objects in the cell and its subtree
     */
    public abstract int getObjectCount();

    /**
     * @return all objects of the cell and its subtree
     */
    public abstract AbstractObjectIterator<T> getAllObjects();

    /**
     * @return the parent cell, null for the root
     */
    public VoronoiInternalCell<T> getParentNode() {
        return parent;
    }

    /**
     * @return the pivot prefix of the cell (not a copy)
     */
    public short[] getPppForReading() {
        return ppp;
    }

    /**
     * @return the covering radius
     */
    public float getCoveringRadius() {
        return coveringRadius;
    }

    /**
     * @param coveringRadius the covering radius
     */
    public void setCoveringRadius(float coveringRadius) {
        this.coveringRadius = coveringRadius;
    }

    /**
     * @return how many answer objects the cell gave
     */
    public synchronized long getNodeUsefulness() {
        return nodeUsefulness;
    }

    /**
     * Adds to the usefulness of this cell and of its ancestors.
     * @param answers the number of answer objects the cell gave
     */
    public void addNodeUsefulness(long answers) {
        // Walks up to the root, holding one cell's lock at a time and never two at once. An
        // ancestor therefore sums the answers of all its descendants; a leaf two levels below the
        // root adds to three cells.
        for (VoronoiCell<T> cell = this; cell != null; cell = cell.parent) {
            synchronized (cell) {
                cell.nodeUsefulness += answers;
            }
        }
    }
}
