/*
 * Keeps the incremental hulls in a fixed array and merges them in place. initHullPoints seeds each
 * three-point hull from the unprocessed object chosen by getFurthestIdx, its nearest neighbour and
 * a third object, so n objects give n/3 hulls and at most two leftovers joined to the nearest
 * hull. select computes hull distances once, then each round repeatedly takes the farthest
 * unprocessed hull and merges it with its nearest hull, updating the distance matrix by minima
 * instead of recomputing it. validHullIdxs marks slots still holding a hull; merged-away slots
 * become null.
 */
package cz.muni.fi.disa.similarityoperators.cover;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;

import messif.objects.LocalAbstractObject;

public class HullIncrementalRepresentationV2 extends HullIncrementalRepresentation {

    /**
     * One slot per initial triangle; a merge keeps the result in the first slot and nulls the
     * second.
     */
    private HullRepresentation[] hulls;
    /**
     * Slots still holding a hull; select ends when a single bit remains.
     */
    private BitSet validHullIdxs;
    /**
     * When true, a hull merges with its nearest hull not yet processed this round; when false,
     * with its nearest among all valid hulls.
     */
    private boolean joinWithNotProcessedClosest;

    public HullIncrementalRepresentationV2(List<LocalAbstractObject> data, boolean joinWithNotProcessedClosest) {
        super(data);
        // Integer division matches the number of triangles initHullPoints builds: 10 objects give
        // 3 hulls and one leftover object.
        hulls = new HullRepresentation[data.size() / 3];
        validHullIdxs = new BitSet(hulls.length);
        validHullIdxs.set(0, hulls.length);
        hullMinDistances = new float[hulls.length][hulls.length];
        this.joinWithNotProcessedClosest = joinWithNotProcessedClosest;
    }

    public HullIncrementalRepresentationV2(PrecomputedDistances shared, boolean joinWithNotProcessedClosest) {
        super(shared);
        hulls = new HullRepresentation[shared.data.size() / 3];
        validHullIdxs = new BitSet(hulls.length);
        validHullIdxs.set(0, hulls.length);
        hullMinDistances = new float[hulls.length][hulls.length];
        this.joinWithNotProcessedClosest = joinWithNotProcessedClosest;
    }

    public HullIncrementalRepresentationV2(List<LocalAbstractObject> data) {
        this(data, true);
    }

    public HullIncrementalRepresentationV2(PrecomputedDistances shared) {
        this(shared, true);
    }

    @Override
    protected boolean initHullPoints() {
        // Unlike the superclass, exactly three objects pass through and form one hull, which
        // select returns unchanged since only one slot is valid.
        if (shared.data.size() < 3) {
            hull.addAll(shared.data);
            return false;
        }
        BitSet notProcessedIndexes = new BitSet(shared.getObjectCount());
        notProcessedIndexes.set(0, shared.getObjectCount());
        int nextHullIndex = 0;

        while (!notProcessedIndexes.isEmpty()) {
            if (notProcessedIndexes.cardinality() < 3) {
                for (int i = notProcessedIndexes.nextSetBit(0); i >= 0; i = notProcessedIndexes.nextSetBit(i + 1)) {
                    addObjectToClosestHull(i);
                }
                return true;
            }
            int furthestIdx = getFurthestIdx(notProcessedIndexes);
            notProcessedIndexes.clear(furthestIdx);
            // The two nearest unprocessed objects to the seed; the first is taken at once and the
            // second competes for the third place.
            int[] nns = getKNNIndexes(furthestIdx, 2, notProcessedIndexes);
            notProcessedIndexes.clear(nns[0]);
            int third = findClosestThirdIdx(notProcessedIndexes, furthestIdx, nns[0], nns[1]);
            notProcessedIndexes.clear(third);
            List<LocalAbstractObject> hullPoints = new ArrayList<>(Arrays.asList(shared.getObject(furthestIdx),
                    shared.getObject(nns[0]), shared.getObject(third)));
            HullRepresentation newHull = new HullRepresentation(hullPoints);
            newHull.hull.addAll(hullPoints);
            hulls[nextHullIndex] = newHull;
            nextHullIndex++;
        }

        return true;
    }

    /**
     * Keeps thirdIdx unless the nearest unprocessed neighbour of secondIdx has a smaller sumArray
     * against the first two points; ties keep thirdIdx.
     */
    private int findClosestThirdIdx(BitSet notProcessed, int firstIdx, int secondIdx, int thirdIdx) {
        int candIdx = getKNNIndexes(secondIdx, 1, notProcessed)[0];
        if (shared.sumArray(thirdIdx, new int[] {firstIdx, secondIdx}) <= shared.sumArray(candIdx, new int[] {firstIdx, secondIdx}))
            return thirdIdx;
        else
            return candIdx;
    }

    /**
     * @param index array of objects.data idx
     */
    @Override
    protected void addObjectToClosestHull(int index) {
        // Every slot is filled at this stage because fewer than three objects are left over after
        // the triangles.
        int[] closesIdx = getKNNIndexes(index, 1, getAllCurrentHullIndexes());
        LocalAbstractObject object = shared.getObject(index);
        int closestIndex = getAllCurrentHullIndexes()[closesIdx[0]];
        HullRepresentation closestHull = hulls[findCorrespondingHullIdx(shared.getObject(closestIndex))];
        closestHull.shared.data.add(object);

        if (isCoveredByHull(index, closestHull.getRepresentativesCount(), shared.getIndexes(closestHull.hull)))
            return;

        closestHull.hull.add(object);
    }

