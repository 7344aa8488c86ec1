/*
 * Builds a hull from the data in its stored order instead of by distance: it grows a prefix of the
 * objects one at a time, scores each prefix with the coverage score, and finally keeps the
 * best-scoring prefix.
 */
package cz.muni.fi.disa.similarityoperators.cover;

import java.util.List;

import messif.objects.LocalAbstractObject;

public class HullPreselectedRepresentation extends AbstractHullRepresentation<HullPreselectedRepresentation> {

    public static final int MAX_HULL_SIZE = 150;

    public HullPreselectedRepresentation(List<LocalAbstractObject> data) {
        super(data);
    }

    public HullPreselectedRepresentation(PrecomputedDistances shared) {
        super(shared);
    }

    @Override
    protected void select() {
        hull.add(shared.getObject(0));
        hull.add(shared.getObject(1));
        hull.add(shared.getObject(2));
        setCoveredByHull();
        float bestScore = getCoverageScore();
        int bestIndex = 2;
        // Growth stops once everything is covered, the data runs out or the index reaches
        // MAX_HULL_SIZE; because object i always lands at hull position i, bestIndex is also a
        // hull position.
        for (int i = 3; !isAllCovered() && i < shared.getObjectCount() && i < MAX_HULL_SIZE; i++) {
            LocalAbstractObject o = shared.getObject(i);
            hull.add(o);
            setCoveredByHull();
            float score = getCoverageScore();

            // Using >= lets a later prefix with an equal score win: scores 0.5, 0.7, 0.7 for sizes
            // 3, 4, 5 give bestIndex 4 and keep five objects.
            if (score >= bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }
        // Drops every object added after the best prefix, so the hull ends with bestIndex + 1
        // objects.
        while (hull.size() - 1 > bestIndex) {
            hull.remove(hull.size() - 1);
        }
        setCoveredByHull();
        System.err.println("Preselected hull: " + hull.size() + " objects");
        System.err.println("Coverage: " + Math.round(getCoverage() * 100) + "%");
        System.err.println("Cov ratio: " + getCoverageScore());
    }
}
