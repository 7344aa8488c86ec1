/*
 * Stand-in for the outside messif framework, which cannot be had here: a bucket of objects.
 */
package messif.buckets;

import java.io.Serializable;

import messif.objects.LocalAbstractObject;
import messif.objects.util.AbstractObjectIterator;

/**
 * A bucket of objects with an id.
 */
public abstract class Bucket implements Serializable {
    private static final long serialVersionUID = 1L;

    private int bucketID;

    /**
     * @return the id of the bucket
     */
    public int getBucketID() {
        return bucketID;
    }

    /**
     * @param bucketID the id of the bucket
     */
    public void setBucketID(int bucketID) {
        this.bucketID = bucketID;
    }

    /**
     * @return all objects of the bucket
     */
    public abstract AbstractObjectIterator<LocalAbstractObject> getAllObjects();
}
