/*
 * Builds a covering hull of the data from the bottom up. initHullPoints splits the objects into
 * three-point hulls, each seeded by the closest remaining pair plus a nearby third object, and
 * attaches up to two leftover objects to the hull whose point is nearest. select then runs
 * generations: it computes minimum distances between hulls, merges them pairwise in closest-pair
 * order, folds an unpaired hull into its nearest merged one, and stops when one hull remains. Each
 * merge pools both hulls' data and keeps only the hull points the others do not cover, and
 * mergingType decides whether a coverage comparison also gates each removal.
 */
package cz.muni.fi.disa.similarityoperators.cover;

import cz.muni.fi.disa.similarityoperators.utils.MergingType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;

import messif.objects.LocalAbstractObject;

public class HullIncrementalRepresentation extends HullRepresentation {

    /**
     * Hulls of the current generation; initHullPoints appends the three-point hulls and select
     * swaps in the merged list after every generation until it holds one entry.
     */
    private List<HullRepresentation> hullArray = new ArrayList<>();

    /**
     * Symmetric matrix of minimum point-to-point distances between hulls, indexed by position in
     * the hull list; diagonal entries stay zero.
     */
    protected float[][] hullMinDistances;
    /**
     * Only BASIC changes merging: it also compares coverage with and without a point before
     * dropping it.
     */
    protected MergingType mergingType;

    public HullIncrementalRepresentation(List<LocalAbstractObject> data, MergingType type) {
        super(data);
        this.mergingType = type;
    }

    public HullIncrementalRepresentation(PrecomputedDistances shared, MergingType type) {
        super(shared);
        this.mergingType = type;
    }

    /**
     * With no merging type given, NONE is used, so a merge drops every covered hull point up to
     * the cap without the coverage comparison.
     */
    public HullIncrementalRepresentation(PrecomputedDistances shared) {
        super(shared);
        this.mergingType = MergingType.NONE;
    }

    public HullIncrementalRepresentation(List<LocalAbstractObject> data) {
        super(data);
        this.mergingType = MergingType.NONE;
    }

    /**
     * Initial hull generation procedure.
     *
     * @return indication whether hulls are needed to process or whether
     * everything is already finished
     */
    @Override
    protected boolean initHullPoints() {
        // With three or fewer objects all of them form the hull, and false tells select to skip
        // merging.
        if (shared.data.size() <= 3) {
            hull.addAll(shared.data);
            return false;
        }
        BitSet notProcessedIndexes = new BitSet(this.shared.getObjectCount());
        notProcessedIndexes.set(0, this.shared.getObjectCount());
        // The iterator reads the same BitSet, so its pairs come from objects not yet placed; only
        // the third index is cleared explicitly here.
        MinDistObjectPairIterator iterator = new MinDistObjectPairIterator(shared.getDistances(), notProcessedIndexes);

        while (!notProcessedIndexes.isEmpty()) {
            // Fewer than three objects cannot form a triangle, so each joins the hull with the
            // nearest hull point; at least one hull exists by now because more than three objects
            // were present at the start.
            if (notProcessedIndexes.cardinality() < 3) {
                for (int i = notProcessedIndexes.nextSetBit(0); i != -1; i = notProcessedIndexes.nextSetBit(i + 1)) {
                    addObjectToClosestHull(i);
                }
                return true;
            }
            MinDistObjectPair minDistsObject = iterator.next();
            //find third point to have a hull of 3
            int third = findClosestThirdIdx(notProcessedIndexes, minDistsObject.firstIdx, minDistsObject.secondIdx);
            notProcessedIndexes.clear(third);
            List<LocalAbstractObject> hullPoints = new ArrayList<>(Arrays.asList(shared.getObject(minDistsObject.firstIdx),
                    shared.getObject(minDistsObject.secondIdx), shared.getObject(third)));
            HullRepresentation newHull = new HullRepresentation(hullPoints);
            newHull.hull.addAll(hullPoints);
            hullArray.add(newHull);
        }
        return true;
    }

    /**
     * Takes the nearest unprocessed neighbour of each pair member and returns the one lying closer
     * to its own member; on equal distances, for example 2.0 and 2.0, the first member's candidate
     * wins.
     */
    protected int findClosestThirdIdx(BitSet notProcessed, int firstIdx, int secondIdx) {
        int[] firstCandidate = getKNNIndexes(firstIdx, 1, notProcessed);
        int[] secondCandidate = getKNNIndexes(secondIdx, 1, notProcessed);
        int firstCandIdx = firstCandidate[0];
        int secondCandIdx = secondCandidate[0];

        if (shared.getDistance(firstIdx, firstCandIdx) <= shared.getDistance(secondIdx, secondCandIdx))
            return firstCandIdx;
        else
            return secondCandIdx;
    }

