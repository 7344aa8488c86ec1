/*
 * Stand-in for the outside messif framework, which cannot be had here.
 */
package messif.algorithms;

import messif.operations.AbstractOperation;

/**
 * Processes one operation on an algorithm's structure.
 * @param <O> the class of the operation
 */
public interface NavigationProcessor<O extends AbstractOperation> {
    /**
     * Processes the whole operation.
     * @throws AlgorithmMethodException if the processing fails
     */
    void process() throws AlgorithmMethodException;
}
