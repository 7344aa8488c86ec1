/*
 * Stand-in for the outside messif framework, which cannot be had here: a quantized feature.
 */
package messif.objects.impl;

import java.util.Arrays;

import messif.objects.LocalAbstractObject;

/**
 * A feature quantized to visual words (keys), e.g. the ids of the buckets it is assigned to. The
 * distance of two features is the number of keys in which they differ.
 */
public class ObjectFeatureQuantized extends LocalAbstractObject {
    private static final long serialVersionUID = 1L;

    private final int[] keys;

    /**
     * @param keys the keys
     */
    public ObjectFeatureQuantized(int... keys) {
        this.keys = keys;
    }

    /**
     * @return the keys
     */
    public int[] getKeys() {
        return keys;
    }

    @Override
    public float getDistance(LocalAbstractObject obj) {
        int[] other = ((ObjectFeatureQuantized) obj).keys;
        int diff = Math.abs(keys.length - other.length);
        for (int i = 0; i < Math.min(keys.length, other.length); i++) {
            if (keys[i] != other[i]) diff++;
        }
        return diff;
    }

    @Override
    public boolean dataEquals(LocalAbstractObject obj) {
        return obj instanceof ObjectFeatureQuantized && Arrays.equals(keys, ((ObjectFeatureQuantized) obj).keys);
    }

    @Override
    public int dataHashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    protected String getDataText() {
        return Arrays.toString(keys).replaceAll("[\\[\\] ]", "");
    }
}
