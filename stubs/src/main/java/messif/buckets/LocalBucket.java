/*
 * Stand-in for the outside messif framework, which cannot be had here: a bucket of objects.
 */
package messif.buckets;

import messif.objects.LocalAbstractObject;

/**
 * A bucket of objects kept on this machine.
 */
public abstract class LocalBucket extends Bucket {
    private static final long serialVersionUID = 1L;

    /**
     * @param object the object to store
     * @throws BucketStorageException when it cannot be stored
     */
    public abstract void addObject(LocalAbstractObject object) throws BucketStorageException;

    /**
     * @param object the object to remove (the same instance)
     * @return true when it was stored here
     * @throws BucketStorageException when the storage cannot be changed
     */
    public abstract boolean deleteObject(LocalAbstractObject object) throws BucketStorageException;

    /**
     * @return the number of objects stored
     */
    public abstract int getObjectCount();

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
