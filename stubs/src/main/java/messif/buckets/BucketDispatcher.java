/*
 * Stand-in for the outside messif framework, which cannot be had here: the buckets of an index.
 */
package messif.buckets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import messif.buckets.impl.MemoryStorageBucket;

/**
 * Creates and keeps the buckets of an index, giving each an id.
 */
public class BucketDispatcher implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<Integer, LocalBucket> buckets = new TreeMap<>();
    private int nextId = 1;

    /**
     * @return a new empty bucket in memory
     */
    public synchronized LocalBucket createBucket() {
        LocalBucket bucket = new MemoryStorageBucket();
        bucket.setBucketID(nextId++);
        buckets.put(bucket.getBucketID(), bucket);
        return bucket;
    }

    /**
     * @param bucketId the id of the bucket to forget
     * @return the bucket, or null
     */
    public synchronized LocalBucket removeBucket(int bucketId) {
        return buckets.remove(bucketId);
    }

    /**
     * @return all buckets
     */
    public synchronized Collection<LocalBucket> getAllBuckets() {
        return new ArrayList<>(buckets.values());
    }

    /**
     * @return the number of buckets
     */
    public synchronized int getBucketCount() {
        return buckets.size();
    }

    /**
     * @return the number of objects in all buckets
     */
    public synchronized int getObjectCount() {
        int count = 0;
        for (LocalBucket bucket : buckets.values()) count += bucket.getObjectCount();
        return count;
    }
}
