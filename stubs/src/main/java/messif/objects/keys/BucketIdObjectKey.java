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
     * Reads the key from its text: the locator, a space and the bucket id.
     * @param text the text written by {@link #getText()}
     */
    public BucketIdObjectKey(String text) {
        this(text.substring(0, text.lastIndexOf(' ')), Integer.parseInt(text.substring(text.lastIndexOf(' ') + 1)));
    }

    /**
     * @return the bucket id
     */
    public int getBucketId() {
        return bucketId;
    }

    @Override
    public String getText() {
        return getLocatorURI() + " " + bucketId;
    }
}
