/*
 * Intersects hulls: points of each hull that the other hull covers are pooled without data
 * duplicates, and a new hull of the requested kind is built over them. The overloads differ only
 * in which points they feed in and which build parameters they pass to the shared routine. Java
 * picks the overload by the arguments' compile-time types, so subclass instances held as
 * HullRepresentation take the plain overload. The coverage helper is reused by Subset, and
 * doesIntersectionExist uses it as a yes/no test.
 */
package cz.muni.fi.disa.similarityoperators.operations;

import cz.muni.fi.disa.similarityoperators.cover.AbstractHullRepresentation;
import cz.muni.fi.disa.similarityoperators.cover.HullKNHPRepresentation;
import cz.muni.fi.disa.similarityoperators.cover.HullMHPRepresentation;
import cz.muni.fi.disa.similarityoperators.cover.HullOptimizedRepresentation;
import cz.muni.fi.disa.similarityoperators.cover.HullOptimizedRepresentationV2;
import cz.muni.fi.disa.similarityoperators.cover.HullRepresentation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import messif.objects.LocalAbstractObject;

public class Intersection {

    /**
     * Unlike the other overloads, feeds in every object of each hull (getObjects), not just its
     * hull points.
     */
    public static HullRepresentation computeIntersectionV1(HullRepresentation firstHull, HullRepresentation secondHull) {
        List<LocalAbstractObject> firstHullData = firstHull.getObjects();
        List<LocalAbstractObject> secondHullData = secondHull.getObjects();

        return computeIntersectionShared(firstHullData, secondHullData, firstHull, secondHull, "",0, 0);
    }

    public static HullRepresentation computeIntersection(HullMHPRepresentation firstHull, HullMHPRepresentation secondHull) {
        List<LocalAbstractObject> firstHullData = firstHull.getHull();
        List<LocalAbstractObject> secondHullData = secondHull.getHull();

        // A fixed minHullPoints of 3 makes the result a HullMHPRepresentation whatever the inputs'
        // own setting; kNHullPoints 0 makes the coverage check use all hull points.
        return computeIntersectionShared(firstHullData, secondHullData, firstHull, secondHull, "", 3, 0);
    }

    public static HullRepresentation computeIntersection(HullOptimizedRepresentation firstHull, HullOptimizedRepresentation secondHull) {
        List<LocalAbstractObject> firstHullData = firstHull.getHull();
        List<LocalAbstractObject> secondHullData = secondHull.getHull();

        // With "", 0 and 0 the shared routine falls through to a plain HullRepresentation, not a
        // HullOptimizedRepresentation.
        return computeIntersectionShared(firstHullData, secondHullData, firstHull, secondHull, "", 0, 0);
    }

    public static HullRepresentation computeIntersection(HullKNHPRepresentation firstHull, HullKNHPRepresentation secondHull) {
        List<LocalAbstractObject> firstHullData = firstHull.getHull();
        List<LocalAbstractObject> secondHullData = secondHull.getHull();

        // Non-zero kNHullPoints makes the result an HullKNHPRepresentation with the first hull's
        // minHullPoints.
        return computeIntersectionShared(firstHullData, secondHullData, firstHull, secondHull, "", firstHull.getMinHullPoints(), firstHull.getkNearestHullPoints());
    }

    public static HullRepresentation computeIntersection(HullOptimizedRepresentationV2 firstHull, HullOptimizedRepresentationV2 secondHull) {
        List<LocalAbstractObject> firstHullData = firstHull.getHull();
        List<LocalAbstractObject> secondHullData = secondHull.getHull();

        // The "V2" tag is what makes the shared routine build a HullOptimizedRepresentationV2.
        return computeIntersectionShared(firstHullData, secondHullData, firstHull, secondHull, "V2", 0, 0);
    }

    public static HullRepresentation computeIntersection(HullRepresentation firstHull, HullRepresentation secondHull) {
        List<LocalAbstractObject> firstHullData = firstHull.getHull();
        List<LocalAbstractObject> secondHullData = secondHull.getHull();

        return computeIntersectionShared(firstHullData, secondHullData, firstHull, secondHull, "", 0, 0);
    }

