package mindex.processors;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import messif.algorithms.AlgorithmMethodException;
import messif.algorithms.NavigationProcessor;
import messif.objects.LocalAbstractObject;
import messif.objects.impl.ObjectFeatureQuantized;
import messif.operations.query.QuantizeOperation;

import mindex.MetricIndex;
import mindex.navigation.MIndexLeafCell;

/**
 * Processes a {@link QuantizeOperation}: assigns each object to the bucket of its closest leaf
 * cell. The distance of an object to a leaf is the object's distance to its closest pivot plus the
 * leaf's promise (see {@link ApproxNavigationProcessor}), so its own leaf is the closest. With the
 * type parameter set to soft, the object is also assigned to at most {@value #PARAM_MAX} more
 * leaves whose distance is at most the closest one plus {@value #PARAM_DIST}, or times
 * {@value #PARAM_RATIO}. Each assignment answers a quantized object whose first key is the bucket
 * id, ranked by that distance.
 */
public class SoftQuantizeOperationNavigationProcessor implements NavigationProcessor<QuantizeOperation> {
    /** The name of the parameter with the type of the assignment */
    public static final String PARAM_TYPE = "quantizeType";
    /** The soft type of the assignment */
    public static final String PARAM_TYPE_SOFT = "soft";
    /** The name of the parameter with the distance added to the closest one (a number) */
    public static final String PARAM_DIST = "softDistance";
    /** The name of the parameter with the ratio to the closest distance (a number) */
    public static final String PARAM_RATIO = "softRatio";
    /** The name of the parameter with the maximal number of additional assignments (a number) */
    public static final String PARAM_MAX = "softMaxAssignments";

    private final MetricIndex mIndex;
    private final QuantizeOperation operation;

    /**
     * @param mIndex the index
     * @param operation the operation
     */
    public SoftQuantizeOperationNavigationProcessor(MetricIndex mIndex, QuantizeOperation operation) {
        this.mIndex = mIndex;
        this.operation = operation;
    }

    @Override
    public void process() throws AlgorithmMethodException {
        // Compared from the constant's side, so an absent type counts as hard assignment.
        boolean soft = PARAM_TYPE_SOFT.equals(operation.getParameter(PARAM_TYPE));
        Number dist = (Number) operation.getParameter(PARAM_DIST);
        Number ratio = (Number) operation.getParameter(PARAM_RATIO);
        Number max = (Number) operation.getParameter(PARAM_MAX);
        for (LocalAbstractObject object : operation.getObjects()) {
            float[] queryDists = mIndex.getPPCalculator().computeDistances(object);
            float minDist = Float.MAX_VALUE;
            // The distance to the closest pivot is added to every leaf's penalty, so it shifts all
            // distances without changing their order.
            for (float d : queryDists) minDist = Math.min(minDist, d);
            PriorityQueue<ApproxNavigationProcessor.RankedCell> queue = ApproxNavigationProcessor.RankedCell.queueOfRoot(mIndex, queryDists);
            List<ApproxNavigationProcessor.RankedCell> leaves = new ArrayList<>();
            ApproxNavigationProcessor.RankedCell next;
            // All leaves are drained, so every object ranks the whole tree, even in hard mode.
            while ((next = ApproxNavigationProcessor.RankedCell.pollLeaf(queue, mIndex, queryDists)) != null) {
                leaves.add(next);
            }
            // With no leaves, the object gets no assignment.
            if (leaves.isEmpty()) continue;
            double closest = minDist + leaves.get(0).penalty;
            int additional = 0;
            for (ApproxNavigationProcessor.RankedCell leaf : leaves) {
                double d = minDist + leaf.penalty;
                // The first leaf is always assigned and does not count toward the maximum.
                if (leaf != leaves.get(0)) {
                    // Leaves come in ascending distance, so the first leaf that fails a bound ends
                    // the loop.
                    if (!soft || (max != null && additional >= max.intValue())) break;
                    // Stops only when d exceeds both bounds, and an absent bound counts as
                    // exceeded. With neither set, no extra leaf is assigned. For example, closest
                    // 4, dist 1 and ratio 1.5 accept a leaf at 5.5 by the ratio (≤ 6) but stop at
                    // 6.5.
                    if ((dist == null || d > closest + dist.doubleValue()) && (ratio == null || d > closest * ratio.doubleValue())) break;
                    additional++;
                }
                // The cast holds because pollLeaf returns only MIndexLeafCell instances or null.
                int bucketId = ((MIndexLeafCell) leaf.cell).getStorage().getBucketID();
                operation.addToAnswer(new ObjectFeatureQuantized(bucketId), (float) d);
            }
        }
        operation.endOperation();
    }
}
