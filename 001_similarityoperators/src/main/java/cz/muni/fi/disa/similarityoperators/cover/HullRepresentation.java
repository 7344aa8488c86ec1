package cz.muni.fi.disa.similarityoperators.cover;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import messif.objects.LocalAbstractObject;
import messif.utility.FileUtils;

/**
 * HullRepresentation "AKA" naive representation.
 * 
 * Hull objects are added one by one, always the next furthest object from the current hull,
 * until all objects in the data are covered.
 * For more guaranteed representation, see {@link HullOptimizedRepresentation} or {@link HullKNHPRepresentation}.
 */
public class HullRepresentation extends AbstractHullRepresentation<HullRepresentation> {

    /**
     * Creates the hull representation from objects read from a file; all of them are used as the hull.
     */
    public HullRepresentation(String locatorID, Class<LocalAbstractObject> objCls, String filename) throws IllegalArgumentException, IOException {
        super(locatorID, FileUtils.readObjects(objCls, filename));
        // Every object read from the file becomes a hull object; no selection takes place.
        this.hull.addAll(getObjects());
    }

    public HullRepresentation(List<LocalAbstractObject> data) {
        super(data);
    }

    public HullRepresentation(PrecomputedDistances shared) {
        super(shared);
    }

    public void setHullObjects(List<LocalAbstractObject> hullObjects) {
        hull.addAll(hullObjects);
    }

    /**
     * Initializes the hull with initial points.
     */
    protected boolean initHullPoints() {
        // Unlike the subclasses, exactly three objects also end selection here with all data as
        // hull.
        if (shared.data.size() <= 3) {
            hull.addAll(shared.data);
            return false;
        } else {
            hull.add(getFurthest());
            hull.add(nextFurthest());
            hull.add(nextFurthest());
            setCoveredByHull();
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
        while (!isAllCovered()) {
            hull.add(nextFurthest());
            setCoveredByHull();
            System.out.print("# Selected next hull object: ");
            System.out.println(toString());
        }
    }

    /**
     * Finds the most distant object to all the objects in the hull.
     * 
     * For each not covered object outside the hull, the sum of its distances to all the hull objects is computed.
     * Objects closer than distThreshold (initially half of the minimal distance in the hull) to any hull object
     * are skipped. The object with the biggest sum is then used as a new hull member.
     * If there are no such objects, distThreshold is halved.
     * 
     * Before the distances are summed, a filter is used to find out if some objects must be omitted
     * from the calculations.
     */
    protected LocalAbstractObject nextFurthest() {
        // Candidates closer than this threshold to any hull object are rejected; it halves each
        // round until some candidate passes or it reaches zero.
        float distThreshold = getMinDist(hull) / 2;
        float maxSum = 0;
        int maxIdx = -1;
        List<Integer> filtered = new ArrayList();
        boolean skipFilter = false;
        do {
            int[] hullIndexes = shared.getIndexes(hull);
            for (int i = 0; i < shared.getObjectCount(); i++) {
                if (!isCovered(i) && !inHull(i, hullIndexes)) {
                    LocalAbstractObject o = shared.getObject(i);
                    if (skipFilter || !filter(i, o)) {
                        float[] dists = shared.getDistances(i);
                        float sum = 0;
                        for (int hullIndex : hullIndexes) {
                            float d = dists[hullIndex];
                            // When the threshold has shrunk to where halving gives zero, a
                            // duplicate of a hull object still counts a small positive amount
                            // instead of being rejected.
                            if (d == 0 && distThreshold / 2 == 0) {
                                sum += distThreshold;
                            } else if (d < distThreshold) {
                                // A single too close hull object discards the candidate entirely
                                // by zeroing its sum.
                                sum = 0;
                                break;
                            } else {
                                sum += d;
                            }
                        }
                        if (sum > maxSum) {
                            maxSum = sum;
                            maxIdx = i;
                        }
                    } else {
                        filtered.add(i);
                    }
                }
            }
            // If every candidate was filtered out, later rounds ignore the filter so some object
            // can still be chosen.
            if (maxSum == 0 && !filtered.isEmpty()) {
                skipFilter = true;
                filtered.clear();
            }
            distThreshold /= 2;
        } while (maxIdx == -1 && distThreshold > 0);
        // Only checked with assertions enabled; otherwise a -1 index goes to getObject.
        assert (maxIdx != -1);
        return shared.getObject(maxIdx);
    }

    /**
     * A filter method that is called in nextFurthest() hull method.
     * 
     * In this implementation it filters nothing. If you want some objects to be filtered out
     * based on some already selected strategy, override this method.
     * @return true if the object on passed index should be ignored in hull calculations
     */
    protected boolean filter(int objIndex, LocalAbstractObject obj) {
        return false;
    }

}
