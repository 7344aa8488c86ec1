/*
 * Stand-in for the outside messif framework, which cannot be had here: a metric object.
 */
package messif.objects;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import messif.objects.keys.AbstractObjectKey;

/**
 * An object of a metric space with an optional key. Equality is identity; {@link #dataEquals}
 * compares the data alone.
 */
public abstract class LocalAbstractObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private AbstractObjectKey objectKey;

    /** Supplemental data of any kind, kept with the object */
    public Object suppData;

    /** The distance filters chained to this object */
    private final List<PrecomputedDistancesFilter> filters = new ArrayList<>();

    /**
     * @return the locator of the object's key, or null without a key
     */
    public String getLocatorURI() {
        return objectKey == null ? null : objectKey.getLocatorURI();
    }

    /**
     * @param <T> the key class
     * @param keyClass the key class asked for
     * @return the key if it is of the given class, else null
     */
    public <T extends AbstractObjectKey> T getObjectKey(Class<T> keyClass) {
        return keyClass.isInstance(objectKey) ? keyClass.cast(objectKey) : null;
    }

    /**
     * @param objectKey the new key; the locator follows it
     */
    public void setObjectKey(AbstractObjectKey objectKey) {
        this.objectKey = objectKey;
    }

    /**
     * @param <T> the filter class
     * @param filterClass the class of the filter asked for
     * @return the first chained filter of the given class, or null
     */
    public synchronized <T extends PrecomputedDistancesFilter> T getDistanceFilter(Class<T> filterClass) {
        for (PrecomputedDistancesFilter filter : filters) {
            if (filterClass.isInstance(filter)) return filterClass.cast(filter);
        }
        return null;
    }

    /**
     * @param filter the filter to chain to this object
     */
    public synchronized void chainFilter(PrecomputedDistancesFilter filter) {
        filters.add(filter);
    }

    /**
     * @param filter the filter to remove from this object
     * @return true when the filter was chained
     */
    public synchronized boolean unchainFilter(PrecomputedDistancesFilter filter) {
        return filters.remove(filter);
    }

    /**
     * @param obj the other object
     * @return the metric distance to the other object
     */
    public abstract float getDistance(LocalAbstractObject obj);

    /**
     * @param obj the other object
     * @return true when the data of both objects are equal, keys ignored
     */
    public abstract boolean dataEquals(LocalAbstractObject obj);

    /**
     * @return the hash code of the data alone
     */
    public abstract int dataHashCode();

    /**
     * @return the data line of this object, read back by the class's constructor from one string
     */
    protected abstract String getDataText();

    /**
     * Writes the key line (if there is a key) and the data line. The stream is not closed.
     * @param out the stream to write to
     * @throws IOException on a write error
     */
    public void write(OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (objectKey != null) {
            sb.append("#objectKey ").append(objectKey.getClass().getName()).append(' ').append(objectKey.getText()).append('\n');
        }
        sb.append(getDataText()).append('\n');
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getLocatorURI() + ": " + getDataText();
    }
}
