/*
 * Stand-in for the outside messif framework, which cannot be had here: a bucket of objects.
 */
package messif.buckets;

import java.util.Iterator;

import messif.objects.LocalAbstractObject;

/**
 * A bucket of objects kept on this machine.
 */
public abstract class LocalBucket {

    /**
     * @param object the object to store
     * @throws BucketStorageException when it cannot be stored
     */
    public abstract void addObject(LocalAbstractObject object) throws BucketStorageException;

    /**
     * @return all objects of the bucket
     */
    public abstract Iterator<LocalAbstractObject> getAllObjects();

    /**
     * Thrown when a bucket cannot store its objects.
     */
    public static class BucketStorageException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * @param cause the cause
         */
        public BucketStorageException(Throwable cause) {
            super(cause);
        }
    }
}
