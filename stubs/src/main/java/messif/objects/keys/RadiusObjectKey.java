/*
 * Stand-in for the outside messif framework, which cannot be had here: a key with a radius.
 */
package messif.objects.keys;

/**
 * A key that also holds a radius, e.g. of a ball centered at its object.
 */
public class RadiusObjectKey extends AbstractObjectKey {
    private static final long serialVersionUID = 1L;

    private final float radius;

    /**
     * @param locatorURI the identifier of the object
     * @param radius the radius
     */
    public RadiusObjectKey(String locatorURI, float radius) {
        super(locatorURI);
        this.radius = radius;
    }

    /**
     * Reads the key from its text: the locator, a space and the radius.
     * @param text the text written by {@link #getText()}
     */
    public RadiusObjectKey(String text) {
        this(text.substring(0, text.lastIndexOf(' ')), Float.parseFloat(text.substring(text.lastIndexOf(' ') + 1)));
    }

    /**
     * @return the radius
     */
    public float getRadius() {
        return radius;
    }

    @Override
    public String getText() {
        return getLocatorURI() + " " + radius;
    }
}
