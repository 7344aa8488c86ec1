/*
 * Stand-in for the outside messif framework, which cannot be had here.
 */
package messif.algorithms;

import messif.operations.AbstractOperation;

/**
 * An algorithm that gives a navigation processor for some of its operations.
 */
public interface NavigationDirectory {
    /**
     * @param operation the operation to process
     * @return the processor of the operation, or null when the algorithm processes it itself
     */
    NavigationProcessor<? extends AbstractOperation> getNavigationProcessor(AbstractOperation operation);
}