    /**
     * The result kind is picked in this priority: version "V2", then non-zero kNHullPoints (KNHP),
     * then non-zero minHullPoints (MHP), else plain.
     */
    private static HullRepresentation computeIntersectionShared(List<LocalAbstractObject> firstHullData, List<LocalAbstractObject> secondHullData, HullRepresentation firstHull, HullRepresentation secondHull, String version, int minHullPoints, int kNHullPoints) {

        List<LocalAbstractObject> coveredData = new ArrayList<>();

        // Both passes append to one list, so the second pass also skips points the first already
        // added.
        getHullCoveredObjects(firstHullData, secondHull, coveredData, kNHullPoints);
        getHullCoveredObjects(secondHullData, firstHull, coveredData, kNHullPoints);

        if (version.equals("V2")) {
            return new HullOptimizedRepresentationV2(coveredData).build();
        }
        else {
            if (kNHullPoints != 0) {
                return new HullKNHPRepresentation(coveredData, minHullPoints, kNHullPoints).build();
            }
            else if (minHullPoints != 0) {
                return new HullMHPRepresentation(coveredData, minHullPoints).build();
            }
            else {
                return new HullRepresentation(coveredData).build();
            }
        }
    }

    /**
     * k is passed as kNHullPoints, so 0 checks against all hull points; both passes always run,
     * and the result is true if either hull has at least one point covered by the other.
     */
    public static boolean doesIntersectionExist(HullRepresentation firstHull, HullRepresentation secondHull, int k) {

        List<LocalAbstractObject> coveredList = new ArrayList<>();
        List<LocalAbstractObject> firstHullData = firstHull.getHull();
        List<LocalAbstractObject> secondHullData = secondHull.getHull();

        getHullCoveredObjects(firstHullData, secondHull, coveredList, k);
        getHullCoveredObjects(secondHullData, firstHull, coveredList, k);


        return !coveredList.isEmpty();
    }

    // kNHullPoints == 0 means all hull points are used for the coverage check
    public static void getHullCoveredObjects(List<LocalAbstractObject> hullSharedData, AbstractHullRepresentation hull, List<LocalAbstractObject> coveredData, int kNHullPoints) {
        // Fetched once per call and reused for every point.
        int[] hullIdxs = hull.getHullIdxs();
        for (LocalAbstractObject hullPoint : hullSharedData) {
            // With 12 hull indexes, kNHullPoints 0 checks against 12 and kNHullPoints 4 against 4.
            int hullPoints = kNHullPoints == 0 ? hullIdxs.length : kNHullPoints;
            if (hull.isExternalCovered(hullPoint, hullPoints, hullIdxs)) {
                // Deduplication scans coveredData linearly, making a pass quadratic in the number
                // of covered points.
                if (!isPointInList(hullPoint, coveredData)) {
                    coveredData.add(hullPoint);
                }
            }
        }
    }

    private static boolean isPointInList(LocalAbstractObject obj, List<LocalAbstractObject> covered) {
        for (LocalAbstractObject cov : covered) {
            // dataEquals compares object data, so distinct instances with equal data count as
            // duplicates.
            if (cov.dataEquals(obj)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Tests every object of each hull against all of the other hull's representatives and writes
     * matches without deduplication, so data-equal objects from both hulls are both written.
     */
    public static void printIntersectionPoints(HullRepresentation first, HullRepresentation second) {
        System.out.println("Points in intersection");
        // Overwrites the file each call.
        try (OutputStream out = new FileOutputStream("./intersection.txt", false)) {
            for (LocalAbstractObject obj : first.getObjects()) {
                if (second.isExternalCovered(obj, second.getRepresentativesCount(), second.getHullIdxs())) {
                    try {
                        // A failed write is printed and the loop moves on to the next object.
                        obj.write(out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (LocalAbstractObject obj : second.getObjects()) {
                if (first.isExternalCovered(obj, first.getRepresentativesCount(), first.getHullIdxs())) {
                    try {
                        obj.write(out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
