package mindex.processors;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.logging.Level;

import messif.algorithms.AlgorithmMethodException;
import messif.algorithms.NavigationProcessor;
import messif.objects.LocalAbstractObject;
import messif.objects.util.AbstractObjectIterator;
import messif.objects.util.RankedAbstractObject;
import messif.operations.query.KNNQueryOperation;
import messif.statistics.OperationStatistics;
import messif.statistics.StatisticRefCounter;

import mindex.MIndexPP;
import mindex.MetricIndex;
import mindex.MetricIndexes;
import mindex.navigation.MIndexLeafCell;
import mindex.navigation.VoronoiCell;
import mindex.navigation.VoronoiInternalCell;

/**
 * Processes a {@link KNNQueryOperation}: visits the leaf cells in the order of their promise
 * (the sum, over the levels of the cell's prefix, of how much farther the query is from the
 * prefix's pivot than from the closest pivot still free on that level; where the index assigns
 * objects by the weights of a node, the distances to its children's pivots are weighted the same
 * way, so the leaf an insert of the query reaches comes first). The answer is exact unless
 * the operation's parameter {@code maxAccessedObjects} stops the search once that many objects
 * have been accessed.
 */
public class ApproxNavigationProcessor implements NavigationProcessor<KNNQueryOperation> {
    /** The name of the operation parameter limiting the number of accessed objects */
    public static final String PARAM_MAX_ACCESSED_OBJECTS = "maxAccessedObjects";
    /** The name of the statistic counting the queries that visited each leaf cell */
    public static final String STAT_QUERY_FREQUENCY = "QueryFrequency";

    /** The number of digits of each pivot in a cell's key, negative when frequencies are not kept */
    private static volatile int queryFrequencyPadding = -1;

    private final MetricIndex mIndex;
    private final KNNQueryOperation operation;

    /**
     * @param mIndex the index
     * @param operation the operation
     */
    public ApproxNavigationProcessor(MetricIndex mIndex, KNNQueryOperation operation) {
        this.mIndex = mIndex;
        this.operation = operation;
    }

