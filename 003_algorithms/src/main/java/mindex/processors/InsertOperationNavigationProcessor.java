package mindex.processors;

import messif.algorithms.AlgorithmMethodException;
import messif.algorithms.NavigationProcessor;
import messif.objects.LocalAbstractObject;
import messif.operations.data.BulkInsertOperation;

import mindex.MetricIndex;

/**
 * Inserts the objects of a {@link BulkInsertOperation}. Its parameter
 * {@code weightedVoronoiParentPPP} (a short array) makes every object's permutation start with
 * that prefix.
 */
public class InsertOperationNavigationProcessor implements NavigationProcessor<BulkInsertOperation> {
    /** The name of the operation parameter with the prefix the permutations must start with */
    public static final String PARAM_PARENT_PPP = "weightedVoronoiParentPPP";

    private final MetricIndex mIndex;
    private final BulkInsertOperation operation;

    /**
     * @param mIndex the index
     * @param operation the operation
     */
    public InsertOperationNavigationProcessor(MetricIndex mIndex, BulkInsertOperation operation) {
        this.mIndex = mIndex;
        this.operation = operation;
    }

    @Override
    public void process() throws AlgorithmMethodException {
        // Null when the parameter is absent; the null is passed on to insert as it is.
        short[] parentPPP = (short[]) operation.getParameter(PARAM_PARENT_PPP);
        for (LocalAbstractObject object : operation.getInsertedObjects()) {
            // Objects are inserted one at a time in the operation's order. An exception ends the
            // loop before endOperation, with the earlier objects already inserted.
            mIndex.insert(object, parentPPP);
        }
        operation.endOperation();
    }
}
