package cz.muni.fi.disa.similarityoperators.cover;

import java.util.ArrayList;
import java.util.List;

import messif.objects.LocalAbstractObject;

/**
 * HullOptimizedRepresentation AKA Optimized representation AKA Incremental-update representation.
 * 
 * Unlike naive representation, the optimized approach tries to change (improve the placement of) all
 * hull objects up to now, so that the new object we are adding in the next step is covering the most amount
 * of objects not included in the hull yet.
 */
public class HullOptimizedRepresentation extends HullRepresentation {

    public HullOptimizedRepresentation(List<LocalAbstractObject> data) {
        super(data);
    }

    public HullOptimizedRepresentation(PrecomputedDistances shared) {
        super(shared);
    }

    /**
     * Selects the best hull points out of shared data to be used as a hull for this representation.
     */
    @Override
    public void select() {
        if (!initHullPoints()) {
            return;
        }
        // Each round adds the next furthest object and then may drop one older object, so the hull
        // grows by at most one per round.
        while (!isAllCovered()) {
            List<LocalAbstractObject> notCovered = getNotCovered();
            hull.add(nextFurthest());
            setCoveredByHull();
            notCovered = getNotCovered();
            System.out.print("# Selected next hull object: ");
            System.out.println(toString());
            optimize();
        }
    }

    /**
     * Alters the hull to increase its coverage.
     * 
     * Tries removing each hull object except the newest one, one by one, and evaluates the coverage
     * without it. The hull object whose removal gives the best coverage (better than the current one)
     * is removed from the hull.
     */
    protected void optimize() {
        // The newest hull object is never tried for removal, so the hull cannot lose the object
        // just added.
        LocalAbstractObject hoNew = hull.get(hull.size() - 1);
        float coverageAll = getCoverage();
        float coverageBest = coverageAll;
        int indexBest = -1;
        List<LocalAbstractObject> notCovered = new ArrayList<>();
        // start with second object (that isn't the best) to test if we can rather take out the second than this new object
        for (int i = hull.size() - 2; i >= 0; i--) {
            LocalAbstractObject hoRemoved = hull.remove(i);
            setCoveredByHull();

            notCovered = getNotCovered();

            float cvg = getCoverage();
            // Strictly greater, so with equal coverage nothing is removed and the hull keeps its
            // size.
            if (cvg > coverageBest) {
                coverageBest = cvg;
                indexBest = i;
            }
            hull.add(i, hoRemoved);
        }
        if (indexBest >= 0) {
            LocalAbstractObject object = hull.remove(indexBest);
        }
        // Coverage flags are recomputed for the final hull, since the loop left them reflecting
        // the last trial removal.
        setCoveredByHull();
        notCovered = getNotCovered();
    }
}
