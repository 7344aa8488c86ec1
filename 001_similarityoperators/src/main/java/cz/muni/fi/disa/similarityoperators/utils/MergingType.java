package cz.muni.fi.disa.similarityoperators.utils;

/**
 * Method of merging all groups from each node to all groups
 */
public enum MergingType {

    /**
     * Perform no merging and keep independent groups
     */
    NONE,

    /**
     * Merge all groups based on objects and the distances between closest representatives of objects
     */
    BASIC,

    /**
     * Merge all groups based on composite object
     */
    SUM_BASED
}
