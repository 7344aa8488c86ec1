package cz.muni.fi.disa.similarityoperators.cover;

import java.util.List;

import messif.objects.LocalAbstractObject;

/**
 * K Nearest Hull Points Hull representation.
 * 
 * Variant of hull representation with more complicated hull coverage criteria.
 */
public class HullKNHPRepresentation extends HullMHPRepresentation {

    /**
     * Number of nearest hull points used by the extra coverage test in setCoveredByKNHullPoints.
     */
    private int kNearestHullPoints;

    public HullKNHPRepresentation(List<LocalAbstractObject> data, int minHullPoints, int kNearestHullPoints) {
        super(data, minHullPoints);
        this.kNearestHullPoints = kNearestHullPoints;
    }

    public HullKNHPRepresentation(PrecomputedDistances shared, int minHullPoints, int kNearestHullPoints) {
        super(shared, minHullPoints);
        this.kNearestHullPoints = kNearestHullPoints;
    }

    /**
     * Uses k nearest hull points criteria for setting coverage of all objects by all objects in current hull.
     */
    @Override
    protected void setCoveredByHull() {
        setCoveredByKNHullPoints(kNearestHullPoints);
    }

    /**
     * Sets the objects in the shared data that are covered by the hull, then additionally marks
     * the not yet covered objects that are covered by their k nearest hull points.
     */
    private void setCoveredByKNHullPoints(int knHullPoints) {
        // Hull indexes are computed once because the hull does not change during this pass.
        int[] hullIdxs = shared.getIndexes(hull);
        setCoveredByHullShared(hullIdxs);
        for (int i = 0; i < shared.getObjectCount(); i++) {
            // Objects already covered by the plain hull check keep that state; only the remaining
            // ones are tested against their knHullPoints nearest hull points, so this pass can
            // only add coverage.
            if (!isCovered(i) && isCoveredByHull(i, knHullPoints, hullIdxs)) {
                setCovered(i);
            }
        }
    }

    public int getkNearestHullPoints() {
        return kNearestHullPoints;
    }
}
