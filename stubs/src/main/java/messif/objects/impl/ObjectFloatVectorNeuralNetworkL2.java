/*
 * Stand-in for the outside messif framework, which cannot be had here: a float vector with the
 * L2 distance.
 */
package messif.objects.impl;

import java.util.Arrays;

import messif.objects.LocalAbstractObject;

/**
 * A float vector with the Euclidean (L2) distance. Its text form is the coordinates separated by
 * commas (spaces allowed).
 */
public class ObjectFloatVectorNeuralNetworkL2 extends LocalAbstractObject {
    private static final long serialVersionUID = 1L;

    /** The coordinates */
    protected final float[] data;

    /**
     * @param data the coordinates
     */
    public ObjectFloatVectorNeuralNetworkL2(float[] data) {
        this.data = data;
    }

    /**
     * @param line the coordinates separated by commas or spaces
     */
    public ObjectFloatVectorNeuralNetworkL2(String line) {
        String[] parts = line.trim().split("[,\\s]+");
        data = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            data[i] = Float.parseFloat(parts[i]);
        }
    }

    @Override
    public float getDistance(LocalAbstractObject obj) {
        float[] other = ((ObjectFloatVectorNeuralNetworkL2) obj).data;
        double sum = 0;
        for (int i = 0; i < data.length; i++) {
            double d = data[i] - other[i];
            sum += d * d;
        }
        return (float) Math.sqrt(sum);
    }

    @Override
    public boolean dataEquals(LocalAbstractObject obj) {
        return obj instanceof ObjectFloatVectorNeuralNetworkL2 && Arrays.equals(data, ((ObjectFloatVectorNeuralNetworkL2) obj).data);
    }

    @Override
    public int dataHashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String getDataText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(data[i]);
        }
        return sb.toString();
    }
}
