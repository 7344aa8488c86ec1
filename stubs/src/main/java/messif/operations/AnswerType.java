/*
 * Stand-in for the outside messif framework, which cannot be had here.
 */
package messif.operations;

/**
 * What the answer of a query holds.
 */
public enum AnswerType {
    /** the stored objects themselves */
    ORIGINAL_OBJECTS
}