    /**
     * Starts counting, in the statistic {@value #STAT_QUERY_FREQUENCY}, the queries that visit each
     * leaf cell, keyed by the cell's prefix with each pivot padded by zeros to paddingLen digits
     * and joined by '-' (e.g. "003-001"). The counts start from the file, a key and a count on
     * each line.
     * @param frequencyFile the file of initial counts, or null
     * @param paddingLen the number of digits of each pivot in a key
     */
    public static void initQueryFrequency(String frequencyFile, int paddingLen) {
        StatisticRefCounter counter = StatisticRefCounter.getStatistics(STAT_QUERY_FREQUENCY);
        // Cleared first so counts of an earlier run are not added to the file's counts.
        counter.clear();
        if (frequencyFile != null) {
            try {
                for (String line : Files.readAllLines(Paths.get(frequencyFile))) {
                    // Lines without exactly two whitespace-separated fields are skipped. A count
                    // that is not a number ends the reading with a warning, keeping the counts
                    // added so far.
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length == 2) counter.add(parts[0], Long.parseLong(parts[1]));
                }
            } catch (IOException | NumberFormatException e) {
                MetricIndexes.logger.log(Level.WARNING, "Cannot read query frequencies from " + frequencyFile, e);
            }
        }
        // Set last, so process() starts counting only once the counter has been reset and filled.
        queryFrequencyPadding = paddingLen;
    }

    /**
     * @param ppp the prefix of a cell
     * @param paddingLen the number of digits of each pivot
     * @return the key of the cell in the query frequency statistic
     */
    public static String getCellKey(short[] ppp, int paddingLen) {
        StringBuilder sb = new StringBuilder();
        for (short p : ppp) {
            if (sb.length() > 0) sb.append('-');
            // The width is at least 1, because a format of "%0d" or "%00d" throws. For example,
            // prefix {3, 1} with padding 3 gives "003-001".
            sb.append(String.format("%0" + Math.max(1, paddingLen) + "d", p));
        }
        return sb.toString();
    }

    /**
     * A cell with its penalty; the lower the penalty, the more promising the cell.
     */
    static final class RankedCell implements Comparable<RankedCell> {
        final VoronoiCell<LocalAbstractObject> cell;
        final float penalty;

        RankedCell(VoronoiCell<LocalAbstractObject> cell, float penalty) {
            this.cell = cell;
            this.penalty = penalty;
        }

        @Override
        public int compareTo(RankedCell o) {
            // Ascending, so the queue hands out the lowest penalty first; equal penalties come out
            // in no fixed order.
            return Float.compare(penalty, o.penalty);
        }

        /** A queue of the root's children with their penalties. */
        static PriorityQueue<RankedCell> queueOfRoot(MetricIndex mIndex, float[] queryDists) {
            PriorityQueue<RankedCell> queue = new PriorityQueue<>();
            // The root gets penalty 0 and is expanded at once, so it is never queued itself.
            addChildren(queue, new RankedCell(mIndex.getVoronoiCellTree(), 0), mIndex, queryDists);
            return queue;
        }

        /** Removes the most promising leaf, expanding the internal cells before it; null when none is left. */
        static RankedCell pollLeaf(PriorityQueue<RankedCell> queue, MetricIndex mIndex, float[] queryDists) {
            RankedCell next;
            // Internal cells are expanded instead of returned. A child whose pivot is not in the
            // prefix has a penalty at least the parent's, so the queue stays best-first.
            while ((next = queue.poll()) != null && !(next.cell instanceof MIndexLeafCell)) {
                addChildren(queue, next, mIndex, queryDists);
            }
            return next;
        }

        /** Adds the children of an internal cell to the queue with their penalties. */
        static void addChildren(PriorityQueue<RankedCell> queue, RankedCell parent, MetricIndex mIndex, float[] queryDists) {
            short[] ppp = parent.cell.getPppForReading();
            float[] dists = mIndex.getPPCalculator().getAssignmentDistances(queryDists, ppp);
            // minFree is the smallest distance to a pivot outside the prefix. For example, dists
            // {2, 5, 1} and prefix {2} give minFree 2: child 0 costs parent + 0, child 1 parent +
            // 3.
            float minFree = Float.MAX_VALUE;
            for (short i = 0; i < dists.length; i++) {
                boolean inPrefix = false;
                for (short p : ppp) inPrefix |= p == i;
                if (!inPrefix) minFree = Math.min(minFree, dists[i]);
            }
            VoronoiInternalCell<LocalAbstractObject> internal = (VoronoiInternalCell<LocalAbstractObject>) parent.cell;
            for (Iterator<Map.Entry<Short, VoronoiCell<LocalAbstractObject>>> it = internal.getChildNodes(); it.hasNext();) {
                Map.Entry<Short, VoronoiCell<LocalAbstractObject>> e = it.next();
                // The child's pivot indexes dists, so every key must be below the number of
                // pivots.
                queue.add(new RankedCell(e.getValue(), parent.penalty + dists[e.getKey()] - minFree));
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void process() throws AlgorithmMethodException {
        OperationStatistics stats = OperationStatistics.getLocalThreadStatistics();
        LocalAbstractObject query = operation.getQueryObject();
        // The pivot distances are computed once per query and reused for all levels.
        float[] queryDists = mIndex.getPPCalculator().computeDistances(query);
        stats.add("DistanceComputations", queryDists.length);
        Integer maxAccessed = (Integer) operation.getParameter(PARAM_MAX_ACCESSED_OBJECTS);
        // Read once, so a concurrent initQueryFrequency does not change the setting partway
        // through a query.
        int padding = queryFrequencyPadding;
        // Keyed by instance, so equal but distinct objects each keep their own leaf.
        Map<LocalAbstractObject, VoronoiCell<LocalAbstractObject>> answerCells = new IdentityHashMap<>();
        PriorityQueue<RankedCell> queue = RankedCell.queueOfRoot(mIndex, queryDists);
        int accessed = 0;
        RankedCell next;
        // The limit is checked only between leaves, so the last leaf is read whole. With a limit
        // of 1 and a 20-object leaf, 20 objects are accessed.
        while ((maxAccessed == null || accessed < maxAccessed) && (next = RankedCell.pollLeaf(queue, mIndex, queryDists)) != null) {
            stats.add("Node.Leaf.Visited", 1);
            if (padding >= 0) {
                StatisticRefCounter.getStatistics(STAT_QUERY_FREQUENCY).add(getCellKey(next.cell.getPppForReading(), padding), 1);
            }
            for (AbstractObjectIterator<LocalAbstractObject> it = next.cell.getAllObjects(); it.hasNext();) {
                LocalAbstractObject o = it.next();
                accessed++;
                // Filtered objects still count as accessed.
                if (mIndex.isUsePivotFiltering() && isFiltered(o, queryDists, operation.getAnswerThreshold())) {
                    stats.add("Accessed.Filtered", 1);
                    continue;
                }
                stats.add("DistanceComputations", 1);
                // Only objects accepted at the time are recorded. One dropped from the answer
                // later stays in the map but is not credited below.
                if (operation.addToAnswer(o, query.getDistance(o))) answerCells.put(o, next.cell);
            }
        }
        stats.add("Accessed.Objects", accessed);
        stats.add("Answer.Count", operation.getAnswerCount());
        for (Iterator<RankedAbstractObject> it = operation.getAnswer(); it.hasNext();) {
            // Credits usefulness only for the final answer, one per object, to its leaf and all
            // ancestors.
            answerCells.get(it.next().getObject()).addNodeUsefulness(1);
        }
        operation.endOperation();
    }

    /** Whether some pivot shows by the triangle inequality that the object is beyond the radius. */
    private static boolean isFiltered(LocalAbstractObject o, float[] queryDists, float radius) {
        MIndexPP pp = MetricIndexes.readMIndexPP(o);
        // An infinite radius filters nothing, and neither does an object without precomputed pivot
        // distances.
        if (pp == null || radius == Float.POSITIVE_INFINITY) return false;
        for (int i = 0; i < queryDists.length; i++) {
            // By the triangle inequality |d(q,p) - d(o,p)| ≤ d(q,o). For example, d(q,p) = 10,
            // d(o,p) = 3 and radius 5 give 7 > 5, so o lies beyond the radius.
            if (Math.abs(queryDists[i] - pp.getPrecompDist(i)) > radius) return true;
        }
        return false;
    }
}
