package mindex.algorithms;

import messif.algorithms.AlgorithmMethodException;
import messif.operations.AbstractOperation;

import mindex.MetricIndex;

/**
 * An operation that works directly on the M-Index structure; the caller supplies the subclasses.
 */
public abstract class AuxiliaryOperation extends AbstractOperation {
    /** class serial id for serialization */
    private static final long serialVersionUID = 1L;

    /**
     * Processes this operation on the index.
     * @param mIndex the index
     * @throws AlgorithmMethodException if the processing fails
     */
    public abstract void process(MetricIndex mIndex) throws AlgorithmMethodException;
}
