package cz.muni.fi.disa.similarityoperators.cover;

import java.util.List;

import messif.objects.LocalAbstractObject;

/**
 * HullMHPRepresentation AKA Minimal gurantee hull representation AKA (naive) hull representation based on hull query.
 * 
 * Minimal gurantee hull representation means that each object in this representation is guaranteed
 * to have the given minimal amount of other objects in this representation that are closer to the query than
 * query is to this representation. The algorithm basically finds hull, then hull of that hull, and so on
 * until all objects in data are covered.
 * 
 * One extra parameter (compared to naive approach) is minimal number of points that will be present
 * in hull (thus MHPR name).
 */
public class HullMHPRepresentation extends HullOptimizedRepresentationV2 {

    private int minHullPoints;
    
    public HullMHPRepresentation(List<LocalAbstractObject> shared, int minHullPoints) {
        super(shared);
        this.minHullPoints = minHullPoints;
    }

    public HullMHPRepresentation(PrecomputedDistances shared, int minHullPoints) {
        super(shared);
        this.minHullPoints = minHullPoints;
    }

    /**
     * Selects minimal number of hull points, minHullPoints, as specified in constructor (if there
     * are enough of them in the data).
     */
    @Override
    protected boolean initHullPoints() {
        // With fewer objects than minHullPoints, the whole data becomes the hull and false tells
        // select() to stop without iterating.
        if (shared.data.size() < minHullPoints) {
            hull.addAll(shared.data);
            return false;
        } else {
            hull.add(getFurthest());
            // Starts at 1 because the furthest object above is already the first of the
            // minHullPoints hull points.
            for (int i = 1; i < minHullPoints; i++) {
                LocalAbstractObject furthest = nextFurthest();
                hull.add(furthest);
            }
            // Every initial hull point starts with presence 1, so later additions and tie breaks
            // compare against these counts.
            hull.forEach(ho -> presenceInHull.put(ho, 1));
            // Coverage must be refreshed after the hull is filled, because select() immediately
            // checks isAllCovered().
            setCoveredByHull();
            return true;
        }
    }

    public int getMinHullPoints() {
        return minHullPoints;
    }
}
