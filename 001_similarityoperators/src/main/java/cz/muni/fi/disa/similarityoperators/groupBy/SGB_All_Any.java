/*
 * Declares SGB_All_Any, a class with no members, so it has no behaviour.
 */
package cz.muni.fi.disa.similarityoperators.groupBy;

public class SGB_All_Any {
}
