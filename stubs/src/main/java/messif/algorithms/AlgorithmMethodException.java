/*
 * Stand-in for the outside messif framework, which cannot be had here.
 */
package messif.algorithms;

/**
 * Thrown when an algorithm fails to process an operation.
 */
public class AlgorithmMethodException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param cause the cause of the failure
     */
    public AlgorithmMethodException(Throwable cause) {
        super(cause);
    }
}
