package mindex.navigation;

import messif.buckets.LocalBucket;

/**
 * How a leaf cell is split into children on the next pivot of its objects' permutations.
 */
public class SplitConfiguration {
    /** Whether the new children over the capacity are split as well */
    public final boolean recursive;
    /** The number of objects to redistribute */
    public final int objectCount;
    /** Additional data of the caller, passed on unchanged */
    public final Object context;
    /** The storage whose objects are redistributed */
    public final LocalBucket storage;

    /**
     * @param recursive whether the new children over the capacity are split as well
     * @param objectCount the number of objects to redistribute
     * @param context additional data of the caller, passed on unchanged
     * @param storage the storage whose objects are redistributed
     */
    public SplitConfiguration(boolean recursive, int objectCount, Object context, LocalBucket storage) {
        // The fields are final and set only here, so a configuration cannot change after it is
        // handed to a split. The storage reference is shared with the caller, not copied.
        this.recursive = recursive;
        this.objectCount = objectCount;
        this.context = context;
        this.storage = storage;
    }
}
