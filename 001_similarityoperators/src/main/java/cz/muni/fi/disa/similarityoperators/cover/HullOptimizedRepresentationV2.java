package cz.muni.fi.disa.similarityoperators.cover;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messif.objects.LocalAbstractObject;

/**
 * HullOptimizedRepresentation AKA Optimized representation AKA Incremental-update representation.
 * 
 * Unlike naive representation, the optimized approach tries to change (improve the placement of) all
 * hull objects up to now, so that the new object we are adding in the next step is covering the most amount
 * of objects not included in the hull yet.
 */
public class HullOptimizedRepresentationV2 extends HullRepresentation {

    /**
     * Counts how many times each object has been added to the hull so we can introduce some weights into the cover equation.
     */
    protected Map<LocalAbstractObject, Integer> presenceInHull = new HashMap<>();

    public HullOptimizedRepresentationV2(List<LocalAbstractObject> data) {
        super(data);
    }

    public HullOptimizedRepresentationV2(PrecomputedDistances shared) {
        super(shared);
    }

    /**
     * Selects three initial hull objects from data.
     * 
     * The first one is the furthest object, the other two are the next furthest objects from the hull.
     */
    @Override
    protected boolean initHullPoints() {
        // Fewer than three objects cannot seed the three initial hull points, so all data becomes
        // the hull and selection ends.
        if (shared.data.size() < 3) {
            hull.addAll(shared.data);
            return false;
        } else {
            hull.add(getFurthest());
            hull.add(nextFurthest());
            hull.add(nextFurthest());

            // Seeds presence counts at 1 so tie breaks in addNextHullObject and optimize treat
            // initial points as used once.
            hull.forEach(ho -> presenceInHull.put(ho, 1));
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
        float prevCov = getCoverage();
        while (!isAllCovered()) {
            float cov = addNextHullObject();
            System.err.print("# Selected next hull object: ");
            System.err.println(toString());
            // Optimization runs only when adding an object lowered coverage; otherwise the new
            // coverage becomes the baseline.
            if (cov < prevCov) {
                prevCov = optimize();
            } else {
                prevCov = cov;
            }

            reportNonCovered();
        }
    }

    /**
     * Tries each uncovered object outside the hull as a temporary extra hull member and keeps the
     * one giving the highest coverage; ties go to the object with the lower presence count.
     * Returns that coverage, or -1 when no candidate exists.
     */
    protected float addNextHullObject() {
        float bestCoverage = -1;
        LocalAbstractObject bestObject = null;
        int[] hullIndexes = shared.getIndexes(hull);
        for (int i = 0; i < shared.getObjectCount(); i++) {
            if (!isCovered(i) && !inHull(i, hullIndexes)) {
                LocalAbstractObject o = shared.getObject(i);
                // Trial add and removal of the last element must stay paired so the hull is
                // unchanged after each candidate.
                hull.add(o);
                setCoveredByHull();
                
                System.err.println("# Testing next hull object: " + o.getLocatorURI());
                reportNonCovered();
            
                float coverage = getCoverage();
                if (coverage > bestCoverage) {
                    bestCoverage = coverage;
                    bestObject = o;
                } else if (coverage == bestCoverage) {
                    // take some less commonly used hull object based on objects presence in hull histogram
                    if (presenceInHull.getOrDefault(o, 0) < presenceInHull.getOrDefault(bestObject, 0)) {
                        bestObject = o;
                    }
                }
                hull.remove(hull.size() - 1);
                setCoveredByHull();

            }
        }
        // With no uncovered object outside the hull the hull stays as is and -1 is returned.
        if (bestObject == null) {
            System.out.println("No object has been added.");
            return bestCoverage;
        }
        hull.add(bestObject);
        setCoveredByHull();
        // Counts how often this object was chosen, which feeds the median filter in optimize.
        presenceInHull.put(bestObject, presenceInHull.getOrDefault(bestObject, 0) + 1);
        return bestCoverage;
    }

    /**
     * Alters the hull to increase its coverage.
     * 
     * This is similar to optimized representation, but removes only hull objects that are moderately used.
     */
    protected float optimize() {

        float coverageBest = getCoverage();
        int indexToDel = -1;
        LocalAbstractObject hoToDel = null;
        // the newest (last) hull object is not tried for removal
        int medianPresence = getMedianPresence();
        for (int i = 0; i < hull.size() - 1; i++) {
            LocalAbstractObject hoRemoved = hull.remove(i);
            setCoveredByHull();

            float cvg = getCoverage();
            // On equal coverage, the less used hull object is preferred; with hoToDel still null
            // its presence counts as 0, so no removal happens until a better coverage was found.
            if (cvg > coverageBest && presenceInHull.getOrDefault(hoRemoved, 0) <= medianPresence) {
                coverageBest = cvg;
                indexToDel = i;
                hoToDel = hoRemoved;
            } else if (cvg == coverageBest) {
                // if better coverage not found and we have the same coverage, choose hull object that was used less.
                if (presenceInHull.getOrDefault(hoRemoved, 0) < presenceInHull.getOrDefault(hoToDel, 0)) {
                    indexToDel = i;
                    hoToDel = hoRemoved;
                }
            }
            hull.add(i, hoRemoved);
        }
        if (indexToDel >= 0) {
            hull.remove(indexToDel);
            setCoveredByHull();
            System.err.print("# Removed hull object " + hoToDel.getLocatorURI() + " at " + indexToDel + " to increase coverage: ");
            System.err.println(toString());
        }else{
            setCoveredByHull();
        }
        // Returns the best coverage seen, which becomes the baseline for the next round in
        // select().
        return coverageBest;
    }

    @Override
    public String toString() {
        String base = super.toString();
        StringBuilder sb = new StringBuilder(base);
        sb.append('\n').append("Presence in hull:");
        for (Map.Entry<LocalAbstractObject, Integer> e : presenceInHull.entrySet()) {
            String key = e.getKey().getLocatorURI();
            Integer value = e.getValue();
            sb.append(' ').append(key).append(':').append(value);
        }
        return sb.toString();
    }

    /**
     * Median but also in the case of even number of elements, medians are rounded up (to the higher one)
     */
    private int getMedianPresence() {
        List<Integer> values = new ArrayList<>(presenceInHull.values());
        Collections.sort(values);
        // For an even count this takes the upper middle value, e.g. sorted [1,1,2,3] gives 2.
        return values.get(values.size() / 2);
    }
}
