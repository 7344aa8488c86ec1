package cz.muni.fi.disa.similarityoperators.cover;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import messif.objects.LocalAbstractObject;

/**
 * HullBorderRepresentation stores in its central (hull) points, all points with
 * RkNN count below appropriately chosen claim {@link #K_TO_THRESHOLD_RATIO}.
 *
 */
public class HullBorderRepresentation extends AbstractHullRepresentation<HullFastBorderRepresentation> {

    private static final float K_TO_THRESHOLD_RATIO = 0.7f;
    /**
     * Representatives ordered by RkNN count. This is what we add one by one to
     * the hull until it is fully covered or the RkNN count threshold is reached.
     * Order is by the second dimension = RkNN count.
     */
    private int[][] rnnCounts;

    public HullBorderRepresentation(List<LocalAbstractObject> data) {
        super(data);
    }

    public HullBorderRepresentation(PrecomputedDistances shared) {
        super(shared);
    }

    @Override
    protected void select() {
        // For example, 100 objects give k = 25 and kThreshold = 17; from 200 objects up, k is
        // fixed at 50 and kThreshold at 35.
        int k = shared.getObjectCount() >= 200 ? 50 : shared.getObjectCount() / 4;
        int kThreshold = (int) (K_TO_THRESHOLD_RATIO * k);

        initReverseNNCounts(k, kThreshold);

        // Fill the hull with the three lowest RkNN objects first
        hull.add(shared.getObject(rnnCounts[0][0]));
        // Needs at least three objects, or this throws ArrayIndexOutOfBoundsException.
        hull.add(shared.getObject(rnnCounts[1][0]));
        hull.add(shared.getObject(rnnCounts[2][0]));
        setCoveredByHull();
        float bestCoverage = getCoverage(), coverage;

        int prevRnnCount = 0;
        // Stops when everything is covered, when the candidates run out, or at the first object
        // whose RkNN count reaches the threshold. This works because rnnCounts is sorted
        // ascending.
        for (int i = 3; !isAllCovered() && i < rnnCounts.length && (rnnCounts[i][1] < kThreshold); i++) {
            if (rnnCounts[i][1] != prevRnnCount) {
                prevRnnCount = rnnCounts[i][1];
                System.err.println("Current RkNN value: " + prevRnnCount + " Threshold: " + kThreshold + " Obj index: " + i);
            }
            LocalAbstractObject o = shared.getObject(rnnCounts[i][0]);
            hull.add(o);
            setCoveredByHull();
            coverage = getCoverage();
            if (coverage >= bestCoverage) {
                bestCoverage = coverage;
                System.err.println("Current coverage: " + bestCoverage + " Hull size: " + hull.size());
            } else {
                // Coverage dropped, so try removing one hull object.
                bestCoverage = optimize(bestCoverage); // possibily remove some hull point to improve coverage; bestCoverage is not increased most of the time
            }
        }

        setCoveredByHull();
        System.err.println("Border hull: " + hull.size() + " objects");
        System.err.println("Coverage: " + Math.round(getCoverage() * 100) + "%");
        System.err.println("Cov ratio: " + getCoverageScore());
    }

    /**
     * Detects whether some object can be removed from {@link #hull} to obtain
     * better coverage. If not, then the {@link #hull} remains the same.
     * {@link #setCoveredByHull()} is called in the end.
     *
     * @param coverageBest current best coverage achieved, adjusted as a result
     * of this method
     * @return optimized best coverage
     */
    private float optimize(float coverageBest) {
        int indexBest = -1;
        float cvg;
        // The last hull object, which is the one just added, is never tried for removal. Each
        // trial puts the object back at the same index, so the order is kept.
        for (int i = 0; i < hull.size() - 1; i++) {
            LocalAbstractObject hoRemoved = hull.remove(i);
            setCoveredByHull();
            cvg = getCoverage();
            // Strictly greater, so on a tie the earliest index wins and an equal score leaves the
            // hull alone.
            if (cvg > coverageBest) {
                coverageBest = cvg;
                indexBest = i;
            }
            hull.add(i, hoRemoved);
        }
        if (indexBest >= 0) {
            hull.remove(indexBest);
            setCoveredByHull();
            System.err.print("# Removed hull object at " + indexBest + " to increase coverage: ");
            System.err.println(toString());
        } else {
            setCoveredByHull(); // hull unchanged
        }

        return coverageBest;
    }

    private void initReverseNNCounts(int k, int kThreshold) {

        long start = System.nanoTime();
        // rnnCounts = reverse nearest neighbour counts
        rnnCounts = new int[shared.getObjectCount()][2]; // init all to 0 by default
        // Every object is a candidate neighbour for every other.
        int[] allData = new int[shared.getObjectCount()];
        for (int i = 0; i < shared.getObjectCount(); i++) {
            allData[i] = i;
            rnnCounts[i] = new int[]{i, 0};
        }
        // count RNNs
        for (int i = 0; i < shared.getObjectCount(); i++) {
            int[] knns = getKNNIndexes(i, k, allData);
            for (int idx : knns) {
                // An object's count is how many other objects list it among their k nearest. A low
                // count marks a border object.
                rnnCounts[idx][1]++;
            }
        }

        // The sort is stable, so objects with equal counts stay in index order.
        Arrays.sort(rnnCounts, (o1, o2) -> Integer.compare(o1[1], o2[1]));
        System.err.println("RnnCounts took: " + (System.nanoTime() - start) / 1_000_000f + " msec");

        Map<Integer, Integer> hist = new TreeMap<>(); // debug
        int objsUpToThreshold = 0;
        for (int[] cnt : rnnCounts) {
            hist.put(cnt[1], hist.getOrDefault(cnt[1], 0) + 1); // debug
            if (cnt[1] < kThreshold) {
                objsUpToThreshold++;
            }
        }
        System.err.println("RkNN counts histogram: " + hist);
        System.err.println("Objects up to kThreshold " + kThreshold + ": " + objsUpToThreshold);
    }
}
