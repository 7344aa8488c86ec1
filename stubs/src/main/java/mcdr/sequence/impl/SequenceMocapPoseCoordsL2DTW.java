/*
 * Stand-in for the outside mcdr motion framework, which cannot be had here: a motion sequence.
 */
package mcdr.sequence.impl;

import java.util.ArrayList;
import java.util.List;

import messif.objects.LocalAbstractObject;
import messif.objects.impl.ObjectFloatVectorNeuralNetworkL2;

/**
 * A motion sequence of poses, each pose a vector of coordinates with the L2 distance. The
 * distance of two sequences is dynamic time warping over the pose distances. Its text form is
 * the poses separated by {@code ;}, each pose's coordinates separated by {@code ,}.
 */
public class SequenceMocapPoseCoordsL2DTW extends LocalAbstractObject {
    private static final long serialVersionUID = 1L;

    private final List<LocalAbstractObject> poses = new ArrayList<>();

    /**
     * @param line the poses separated by semicolons
     */
    public SequenceMocapPoseCoordsL2DTW(String line) {
        for (String pose : line.split(";")) {
            if (!pose.trim().isEmpty()) poses.add(new ObjectFloatVectorNeuralNetworkL2(pose));
        }
    }

    /**
     * @return the poses of the sequence, a mutable list
     */
    public List<LocalAbstractObject> getObjects() {
        return poses;
    }

    @Override
    public float getDistance(LocalAbstractObject obj) {
        List<LocalAbstractObject> other = ((SequenceMocapPoseCoordsL2DTW) obj).poses;
        int n = poses.size();
        int m = other.size();
        float[][] dtw = new float[n + 1][m + 1];
        for (int i = 0; i <= n; i++) {
            for (int j = 0; j <= m; j++) {
                if (i == 0 || j == 0) {
                    dtw[i][j] = (i == 0 && j == 0) ? 0 : Float.POSITIVE_INFINITY;
                } else {
                    float best = Math.min(dtw[i - 1][j - 1], Math.min(dtw[i - 1][j], dtw[i][j - 1]));
                    dtw[i][j] = poses.get(i - 1).getDistance(other.get(j - 1)) + best;
                }
            }
        }
        return dtw[n][m];
    }

    @Override
    public boolean dataEquals(LocalAbstractObject obj) {
        if (!(obj instanceof SequenceMocapPoseCoordsL2DTW)) return false;
        List<LocalAbstractObject> other = ((SequenceMocapPoseCoordsL2DTW) obj).poses;
        if (other.size() != poses.size()) return false;
        for (int i = 0; i < poses.size(); i++) {
            if (!poses.get(i).dataEquals(other.get(i))) return false;
        }
        return true;
    }

    @Override
    public int dataHashCode() {
        int hash = 1;
        for (LocalAbstractObject pose : poses) hash = 31 * hash + pose.dataHashCode();
        return hash;
    }

    @Override
    protected String getDataText() {
        StringBuilder sb = new StringBuilder();
        for (LocalAbstractObject pose : poses) {
            if (sb.length() > 0) sb.append(';');
            sb.append(((ObjectFloatVectorNeuralNetworkL2) pose).getDataText());
        }
        return sb.toString();
    }
}
