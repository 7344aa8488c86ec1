package cz.muni.fi.disa.similarityoperators.utils;

/**
 * Type of classification of overlaps when building ground truth for evaluation of a distributed algorithm.
 *
 */
public enum OverlapType {
    /** 
     * Always classify as similar
     */
    JOIN_ANY,
    /** 
     * When overlap found, remove objects from existing groups of all sites and create a new group 
     */
    FORM_NEW_GROUP,
    /** 
     * When overlap found, do not classify objects (do not include them into ground truth)
     */
    ELIMINATE
}
