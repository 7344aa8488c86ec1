/*
 * Builds union hulls either from the hull points of two hulls of the same kind or from a
 * precomputed-distance set holding all shared data. Each result is a freshly built hull whose kind
 * matches the inputs; parameters that could differ between the two hulls come from the first.
 * CheckCoveredByHull verifies a union by listing every shared object it fails to cover.
 */
package cz.muni.fi.disa.similarityoperators.operations;

import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation;
import cz.muni.fi.disa.similarityoperators.cover.HullKNHPRepresentation;
import cz.muni.fi.disa.similarityoperators.cover.HullMHPRepresentation;
import cz.muni.fi.disa.similarityoperators.cover.HullOptimizedRepresentation;
import cz.muni.fi.disa.similarityoperators.cover.HullOptimizedRepresentationV2;
import cz.muni.fi.disa.similarityoperators.cover.HullRepresentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import messif.objects.LocalAbstractObject;

public final class Union {

    private Union() {}

    /**
     * Concatenates both hull point lists without removing duplicates; minHullPoints and
     * kNearestHullPoints come from the first hull only.
     */
    public static HullRepresentation ComputeUnionOnHullPoints(HullKNHPRepresentation firstHull, HullKNHPRepresentation secondHull) {
        List<LocalAbstractObject> hullPoints = new ArrayList<>();
        hullPoints.addAll(firstHull.getHull());
        hullPoints.addAll(secondHull.getHull());

        return new HullKNHPRepresentation(hullPoints, firstHull.getMinHullPoints(), firstHull.getkNearestHullPoints()).build();
    }

    public static HullRepresentation ComputeUnionOnHullPoints(HullMHPRepresentation firstHull, HullMHPRepresentation secondHull) {
        List<LocalAbstractObject> hullPoints = new ArrayList<>();
        hullPoints.addAll(firstHull.getHull());
        hullPoints.addAll(secondHull.getHull());

        return new HullMHPRepresentation(hullPoints, firstHull.getMinHullPoints()).build();
    }

    public static HullRepresentation ComputeUnionOnHullPoints(HullOptimizedRepresentationV2 firstHull, HullOptimizedRepresentationV2 secondHull) {
        List<LocalAbstractObject> hullPoints = new ArrayList<>();
        hullPoints.addAll(firstHull.getHull());
        hullPoints.addAll(secondHull.getHull());

        return new HullOptimizedRepresentationV2(hullPoints).build();
    }

    public static HullRepresentation ComputeUnionOnHullPoints(HullOptimizedRepresentation firstHull, HullOptimizedRepresentation secondHull) {
        List<LocalAbstractObject> hullPoints = new ArrayList<>();
        hullPoints.addAll(firstHull.getHull());
        hullPoints.addAll(secondHull.getHull());

        return new HullOptimizedRepresentation(hullPoints).build();
    }

    /**
     * Chosen by compile-time type, so hull subclasses referenced as HullRepresentation get a plain
     * HullRepresentation back.
     */
    public static HullRepresentation ComputeUnionOnHullPoints(HullRepresentation firstHull, HullRepresentation secondHull) {
        List<LocalAbstractObject> hullPoints = new ArrayList<>();
        hullPoints.addAll(firstHull.getHull());
        hullPoints.addAll(secondHull.getHull());

        return new HullRepresentation(hullPoints).build();
    }


    /**
     * Only the exact string "V2" selects HullOptimizedRepresentationV2; any other value builds a
     * HullOptimizedRepresentation.
     */
    public static HullRepresentation ComputeUnionOnData(AbstractRepresentation.PrecomputedDistances shared, String version) {
        if (version.equals("V2")) {
            return new HullOptimizedRepresentationV2(shared).build();
        }
        else {
            return new HullOptimizedRepresentation(shared).build();
        }
    }

    public static HullRepresentation ComputeUnionOnData(AbstractRepresentation.PrecomputedDistances shared, int minHullPoints) {
        return new HullMHPRepresentation(shared, minHullPoints).build();
    }

    public static HullRepresentation ComputeUnionOnData(AbstractRepresentation.PrecomputedDistances shared, int minHullPoints, int kNHullPoints) {
        return new HullKNHPRepresentation(shared, minHullPoints, kNHullPoints).build();
    }

    public static HullRepresentation ComputeUnionOnData(AbstractRepresentation.PrecomputedDistances shared) {
        return new HullRepresentation(shared).build();
    }
    
    // prints objects not covered by the hull; always returns true
    public static boolean CheckCoveredByHull(AbstractRepresentation.PrecomputedDistances shared, HullRepresentation union, int kNHullPoints) {
        boolean contained = true;
        
        // kNHullPoints is used only when non-zero and not above the representative count,
        // otherwise all representatives are used; with 10 representatives, 4 gives 4, while 0 or
        // 15 give 10.
        int kNN = kNHullPoints != 0 && kNHullPoints <= union.getRepresentativesCount() ? kNHullPoints : union.getRepresentativesCount();
        for (int i = 0; i < shared.getObjectCount(); i++) {
            // Uncovered objects go to standard output; a write failure is printed and checking
            // continues.
            if (!union.isExternalCovered(shared.getObject(i), kNN)) {
                try {
                    shared.getObject(i).write(System.out);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        return contained;
    }
}
