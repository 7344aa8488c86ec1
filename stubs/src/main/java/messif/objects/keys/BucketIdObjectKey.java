/*
 * Stand-in for the outside messif framework, which cannot be had here: a key with a bucket id.
 */
package messif.objects.keys;

/**
 * A key that also holds the id of the bucket the object is stored in.
 */
public class BucketIdObjectKey extends AbstractObjectKey {
    private static final long serialVersionUID = 1L;

    private final int bucketId;

    /**
     * @param locatorURI the identifier of the object
     * @param bucketId the bucket id
     */
    public BucketIdObjectKey(String locatorURI, int bucketId) {
        super(locatorURI);
        this.bucketId = bucketId;
    }

    /**
     * @return the bucket id
     */
    public int getBucketId() {
        return bucketId;
    }
}
