package mcda.commons.gait.domain;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A recorded motion: the distance series of each landmark couple (one value per frame), and what
 * workers find in it, each stored under the worker's identification name.
 */
public class Motion {
	private final Map<Integer, float[]> dtdsByLandmarkCoupleId = new HashMap<Integer, float[]>();
	private final Map<String, Object> spans = new LinkedHashMap<String, Object>();
	private final Map<String, int[]> markers = new LinkedHashMap<String, int[]>();

	/**
	 * @param landmarkCoupleId the id of the landmark couple, e.g. 1 for the left and right foot
	 * @param dtds the distance of the couple in each frame
	 */
	public void setDtdsByLandmarkCoupleId(int landmarkCoupleId, float[] dtds) {
		dtdsByLandmarkCoupleId.put(landmarkCoupleId, dtds);
	}

	/**
	 * @param landmarkCoupleId the id of the landmark couple
	 * @return the distance of the couple in each frame, or null if it is not set
	 */
	public float[] getDtdsByLandmarkCoupleId(int landmarkCoupleId) {
		return dtdsByLandmarkCoupleId.get(landmarkCoupleId);
	}

	/**
	 * @return the spans found by workers, keyed by the worker's identification name
	 */
	public Map<String, Object> getSpans() {
		return spans;
	}

	/**
	 * @return the marked frames found by marker workers, keyed by the worker's identification name
	 */
	public Map<String, int[]> getMarkers() {
		return markers;
	}
}
