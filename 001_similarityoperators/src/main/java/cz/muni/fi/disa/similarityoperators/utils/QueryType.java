package cz.muni.fi.disa.similarityoperators.utils;

/**
 * Type of query executed on overlapping representations.
 *
 */
public enum QueryType {
    /**
     * The constant names are used as they stand, so renaming them would change their names
     * wherever they are referenced by name.
     */
    kNN,
    RANGE
}