    @Override
    protected int findCorrespondingHullIdx(LocalAbstractObject object) {
        for (int i = 0; i < hulls.length; i++) {
            if (hulls[i].hull.contains(object))
                return i;
        }
        return -1;
    }

    @Override
    protected List<LocalAbstractObject> getAllCurrentHullObjects() {
        List<LocalAbstractObject> hullList = new ArrayList<>();
        for (HullRepresentation h : hulls) {
            hullList.addAll(h.hull);
        }
        return hullList;
    }

    @Override
    protected void precomputeHullDistances() {
        // Distances use all data objects of each hull, not only its hull points.
        for (int i = 0; i < hulls.length; i++) {
            for (int j = (i + 1); j < hulls.length; j++) {
                float minDist = Float.MAX_VALUE;
                for (LocalAbstractObject firstPoint : hulls[i].shared.data) {
                    for (LocalAbstractObject secondPoint : hulls[j].shared.data) {
                        if (shared.getDistance(firstPoint, secondPoint) < minDist)
                            minDist = shared.getDistance(firstPoint, secondPoint);
                    }
                }
                if(minDist == 0)
                    throw new RuntimeException("Zero distance between " + hulls[i].toString() + " and " + hulls[j].toString());
                hullMinDistances[i][j] = minDist;
                hullMinDistances[j][i] = minDist;
            }
        }
    }
    @Override
    public void select() {
        if (!initHullPoints())
            return;

        precomputeHullDistances();

        // Each inner pass merges at least one pair, so the number of valid slots drops every
        // round.
        while(validHullIdxs.cardinality() != 1) {
            // A copy, so marking hulls processed this round leaves the valid set intact.
            BitSet notProcessedIndexes = (BitSet)validHullIdxs.clone();
            while(!notProcessedIndexes.isEmpty()) {
                if (notProcessedIndexes.cardinality() == 1) {
                    //pair with closest and end
                    int index = notProcessedIndexes.nextSetBit(0);
                    int closestIdx = getClosetsHullIdx(index);
                    mergeHullsByIndexes(index, closestIdx);
                    break;
                }
                // The farthest remaining hull merges with its nearest neighbour; clearing an
                // already processed neighbour is harmless.
                int furthestHullIdx = getFurthestIdx(hullMinDistances, notProcessedIndexes);
                notProcessedIndexes.clear(furthestHullIdx);
                int nnHull = joinWithNotProcessedClosest ? shared.minDistInArrayExceptIdx(hullMinDistances[furthestHullIdx], notProcessedIndexes, furthestHullIdx) :
                        shared.minDistInArrayExceptIdx(hullMinDistances[furthestHullIdx], validHullIdxs, furthestHullIdx);
                notProcessedIndexes.clear(nnHull);
                mergeHullsByIndexes(furthestHullIdx, nnHull);
            }
        }
        hull = hulls[validHullIdxs.nextSetBit(0)].hull;
        setCoveredByHull();
    }

    private int getClosetsHullIdx(int hullIndex) {
        return shared.minDistInArrayExceptIdx(hullMinDistances[hullIndex], validHullIdxs, hullIndex);
    }

    /**
     * The merged hull takes the first slot and the second is invalidated and nulled before
     * distances are updated, so the update loop skips the removed slot.
     */
    private void mergeHullsByIndexes(int firstIdx, int secondIdx) {
        HullRepresentation first = hulls[firstIdx];
        HullRepresentation second = hulls[secondIdx];
        HullRepresentation newHull = mergeHulls(first, second);

        hulls[firstIdx] = newHull;
        validHullIdxs.clear(secondIdx);
        hulls[secondIdx] = null;
        updateHullDists(firstIdx, secondIdx);

    }

    /**
     * The minimum distance from a union to any hull is the smaller of the two former minima: if
     * the old rows held 4.0 and 2.5 for hull i, the merged row gets 2.5.
     */
    private void updateHullDists(int firstIdx, int secondIdx) {
        for (int i = validHullIdxs.nextSetBit(0); i >= 0; i = validHullIdxs.nextSetBit(i + 1)) {
            float minDist = hullMinDistances[firstIdx][i] < hullMinDistances[secondIdx][i] ? hullMinDistances[firstIdx][i] : hullMinDistances[secondIdx][i];
            hullMinDistances[firstIdx][i] = minDist;
            hullMinDistances[i][firstIdx] = minDist;
        }
    }

    private List<LocalAbstractObject> getPointsToComputeCoverage(HullRepresentation first, HullRepresentation second, LocalAbstractObject notToIncludePoint, HashSet<LocalAbstractObject> covered) {
        List<LocalAbstractObject> hullPoints = new ArrayList<>(first.hull);
        hullPoints.addAll(second.hull);
        hullPoints.remove(notToIncludePoint);
        hullPoints.removeAll(covered);
        return hullPoints;
    }

    /**
     * Writes each valid hull's data, hull points and not-covered objects to files numbered from
     * zero, recomputing coverage for each hull first.
     */
    private void printGeneration(String path) {
        try {
            int idx = 0;
            for (int i = validHullIdxs.nextSetBit(0); i >= 0; i = validHullIdxs.nextSetBit(i + 1)) {
                OutputStream dataS = new FileOutputStream(path + "d" + idx + ".txt", false);
                hulls[i].writeData(dataS);
                System.out.println("new hull\n");
                OutputStream out = new FileOutputStream(path + "h" + idx + ".txt", false);
                OutputStream ncOut = new FileOutputStream(path + "nc" + idx + ".txt", false);
                hulls[i].write(out);
                hulls[i].setCoveredByHull();
                hulls[i].printNotCovered(ncOut);
                idx++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
