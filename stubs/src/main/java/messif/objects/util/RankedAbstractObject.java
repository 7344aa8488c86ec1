/*
 * Stand-in for the outside messif framework, which cannot be had here: an answer object.
 */
package messif.objects.util;

import java.io.Serializable;

import messif.objects.LocalAbstractObject;

/**
 * An object with its distance from a query.
 */
public class RankedAbstractObject implements Serializable, Comparable<RankedAbstractObject> {
    private static final long serialVersionUID = 1L;

    private final LocalAbstractObject object;
    private final float distance;

    /**
     * @param object the object
     * @param distance its distance from the query
     */
    public RankedAbstractObject(LocalAbstractObject object, float distance) {
        this.object = object;
        this.distance = distance;
    }

    /**
     * @return the object
     */
    public LocalAbstractObject getObject() {
        return object;
    }

    /**
     * @return its distance from the query
     */
    public float getDistance() {
        return distance;
    }

    @Override
    public int compareTo(RankedAbstractObject o) {
        return Float.compare(distance, o.distance);
    }

    @Override
    public String toString() {
        return distance + ": " + object.getLocatorURI();
    }
}
