/*
 * Contract for locating extreme points of a float series, returned as index lists.
 */
package mcda.commons.analysis;

import java.util.List;

public interface ExtremeFinder {
	List<Integer> findExtremes(float[] titledSeries);
}
