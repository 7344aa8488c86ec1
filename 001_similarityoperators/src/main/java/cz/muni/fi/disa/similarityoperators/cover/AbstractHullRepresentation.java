package cz.muni.fi.disa.similarityoperators.cover;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import messif.objects.LocalAbstractObject;

/** 
 * <p>Base implementation of AbstractRepresentation that covers the data
 * by a hull of representative objects.</p>
 */
public abstract class AbstractHullRepresentation<T extends AbstractRepresentation> extends AbstractRepresentation<T>  {
    /** List of representative objects used for covering */
    protected List<LocalAbstractObject> hull = new ArrayList<LocalAbstractObject>();

    /**
     * Constructs empty cover for the specified data and locatorID.
     * @param locatorID name of the file given as source of <code>data</code> param.
     *        It is used as unique identificator of the object. 
     *        It is not written to files, it has to be given here,
     *        as a parameter. 
     *        If it is not given, locatorID is null, 
     *        and it is not printed to the string description of the object.
     * @param data collection of objects used for precomputing the distances
     */
    public AbstractHullRepresentation(String locatorID, List<LocalAbstractObject> data) {
        super(locatorID, data);
    }

    /**
     * Constructs empty cover for the specified data without locatorID.
     * @param data collection of objects used for precomputing the distances
     */
    public AbstractHullRepresentation(List<LocalAbstractObject> data) {
        this(null, data);
    }
    
    /**
     * Construct an empty cover with shared precomputed distances.
     * @param shared precomputed distances, objects and locatorID
     */
    public AbstractHullRepresentation(PrecomputedDistances shared) {
        super(shared);
    }

