package mindex.navigation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import messif.algorithms.AlgorithmMethodException;
import messif.buckets.LocalBucket;
import messif.objects.LocalAbstractObject;
import messif.objects.util.AbstractObjectIterator;

import mindex.MetricIndex;

/**
 * A leaf cell of the M-Index, keeping its objects in a bucket.
 */
public class MIndexLeafCell extends VoronoiLeafCell<LocalAbstractObject> {
    /** class serial id for serialization */
    private static final long serialVersionUID = 1L;

    private final MetricIndex mIndex;
    private final LocalBucket storage;
    /**
     * Not serialized; created lazily by getLock.
     */
    private transient ReentrantReadWriteLock lock;

    /**
     * @param mIndex the index
     * @param parent the parent cell
     * @param ppp the pivot prefix of the cell
     */
    public MIndexLeafCell(MetricIndex mIndex, VoronoiInternalCell<LocalAbstractObject> parent, short[] ppp) {
        super(parent, ppp);
        this.mIndex = mIndex;
        // Every leaf gets its own new bucket; split removes the old one after copying.
        this.storage = mIndex.getBucketDispatcher().createBucket();
    }

    /**
     * @return the bucket keeping the objects
     */
    public LocalBucket getStorage() {
        return storage;
    }

    /**
     * Synchronized so that two threads cannot create two different locks, for instance after
     * deserialization.
     */
    private synchronized ReentrantReadWriteLock getLock() {
        if (lock == null) lock = new ReentrantReadWriteLock();
        return lock;
    }

    /**
     * Locks the cell for changes.
     */
    public void writeLock() {
        getLock().writeLock().lock();
    }

    /**
     * Unlocks the cell locked by {@link #writeLock()}.
     */
    public void writeUnLock() {
        // Must run on the thread holding the write lock, or ReentrantReadWriteLock throws
        // IllegalMonitorStateException.
        getLock().writeLock().unlock();
    }

    /**
     * @param object the object to store in the cell
     * @throws LocalBucket.BucketStorageException if the bucket cannot store it
     */
    public void addObject(LocalAbstractObject object) throws LocalBucket.BucketStorageException {
        storage.addObject(object);
    }

    @Override
    public int getObjectCount() {
        return storage.getObjectCount();
    }

    @Override
    public AbstractObjectIterator<LocalAbstractObject> getAllObjects() {
        return storage.getAllObjects();
    }

    @Override
    public int deleteObjects(Collection<? extends LocalAbstractObject> objects, int deleteLimit, boolean checkLocks) {
        // With checkLocks false the caller is expected to hold the lock.
        if (checkLocks) writeLock();
        try {
            int deleted = 0;
            for (LocalAbstractObject o : objects) {
                if (storage.deleteObject(o)) deleted++;
            }
            return deleted;
        } catch (LocalBucket.BucketStorageException e) {
            // Bucket failures surface unchecked, with the bucket's exception as the cause.
            throw new IllegalStateException(e);
        } finally {
            if (checkLocks) writeUnLock();
        }
    }

    /**
     * Replaces this leaf in its parent by an internal cell whose leaf children hold the objects by
     * the pivot following this cell's prefix in their permutations. A leaf on the maximal level, or
     * whose prefix holds every pivot, is not split.
     * @param cfg the configuration of the split
     * @return the new internal cell, or null when the leaf was not split
     * @throws AlgorithmMethodException if a bucket cannot store the objects
     */
    public VoronoiInternalCell<LocalAbstractObject> split(SplitConfiguration cfg) throws AlgorithmMethodException {
        // A leaf on the maximal level, or whose prefix holds every pivot, has no next pivot to
        // split on; it stays as it is, even over the capacity.
        if (ppp.length >= mIndex.getMaxLevel() || ppp.length >= mIndex.getNumberOfPivots()) return null;
        VoronoiInternalCell<LocalAbstractObject> internal = new VoronoiInternalCell<>(parent, ppp);
        // Reads cfg.storage, not this leaf's bucket; insert and the recursive split pass the
        // leaf's own.
        for (AbstractObjectIterator<LocalAbstractObject> it = cfg.storage.getAllObjects(); it.hasNext();) {
            LocalAbstractObject o = it.next();
            // Each object needs a chained permutation longer than this prefix; the check above
            // keeps the index within a full permutation.
            short pivot = mIndex.readPPP(o)[ppp.length];
            // Children are made only for pivots that occur; if all objects share the next pivot,
            // one child takes them all and the recursive split goes on.
            MIndexLeafCell child = (MIndexLeafCell) internal.getChildNode(pivot);
            if (child == null) {
                short[] childPPP = Arrays.copyOf(ppp, ppp.length + 1);
                childPPP[ppp.length] = pivot;
                child = new MIndexLeafCell(mIndex, internal, childPPP);
                internal.setChildNode(pivot, child);
            }
            try {
                child.addObject(o);
            } catch (LocalBucket.BucketStorageException e) {
                throw new AlgorithmMethodException(e);
            }
        }
        // The parent is switched only after every object is copied; the last pivot of the prefix
        // is this cell's key in the parent.
        parent.setChildNode(ppp[ppp.length - 1], internal);
        // Removing the old bucket leaves the object count unchanged by the split.
        mIndex.getBucketDispatcher().removeBucket(storage.getBucketID());
        mIndex.setDynamicTreeModified(true);
        if (cfg.recursive) {
            for (Iterator<Map.Entry<Short, VoronoiCell<LocalAbstractObject>>> it = internal.getChildNodes(); it.hasNext();) {
                MIndexLeafCell child = (MIndexLeafCell) it.next().getValue();
                if (child.getObjectCount() > mIndex.getBucketCapacity()) {
                    child.split(new SplitConfiguration(true, child.getObjectCount(), cfg.context, child.getStorage()));
                }
            }
        }
        return internal;
    }
}
