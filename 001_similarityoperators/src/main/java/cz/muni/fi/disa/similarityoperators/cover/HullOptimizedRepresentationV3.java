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
public class HullOptimizedRepresentationV3 extends HullOptimizedRepresentationV2 {

    /**
     * Hashes of hulls seen since the last reset, used to detect the hull cycling back to an
     * earlier state.
     */
    List<Integer> currentHullSizeHashes = new ArrayList<>();

    public HullOptimizedRepresentationV3(List<LocalAbstractObject> data) {
        super(data);
    }

    public HullOptimizedRepresentationV3(PrecomputedDistances shared) {
        super(shared);
    }

    /**
     * Selects three initial hull objects from data.
     * 
     */
    @Override
    protected boolean initHullPoints() {
        if (shared.data.size() < 3) {
            hull.addAll(shared.data);
            return false;
        } else {
            hull.add(getFurthest());
            hull.add(nextFurthest());
            hull.add(nextFurthest());
            setCoveredByHull();
            currentHullSizeHashes.add(hashCode());
            return true;
        }
    }

    /**
     * Selects the best hull points out of shared data to be used as a hull for this representation.
     */
    @Override
    public void select() {
        if (!initHullPoints()) {
            return;
        }
        float prevCov = getCoverage();
        while (!isAllCovered()) {
            float cov = addNextHullObject();
            int hullObjectsCountBeforeOptimization = hull.size();
            System.out.print("# Selected next hull object: ");
            System.out.println(toString());
            if (cov < prevCov) {
                prevCov = optimize();
                // If optimize removed nothing, the hull did not shrink and no cycle is possible,
                // so the history restarts.
                if (hullObjectsCountBeforeOptimization == hull.size()) {
                    resetCurrentHullHashesList();
                    continue;
                }
                int currentHash = hashCode();
                // A repeated hash means add and remove are looping; adding another object without
                // optimizing breaks the loop.
                if (currentHullSizeHashes.contains(currentHash)) {
                    // we have seen this hull or one with the same hash before!
                    addNextHullObject();
                    System.out.print("# Selected next hull object: ");
                    System.out.println(toString());
                    resetCurrentHullHashesList();
                } else {
                    // remember current hashcode and see if it occurs again in any further iteration
                    currentHullSizeHashes.add(currentHash);
                }
            } else {
                prevCov = cov;
                resetCurrentHullHashesList();
            }
        }
    }

    protected void resetCurrentHullHashesList() {
        currentHullSizeHashes = new ArrayList<>();
        currentHullSizeHashes.add(hashCode());
    }

    @Override
    public int hashCode() {
        // Hash depends on the order of hull objects as well as their data hash, so the same set in
        // another order hashes differently.
        int hash = 3 + 4;
        int prime = 31;
        for (LocalAbstractObject o : hull) {
            hash = prime * hash + o.dataHashCode();
        }
        return hash;
    }

}
