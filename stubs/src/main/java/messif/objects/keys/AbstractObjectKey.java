/*
 * Stand-in for the outside messif framework, which cannot be had here: the key of an object.
 */
package messif.objects.keys;

import java.io.Serializable;

/**
 * The key of an object, holding its locator.
 */
public class AbstractObjectKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String locatorURI;

    /**
     * @param locatorURI the identifier of the object
     */
    public AbstractObjectKey(String locatorURI) {
        this.locatorURI = locatorURI;
    }

    /**
     * @return the identifier of the object
     */
    public String getLocatorURI() {
        return locatorURI;
    }

    /**
     * @return the text of this key as written after the key class in a {@code #objectKey} line;
     *          the class's constructor from one string reads it back
     */
    public String getText() {
        return locatorURI;
    }
}
