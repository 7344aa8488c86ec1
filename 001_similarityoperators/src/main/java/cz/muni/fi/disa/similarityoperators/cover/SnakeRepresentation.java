/*
 * Builds a cover where every ball has the same fixed radius maxRadius. select starts with a medoid
 * as the first center and marks its ball covered. It then repeatedly takes the uncovered object
 * with the smallest summed distance to the current centers. It moves that candidate to the medoid
 * of its ball and marks the new ball covered, until isAllCovered holds. The centers list is the
 * result that toString, getRepresentatives and getRepresentativesCount expose. The file-loading
 * constructor skips selection and reads the centers directly.
 */
package cz.muni.fi.disa.similarityoperators.cover;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import messif.objects.LocalAbstractObject;
import messif.objects.keys.RadiusObjectKey;
import messif.utility.FileUtils;

/**
 * Gets covering with given ball radius, adding in each iteration the medoid of the ball around
 * the uncovered object with the smallest sum of distances to the centers selected so far.
 */
public class SnakeRepresentation extends AbstractRepresentation<SnakeRepresentation> {
    private float maxRadius;
    private List<LocalAbstractObject> centers;

    public SnakeRepresentation(String locatorID,
            Class<LocalAbstractObject> objCls, String filename) throws IllegalArgumentException, IOException {
        super(locatorID, Collections.EMPTY_LIST);
        centers = FileUtils.readObjects(objCls, filename);
        // The radius is taken from the first loaded object's RadiusObjectKey and applied to all
        // centers, so an empty file makes get(0) throw.
        maxRadius = centers.get(0).getObjectKey(RadiusObjectKey.class).getRadius();
    }

    public SnakeRepresentation(List<LocalAbstractObject> data, float maxRadius) {
        super(data);
        this.maxRadius = maxRadius;
        centers = new ArrayList<LocalAbstractObject>();
    }

    public SnakeRepresentation(PrecomputedDistances shared, float maxRadius) {
        super(shared);
        this.maxRadius = maxRadius;
        centers = new ArrayList<LocalAbstractObject>();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append('[');
        sb.append("objects=").append(shared.getObjectCount()).append(", ");
        sb.append("max_radius=").append(maxRadius).append(", ");
        sb.append("centers=").append(centers.size()).append(", ");
        boolean sep = false;
        for (LocalAbstractObject c : centers) {
            if (sep) {
                sb.append("; ");
            }
            sb.append("center=").append(c);
            sb.append(", radius=").append(maxRadius);
            sep = true;
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public String toShortString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append('[');
        sb.append("objects=").append(shared.getObjectCount()).append(", ");
        sb.append("max_radius=").append(maxRadius).append(", ");
        sb.append("centers=").append(centers.size()).append("]");
        return sb.toString();
    }

    @Override
    public Iterator<LocalAbstractObject> getRepresentatives() {
        return centers.iterator();
    }

    @Override
    public int getRepresentativesCount() {
        return centers.size();
    }

    @Override
    protected void select() {
        LocalAbstractObject cur = getMedoid();
        centers.add(cur);
        setCoveredByBall(cur, maxRadius);
        while (! isAllCovered()) {
            LocalAbstractObject next = closestCandidate();
            List<LocalAbstractObject> nextBall = getBallObjects(next, maxRadius, true);
            LocalAbstractObject med = getMedoid(nextBall);
            // When getMedoid yields null, the candidate found by closestCandidate is kept as the
            // center itself.
            if (med != null) {
                next = med;
            }
            centers.add(next);
            setCoveredByBall(next, maxRadius);
        }
    }

    /**
     * Returns null when no uncovered object remains. Ties keep the lowest index because the
     * comparison is strict. Example: an object at distances 2 and 3 from two centers (sum 5) beats
     * one at distances 1 and 6 (sum 7).
     */
    private LocalAbstractObject closestCandidate() {
        float min = Float.MAX_VALUE;
        LocalAbstractObject cand = null;
        // The center indexes are resolved once per call and reused for every object's distance
        // sum.
        int[] centerIdxs = shared.getIndexes(centers);
        for (int i = 0; i < shared.getObjectCount(); ++i) {
            if (! isCovered(i)) {
                float sum = shared.sumArray(i, centerIdxs);
                if (sum < min) {
                    min = sum;
                    cand = shared.getObject(i);
                }
            }
        }
        return cand;
    }

}