    /**
     * Returns string description of the cover, including 
     * coverage of data and hull objects.
     * @return string description of the cover
     */
    @Override
    public String toString() {
        String base = toShortString();
        // Drops the closing "]" of the short form so the centers can be appended inside the same
        // brackets before it is closed again.
        StringBuilder sb = new StringBuilder(base.substring(0, base.length()-1));
        sb.append(", ");
        boolean sep = false;
        for (LocalAbstractObject c: hull) {
            if (sep)
                sb.append("; ");
            sb.append("center=").append(c);
            sep = true;
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns string description of the cover without objects,
     * but with center count and coverage.
     * @return short string description of the cover
     */
    @Override
    public String toShortString() {
        StringBuilder sb = new StringBuilder(this.getClass().getSimpleName()); 
        sb.append('[');
        if (locatorID != null) {
            sb.append("id=").append(locatorID).append(", ");
        }
        sb.append("objects=").append(shared.getObjectCount()).append(", ");
        sb.append("centers=").append(hull.size()).append(", ");
        sb.append("coverage=").append(getCoverage()).append("]");
        return sb.toString();
    }

    /**
     * Writes to the output stream hull objects.
     * @param out output stream where the file is written
     * @throws IOException if writing to the stream fails
     */
    @Override
    public void write(OutputStream out) throws IOException {
        // Only the hull objects are written. The covered data is written separately by writeData.
        for (LocalAbstractObject h: hull) {
            h.write(out);
        }
    }

    /**
     * Writes to the output stream the objects, of which the cover is described.
     * @param out output stream where the file is written
     * @throws IOException if writing to the stream fails
     */
    public void writeData(OutputStream out) throws IOException {
        for (LocalAbstractObject o: shared.data) {
            o.write(out);
        }
    }

    /**
     * Creates iterator over hull objects.
     * @return iterator over hull objects
     */
    @Override
    public Iterator<LocalAbstractObject> getRepresentatives() {
        return hull.iterator();
    }

    /**
     * Returns hull.
     * @return hull
     */
    public List<LocalAbstractObject> getHull() {
        // Returns the live list, so changes made through it alter this cover's hull directly.
        return hull;
    }
    
    /**
     * Returns indexes of the hull objects within the data.
     * @return indexes of the hull objects within the data
     */
    public int[] getHullIdxs() {
        // Indexes follow the order of hull, which the coverage checks rely on.
        return shared.getIndexes(hull);
    }

    /**
     * Returns number of centers.
     * @return number of centers
     */
    @Override
    public int getRepresentativesCount() {
        return hull.size();
    }

    /**
     * Computes coverage of data when given the hull objects
     */
    protected void setCoveredByHull() {
        int[] hullIdxs = shared.getIndexes(hull);
        
        setCoveredByHullShared(hullIdxs);
        
        for (int i = 0; i < shared.getObjectCount(); i++) {
            // Objects already marked, including the hull objects, skip the distance-sum test.
            if (isCovered(i))
                continue;
            
            if (isCoveredByHull(i, hullIdxs.length, hullIdxs))
                setCovered(i);
        }
        
        // allCovered is only ever set to true here. It is not reset when coverage drops.
        if (covered.cardinality() == shared.getObjectCount()) {
            allCovered = true;
        }
    }
    
    protected void setCoveredByHullShared(int[] hullIdxs) {
        clearCovered();

        // With fewer than 2 hull objects nothing is pre-marked and the covered set stays cleared
        // here.
        if (hull.size() < 2) // don't use DT with less that 2 hull represetatives
            return;

        // Hull objects always cover themselves.
        for (int idx: hullIdxs) {
            setCovered(idx);
        }
    }
    
    protected static boolean inHull(int idx, int[] idxs) {
        for (int i: idxs) {
            if (idx == i)
                return true;
        }
        return false;
    }
    
    @Override
    public boolean isExternalCovered(LocalAbstractObject o) {
       return isExternalCovered(o, hull.size());
    }
    
    public boolean isExternalCovered(LocalAbstractObject o, int closestHullObjsCnt) {
        int[] hullIdxs = shared.getIndexes(hull);
        return isExternalCovered(o, closestHullObjsCnt, hullIdxs);
    }
    
    public boolean isExternalCovered(LocalAbstractObject o, int closestHullObjsCnt, int[] hullIdxs) {
        Ranked[] knns = getKNNRankedToExtObj(o, closestHullObjsCnt, hull, hullIdxs);
        
        // An external object at zero distance from a hull object counts as covered without further
        // checks.
        if (knns[0].distance == 0.0f)
            return true;

        // With only one ranked neighbour there are no other hull objects to sum over, so the
        // object is reported as not covered.
        if (knns.length == 1)
            return false;
        
        // only the nearest hull object is checked
        int i = 0;
        if (i < knns.length && !isExtObjCoveredByDistSum(knns, i, hullIdxs)) {
            return false;
        }
        
        return true;
    }
    
    public CoverRank getExternalCoverRank(LocalAbstractObject o) {
        int[] hullIdxs = shared.getIndexes(hull);
        Ranked[] knns = getKNNRankedToExtObj(o, hull.size(), hull, hullIdxs);

        CoverRank rank = null;
        // only the nearest hull object is evaluated
        int i = 0;
        if (i < knns.length) {
            if (i == 0) {
                rank = getExtObjCoverRankByDistSum(knns, i, hullIdxs);
            }
            else {
                if (!isExtObjCoveredByDistSum(knns, i, hullIdxs)) {
                    rank.covered = false;
                }
            }
        }
        return rank;
    }
    
    private boolean isExtObjCoveredByDistSum(Ranked[] knns, int nnIdx, int[] hullIdxs) {
        float[] sums = computeDistanceSumsToNeighbors(knns, nnIdx, hullIdxs);
        return sums[0] <= sums[1];
    }

    protected CoverRank getExtObjCoverRankByDistSum(Ranked[] knns, int nnIdx, int[] hullIdxs) {
        float[] sums = computeDistanceSumsToNeighbors(knns, nnIdx, hullIdxs);
        
        boolean isCovered = sums[0] <= sums[1];
        // Covered objects get rank sums[0]/sums[1] - 0.5, which lies in [-0.5, 0.5]. Uncovered
        // ones get the ratio plus 10, which is above 11. Any covered rank therefore sorts below
        // any uncovered one. For example, sums 3 and 6 give 0.0 when covered, and sums 9 and 6
        // give 11.5 when not.
        return new CoverRank(isCovered, isCovered? (sums[0]/sums[1]) - 0.5f : sums[0]/sums[1] + 10);
    }
    
    private float[] computeDistanceSumsToNeighbors(Ranked[] knns, int nnIdx, int[] hullIdxs) {
        float sumObj = 0;
        for (int i = 0; i < knns.length; i++) {
            if (i == nnIdx)
                continue;
            // The external object's sum skips its nearest hull object. The nearest object's own
            // sum runs over all hull indexes. Only the first k ranked neighbours of the external
            // object are included, while sumNN always covers the whole hull.
            sumObj += knns[i].distance;
        }
        
        float[] distsNN = shared.getDistances(knns[nnIdx].index);
        float sumNN = shared.sumArray(distsNN, hullIdxs);

        return new float[] {sumObj, sumNN};
    }
    
    private Ranked[] getKNNRankedToExtObj(LocalAbstractObject o, int k, List<LocalAbstractObject> hull, int[] hullIdxs) {
        Ranked[] ranked = new Ranked[hull.size()];
        for (int i = 0; i < ranked.length; i++) {
            // hullIdxs must be in the same order as hull, because position i pairs hull.get(i)
            // with hullIdxs[i].
            ranked[i] = new Ranked(o.getDistance(hull.get(i)), hullIdxs[i]);
        }
        // After sorting, knns[0] is taken to be the nearest hull object.
        Arrays.sort(ranked);
        // A k larger than the hull is clamped to the hull size. The result is never longer than
        // the hull.
        return Arrays.copyOf(ranked, Math.min(k, ranked.length));
    }
    
    protected boolean isCoveredByHull(int objIdx, int closestHullObjsCnt, int[] hullIdxs) {
        int[] knns = getKNNIndexes(objIdx, closestHullObjsCnt, hullIdxs);

        // only the nearest hull object is checked
        int i = 0;
        // knns holds positions within hullIdxs, not data indexes, so it is mapped through hullIdxs
        // before the distance check.
        if (i < knns.length && !isCoveredByDistSum(objIdx, hullIdxs[knns[i]], hullIdxs)) {
            return false;
        }
        
        return true;
    }

    protected boolean isCoveredByDistSum(int objIdx, int nnIdx, int[] nnIdxs) {
        float[] distsObj = shared.getDistances(objIdx);
        /* because we are comparing against whole sum of objects (from hull) 
         * and not just the nearest k objects (+ 1 object for every hull point)
         * as we assume that the the object should be closest to this object apriori */
        float sumObj = shared.sumArray(distsObj, nnIdxs) - distsObj[nnIdx]; 
        
        float[] distsNN = shared.getDistances(nnIdx);
        float sumNN = shared.sumArray(distsNN, nnIdxs);

        return sumObj <= sumNN;
    }

    /**
     * Get the covering score for these covering and hull size.
     * Score is partially affected by coverage, partially by size of the cover.
     * Specific importance is tuned by parameter beta.
     * @return covering score
     */
    public float getCoverageScore() {
        float beta = 1;
        float beta2 = beta*beta;
        float coverage = getCoverage();
        // Fraction of objects not used as centers, relative to count minus 3. For example, 100
        // objects with 10 centers give 90/97 ≈ 0.928.
        float hullSize = (float)(shared.getObjectCount() - hull.size()) / (float)(shared.getObjectCount()-3);
        // With beta = 1 this is the harmonic mean of coverage and hullSize. For example, coverage
        // 0.9 with hullSize 0.928 gives about 0.914. A larger beta would weight coverage more.
        return (1+beta2) * coverage*hullSize / ((beta2 * coverage) + hullSize);
    }
}
