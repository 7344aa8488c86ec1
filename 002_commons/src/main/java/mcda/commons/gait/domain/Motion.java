/*
 * Holds a motion's distance series, keyed by landmark couple id, and the live maps in which
 * workers store what they find under their names, so a later worker can read an earlier one's
 * spans or marker frames.
 */
package mcda.commons.gait.domain;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A recorded motion: a distance series per landmark couple, and what workers find in it.
 */
public class Motion {
	private final Map<Integer, float[]> dtdsByLandmarkCoupleId = new HashMap<Integer, float[]>();
	/**
	 * Values are untyped; readers cast them (the tests read a List of SpanRange), and insertion
	 * order is kept.
	 */
	private final Map<String, Object> spans = new LinkedHashMap<String, Object>();
	private final Map<String, int[]> markers = new LinkedHashMap<String, int[]>();

	public void setDtdsByLandmarkCoupleId(int landmarkCoupleId, float[] dtds) {
		dtdsByLandmarkCoupleId.put(landmarkCoupleId, dtds);
	}

	public float[] getDtdsByLandmarkCoupleId(int landmarkCoupleId) {
		// Null for an id never set.
		return dtdsByLandmarkCoupleId.get(landmarkCoupleId);
	}

	public Map<String, Object> getSpans() {
		return spans;
	}

	public Map<String, int[]> getMarkers() {
		return markers;
	}
}
