package mcda.commons.analysis;

import java.util.ArrayList;
import java.util.List;

import mcda.commons.constants.KinectMeasureConstants;

/**
 * Finds the local minima of a series: a frame is a minimum when it is lower than every other frame
 * within {@link KinectMeasureConstants#MINIMA_FINDER_ALFA} frames on either side (the window is cut
 * at the ends of the series). The first and the last frame are never minima, since the series may
 * go lower beyond them.
 * <p>
 * The kinect flag marks data tracked by a Kinect sensor, whose values often repeat over a few
 * frames: then a frame equal to the later frames of its window still counts, so the first frame of
 * a flat bottom is the minimum. Without it the minimum must be strict and a flat bottom has none.
 */
public class MinimaFinder implements ExtremeFinder {
	private final boolean kinect;

	/**
	 * @param kinect whether the series comes from a Kinect sensor
	 */
	public MinimaFinder(boolean kinect) {
		this.kinect = kinect;
	}

	@Override
	public List<Integer> findExtremes(float[] titledSeries) {
		int alfa = KinectMeasureConstants.MINIMA_FINDER_ALFA;
		List<Integer> minima = new ArrayList<Integer>();
		for (int i = 1; i < titledSeries.length - 1; i++) {
			boolean isMinimum = true;
			int to = Math.min(titledSeries.length - 1, i + alfa);
			for (int j = Math.max(0, i - alfa); j <= to && isMinimum; j++) {
				if (j < i) {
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