    /**
     * @param index array of objects.data idx
     */
    protected void addObjectToClosestHull(int index) {

        int[] allHullIndexes = getAllCurrentHullIndexes();
        // getKNNIndexes returns positions within allHullIndexes, so the result is mapped back
        // through that array to a data index before the owning hull is looked up.
        int[] closesIdx = getKNNIndexes(index, 1, allHullIndexes);
        LocalAbstractObject object = shared.getObject(index);
        HullRepresentation closestHull = hullArray.get(findCorrespondingHullIdx(shared.getObject(allHullIndexes[closesIdx[0]])));
        // The object always joins the hull's data, so later coverage checks and merges account for
        // it even when it does not become a hull point.
        closestHull.shared.data.add(object);

        if (isCoveredByHull(index, closestHull.getRepresentativesCount(), shared.getIndexes(closestHull.hull)))
            return;

        closestHull.hull.add(object);
    }

    /**
     * Returns the position of the first hull whose point list contains the object, or -1 when none
     * does.
     */
    protected int findCorrespondingHullIdx(LocalAbstractObject object) {
        return findCorrespondingHullIdx(object, hullArray);
    }

    private int findCorrespondingHullIdx(LocalAbstractObject object, List<HullRepresentation> hulls) {
        for (int i = 0; i < hulls.size(); i++) {
            if (hulls.get(i).hull.contains(object))
                return i;
        }
        return -1;
    }

    protected List<LocalAbstractObject> getAllCurrentHullObjects() {
        return getAllHullObjects(hullArray);
    }

    private List<LocalAbstractObject> getAllHullObjects(List<HullRepresentation> hulls) {
        List<LocalAbstractObject> hullList = new ArrayList<>();
        for (HullRepresentation h : hulls) {
            hullList.addAll(h.hull);
        }
        return hullList;
    }

    /**
     * Data indexes of every hull point, concatenated in hull order; positions in this array are
     * what getKNNIndexes reports back.
     */
    protected int[] getAllCurrentHullIndexes() {
        return shared.getIndexes(getAllCurrentHullObjects());
    }

    /**
     * Compares every point of one hull with every point of the other for each pair of hulls. A
     * zero minimum means two hulls share an object or hold identical ones, and it aborts with a
     * RuntimeException.
     */
    private float[][] precomputeHullDistances(List<HullRepresentation> hullArray) {
        float[][] minDistances = new float[hullArray.size()][hullArray.size()];
        for (int i = 0; i < hullArray.size(); i++) {
            for (int j = (i + 1); j < hullArray.size(); j++) {
                float minDist = Float.MAX_VALUE;
                for (LocalAbstractObject firstHP : hullArray.get(i).hull) {
                    for (LocalAbstractObject secondHP : hullArray.get(j).hull) {
                        if (shared.getDistance(firstHP, secondHP) < minDist)
                            minDist = shared.getDistance(firstHP, secondHP);
                    }
                }
                if(minDist == 0)
                    throw new RuntimeException("Zero distance between " + hullArray.get(i).toString() + " and " + hullArray.get(j).toString());
                minDistances[i][j] = minDist;
                minDistances[j][i] = minDist;
            }
        }
        return minDistances;
    }

    protected void precomputeHullDistances() {
        hullMinDistances = precomputeHullDistances(hullArray);
    }

