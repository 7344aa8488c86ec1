package mindex.navigation;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import messif.objects.util.AbstractObjectIterator;

/**
 * An internal cell of the Voronoi tree, its children keyed by the pivot that follows its prefix.
 * @param <T> the class of the objects
 */
public class VoronoiInternalCell<T> extends VoronoiCell<T> {
    /** class serial id for serialization */
    private static final long serialVersionUID = 1L;

    /**
     * The TreeMap keeps children ordered by pivot, so snapshots list them in ascending pivot
     * order. Access is guarded by this cell's monitor.
     */
    private final TreeMap<Short, VoronoiCell<T>> children = new TreeMap<>();

    /**
     * @param parent the parent cell, null for the root
     * @param ppp the pivot prefix of the cell
     */
    public VoronoiInternalCell(VoronoiInternalCell<T> parent, short[] ppp) {
        super(parent, ppp);
    }

    /**
     * @return the children by pivot, a snapshot
     */
    public synchronized Iterator<Map.Entry<Short, VoronoiCell<T>>> getChildNodes() {
        List<Map.Entry<Short, VoronoiCell<T>>> lst = new ArrayList<>();
        for (Map.Entry<Short, VoronoiCell<T>> e : children.entrySet()) {
            // Entries are copied into immutable ones, so the snapshot cannot write into the live
            // map. Callers can iterate it after the lock is released.
            lst.add(new AbstractMap.SimpleImmutableEntry<>(e));
        }
        return lst.iterator();
    }

    /**
     * @param pivot the pivot following the prefix
     * @return the child, or null
     */
    public synchronized VoronoiCell<T> getChildNode(int pivot) {
        // The pivot is narrowed to match the short keys; an int outside the short range wraps to
        // another key.
        return children.get((short) pivot);
    }

    /**
     * @param pivot the pivot following the prefix
     * @param child the child to put there
     */
    public synchronized void setChildNode(short pivot, VoronoiCell<T> child) {
        children.put(pivot, child);
        // Re-parents the child to this cell. A child taken from another cell is not removed from
        // that cell's map.
        child.parent = this;
    }

    /**
     * Removes all children.
     */
    public synchronized void clearChildNodes() {
        children.clear();
    }

    /**
     * @param child a child
     * @return the child's pivot prefix
     */
    public short[] getChildPPP(VoronoiCell<T> child) {
        return child.getPppForReading();
    }

    @Override
    public int getObjectCount() {
        int count = 0;
        // Counts over a snapshot, so a child added or removed meanwhile may be missed. Recursion
        // ends at the leaves.
        for (Iterator<Map.Entry<Short, VoronoiCell<T>>> it = getChildNodes(); it.hasNext();) {
            count += it.next().getValue().getObjectCount();
        }
        return count;
    }

    @Override
    public AbstractObjectIterator<T> getAllObjects() {
        List<T> all = new ArrayList<>();
        for (Iterator<Map.Entry<Short, VoronoiCell<T>>> it = getChildNodes(); it.hasNext();) {
            it.next().getValue().getAllObjects().forEachRemaining(all::add);
        }
        return new AbstractObjectIterator<>(all.iterator());
    }
}
