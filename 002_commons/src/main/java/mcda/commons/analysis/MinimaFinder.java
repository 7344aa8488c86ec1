package mcda.commons.analysis;

import java.util.ArrayList;
import java.util.List;

import mcda.commons.constants.KinectMeasureConstants;

/**
 * Finds the frames lower than all others within {@link KinectMeasureConstants#MINIMA_FINDER_ALFA}
 * frames on either side, the series' ends excluded. Kinect data repeats values, so with the kinect
 * flag the first frame of a flat bottom counts too.
 */
public class MinimaFinder implements ExtremeFinder {
	private final boolean kinect;

	public MinimaFinder(boolean kinect) {
		this.kinect = kinect;
	}

	@Override
	public List<Integer> findExtremes(float[] titledSeries) {
		int alfa = KinectMeasureConstants.MINIMA_FINDER_ALFA;
		List<Integer> minima = new ArrayList<Integer>();
		// The first and last frames are never reported.
		for (int i = 1; i < titledSeries.length - 1; i++) {
			boolean isMinimum = true;
			int to = Math.min(titledSeries.length - 1, i + alfa);
			// The window is clipped to the series, so frames near an end are compared with fewer
			// neighbours.
			for (int j = Math.max(0, i - alfa); j <= to && isMinimum; j++) {
				if (j < i) {
					// Earlier frames must always be strictly higher. In kinect mode only later
					// frames may be equal, so for 5, 3, 3, 6 only frame 1 counts, and without the
					// flag neither 3 does.
					isMinimum = titledSeries[j] > titledSeries[i];
				} else if (j > i) {
					isMinimum = kinect ? titledSeries[j] >= titledSeries[i] : titledSeries[j] > titledSeries[i];
				}
			}
			if (isMinimum) {
				minima.add(i);
			}
		}
		return minima;
	}
}
