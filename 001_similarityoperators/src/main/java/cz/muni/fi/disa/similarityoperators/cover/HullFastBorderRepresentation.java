package cz.muni.fi.disa.similarityoperators.cover;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import messif.objects.LocalAbstractObject;

/**
 * HullFastBorderRepresentation stores in its central (hull) points, all points
 * with RkNN count below appropriately chosen claim {@link #K_TO_THRESHOLD_RATIO}.
 * Improvement to {@link HullBorderRepresentation} is in part of coverage
 * optimalization, which is now not needed and the hull size is also limited. 
 *
 */
public class HullFastBorderRepresentation extends AbstractHullRepresentation<HullFastBorderRepresentation> {

    private static final float K_TO_THRESHOLD_RATIO = 0.7f;
    /**
     * Maximum hull size is limited by this constant.
     */
    public static final int MAX_HULL_SIZE = 150;

    /**
     * Representatives ordered by RkNN count. This is what we add one by one to
     * the hull until it is fully covered or the hull size limit is reached.
     * Order is by the second dimension = RkNN count.
     */
    private int[][] rnnCounts;

    public HullFastBorderRepresentation(List<LocalAbstractObject> data) {
        super(data);
    }

    public HullFastBorderRepresentation(PrecomputedDistances shared) {
        super(shared);
    }

    @Override
    protected void select() {
        int k = shared.getObjectCount() >= 200 ? 50 : shared.getObjectCount() / 4;
        int kThreshold = (int) (K_TO_THRESHOLD_RATIO * k);

        initReverseNNCounts(k, kThreshold);

        // Fill the hull with the three lowest RkNN objects first
        hull.add(shared.getObject(rnnCounts[0][0]));
        hull.add(shared.getObject(rnnCounts[1][0]));
        hull.add(shared.getObject(rnnCounts[2][0]));
        setCoveredByHull();

        float bestScore = getCoverageScore();
        // Index 2 stands for the starting three-object hull. Hull position i matches loop step i,
        // because objects are only appended.
        int bestIndex = 2;

        // Besides the reasons from the base version, this also stops at MAX_HULL_SIZE, so the hull
        // never holds more than 150 objects.
        for (int i = 3; !isAllCovered() && i < rnnCounts.length && (rnnCounts[i][1] < kThreshold) && i < MAX_HULL_SIZE; i++) {
            LocalAbstractObject o = shared.getObject(rnnCounts[i][0]);
            hull.add(o);
            setCoveredByHull();
            float score = getCoverageScore();
            // Using >= keeps the largest hull among those with the best score.
            if (score >= bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }
        // drop the objects added after the best scoring hull
        while (hull.size()-1 > bestIndex)
            hull.remove(hull.size()-1);

        setCoveredByHull();
        System.err.println("Border hull: " + hull.size() + " objects");
        System.err.println("Coverage: " + Math.round(getCoverage() * 100) + "%");
        System.err.println("Cov ratio: " + getCoverageScore());
    }

    private void initReverseNNCounts(int k, int kThreshold) {
        long start = System.nanoTime();
        // rnnCounts = reverse nearest neighbour counts
        rnnCounts = new int[shared.getObjectCount()][2]; // init all to 0 by default
        int[] allData = new int[shared.getObjectCount()];
        for (int i = 0; i < shared.getObjectCount(); i++) {
            allData[i] = i;
            rnnCounts[i] = new int[]{i, 0};
        }
        // count RNNs
        for (int i = 0; i < shared.getObjectCount(); i++) {
            int[] knns = getKNNIndexes(i, k, allData);
            for (int idx : knns) {
                rnnCounts[idx][1]++;
            }
        }
        
        // hull is wrapped as one single element, so this shuffle changes nothing. Ties in
        // rnnCounts keep index order.
        Collections.shuffle(Arrays.asList(hull));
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