    @Override
    public void select() {
        if (!initHullPoints())
            return;

        System.out.println("First generation \n");
        for (int i = 0; i < hullArray.size(); i++) {
            // Each first-generation hull goes to its own file under a fixed relative directory; an
            // IOException, such as a missing directory, is only printed and the run continues.
            try (OutputStream out = new FileOutputStream("./hullIncTest/pripad 3.1/generations/gen1/h" + i + ".txt", false)) {
                hullArray.get(i).write(out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int generationNumber = 2;
        // Each pass roughly halves the count: with five hulls, pairs (a,b) and (c,d) merge and e
        // is folded into the closer result, leaving two, and the next pass leaves one.
        while (hullArray.size() != 1) {
            // Distances are recomputed every generation because merged hulls have new point sets.
            precomputeHullDistances();
            BitSet notProcessedIndexes = new BitSet(hullMinDistances.length);
            notProcessedIndexes.set(0, hullMinDistances.length);
            List<HullRepresentation> newHullArray = new ArrayList<>();
            //find closest hulls and merge
            MinDistObjectPairIterator iterator = new MinDistObjectPairIterator(hullMinDistances, notProcessedIndexes);
            int hullNum = 0;
            while (!notProcessedIndexes.isEmpty()) {
                if (notProcessedIndexes.cardinality() == 1) {
                    //pair with closest and end
                    int index = notProcessedIndexes.nextSetBit(0);
                    // The index refers to the old hullArray, while the closest hull is sought
                    // among hulls already merged this generation.
                    int closestIdx = getClosetsHullIdx(index, newHullArray);
                    // The merged hull is appended at the end before the old entry is removed, so
                    // closestIdx still points at the hull being replaced.
                    newHullArray.add(mergeHulls(hullArray.get(index), newHullArray.get(closestIdx)));
                    newHullArray.remove(closestIdx);
                    break;
                }
                MinDistObjectPair minDistsObject = iterator.next();
                mergeHullsByIndexes(minDistsObject.firstIdx, minDistsObject.secondIdx, newHullArray);
                hullNum++;
            }
            hullArray = newHullArray;
            generationNumber++;
        }
        hull = hullArray.get(0).hull;
        setCoveredByHull();
    }

    /**
     * For every point of the given hull finds its nearest point among all points of the listed
     * hulls, keeps the overall nearest, and returns the list position of the hull that owns it.
     */
    private int getClosetsHullIdx(int hullIndex, List<HullRepresentation> hulls) {
        List<LocalAbstractObject> allHulls = getAllHullObjects(hulls);
        LocalAbstractObject closestPoint = null;
        float minDist = Float.MAX_VALUE;
        HullRepresentation currentHull = hullArray.get(hullIndex);
        List<LocalAbstractObject> currentHullPoints = currentHull.hull;
        for(LocalAbstractObject hullPoint : currentHullPoints) {
            List<LocalAbstractObject> knn = getKNNObjects(hullPoint, 1, allHulls);
            if (shared.getDistance(knn.get(0), hullPoint) < minDist){
                closestPoint = knn.get(0);
                minDist = shared.getDistance(closestPoint, hullPoint);
            }
        }
        return findCorrespondingHullIdx(closestPoint, hulls);
    }

    /**
     * Union of both hulls' points minus the point under test and minus points already dropped;
     * List.remove drops only the first occurrence of the excluded point.
     */
    private List<LocalAbstractObject> getPointsToComputeCoverage(HullRepresentation first, HullRepresentation second, LocalAbstractObject notToIncludePoint, HashSet<LocalAbstractObject> covered) {
        List<LocalAbstractObject> hullPoints = new ArrayList<>(first.hull);
        hullPoints.addAll(second.hull);
        hullPoints.remove(notToIncludePoint);
        hullPoints.removeAll(covered);
        return hullPoints;
    }

    @Override
    public boolean isCoveredByHull(int objIdx, int knHullPoints, int[] hullIdxs) {
        int[] knns = getKNNIndexes(objIdx, knHullPoints, hullIdxs);

        return isCoveredByDistSum(objIdx, hullIdxs[knns[0]], hullIdxs);
    }

    private void mergeHullsByIndexes(int firstIdx, int secondIdx, List<HullRepresentation> newHullArray) {
        HullRepresentation first = hullArray.get(firstIdx);
        HullRepresentation second = hullArray.get(secondIdx);
        newHullArray.add(mergeHulls(first, second));
    }

    protected HullRepresentation mergeHulls(HullRepresentation first, HullRepresentation second) {
        List<LocalAbstractObject> data = new ArrayList<>(first.shared.getObjects());
        data.addAll(second.shared.getObjects());
        HullRepresentation newHull = new HullRepresentation(data);
        HashSet<LocalAbstractObject> coveredObjects = new HashSet<>();
        // Both inputs get their hull lists replaced by reordered copies, so the caller's hulls
        // change too.
        sortHullPointsBasedOnMinDistanceToOther(first, second);
        sortHullPointsBasedOnMinDistanceToOther(second, first);
        // Caps removals so at least three points survive: merging hulls of 3 and 4 points allows
        // at most 4 removals.
        int maxCoveredPointsNumber = (first.hull.size() + second.hull.size() - 3);
        int maxIVal = first.hull.size() > second.hull.size() ? first.hull.size() : second.hull.size();
        // Points are tested alternately, first.hull[0], second.hull[0], first.hull[1] and so on,
        // and each test sees the removals made before it.
        for (int i = 0; i < maxIVal; i++) {
            if (first.hull.size() > i) {
                checkCoveredObj(first, second, first.hull.get(i), coveredObjects, maxCoveredPointsNumber, newHull);
            }
            if (second.hull.size() > i) {
                checkCoveredObj(first, second, second.hull.get(i), coveredObjects, maxCoveredPointsNumber, newHull);
            }
        }
        addNotCoveredHullPoints(first, newHull, coveredObjects);
        addNotCoveredHullPoints(second, newHull, coveredObjects);
        return newHull;
    }

    /**
     * Ranks the first hull's points by their minimum distance to the second hull's points through
     * getRankedIdxs and replaces the first hull's list with that order.
     */
    private void sortHullPointsBasedOnMinDistanceToOther(HullRepresentation first, HullRepresentation second) {
        List<LocalAbstractObject> sorted = new ArrayList<>();
        int[] hullIdxs = new int[first.hull.size()];
        float[] minDists = new float[first.getRepresentativesCount()];
        for (int i = 0; i < first.hull.size(); i++) {
            minDists[i] = shared.minDist(shared.getIndex(first.hull.get(i)), shared.getIndexes(second.hull));
            hullIdxs[i] = i;
        }
        Ranked[] ranked = getRankedIdxs(hullIdxs, minDists);

        for (int i = 0; i < first.getRepresentativesCount(); i++) {
            sorted.add(first.hull.get(ranked[i].index));
        }
        first.hull = sorted;
    }

    private void addNotCoveredHullPoints(HullRepresentation hull, HullRepresentation newHull, HashSet<LocalAbstractObject> coveredObjects) {
        for (LocalAbstractObject hullPoint : hull.hull) {
            if (coveredObjects.contains(hullPoint))
                continue;
            newHull.hull.add(hullPoint);
        }
    }

    /**
     * A point is dropped when the remaining points of both hulls cover it and the cap is not
     * reached; in BASIC mode only if the merged hull's coverage does not fall without it.
     */
    private void checkCoveredObj(HullRepresentation first, HullRepresentation second, LocalAbstractObject hullPoint,
                                 HashSet<LocalAbstractObject> coveredObjects, int maxCoveredPointsNumber, HullRepresentation newHull) {
        List<LocalAbstractObject> pointsForCoverageCheck = getPointsToComputeCoverage(first, second, hullPoint, coveredObjects);
        if (isCoveredByHull(shared.getIndex(hullPoint), pointsForCoverageCheck.size(),
                shared.getIndexes(pointsForCoverageCheck)) && (coveredObjects.size() < maxCoveredPointsNumber)) {
            if (mergingType == MergingType.BASIC) {
                checkCoverageWithOrWithoutHullPoint(newHull, hullPoint, coveredObjects, pointsForCoverageCheck);
            }
            else {
                coveredObjects.add(hullPoint);
            }
        }
    }

    /**
     * Borrows newHull's point list to measure coverage without and then with the point, then
     * resets it to empty because mergeHulls later fills it with the surviving points. Equal
     * coverage counts as no loss, so the point is dropped.
     */
    private void checkCoverageWithOrWithoutHullPoint(HullRepresentation newHull, LocalAbstractObject hullPoint, HashSet<LocalAbstractObject> coveredObjects, List<LocalAbstractObject> pointsForCoverageCheck) {
        newHull.hull = pointsForCoverageCheck;
        newHull.setCoveredByHull();
        float coverageWithoutHP = newHull.getCoverage();
        newHull.hull.add(hullPoint);
        newHull.setCoveredByHull();
        float coverageWithHP = newHull.getCoverage();
        newHull.hull = new ArrayList<>();

        if (coverageWithoutHP >= coverageWithHP) {
            coveredObjects.add(hullPoint);
        }
    }

    /**
     * Prints both hulls to standard output and writes both hulls' data to one file named from idx,
     * or from i when idx is -1.
     */
    private void printPoints(HullRepresentation first, HullRepresentation second, String path, int i, int idx) {
        try {
            System.out.println("hulls");
            first.write(System.out);
            second.write(System.out);
            OutputStream dataS;
            if (idx != -1) {
                dataS = new FileOutputStream(path + "d" + idx + ".txt", false);
            } else {
                dataS = new FileOutputStream(path + "d" + i + ".txt", false);
            }
            first.writeData(dataS);
            second.writeData(dataS);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
