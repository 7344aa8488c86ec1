package mcda.commons.gait;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mcda.commons.analysis.ExtremeFinder;
import mcda.commons.domain.SpanRange;
import mcda.commons.gait.domain.Motion;

/**
 * A worker that stores the frames it marks in the motion's markers under its identification name.
 */
public abstract class MarkerWorker extends Worker {

	public abstract int[] findMarkers(Motion motion);

	@Override
	public void process(Motion motion) {
		// Keyed by this worker's identification name, so a later run replaces the earlier frames.
		motion.getMarkers().put(getIdentificationName(), findMarkers(motion));
	}

	/**
	 * Runs the finder on the part of the series of each span; the frames count from the series' start.
	 */
	protected int[] findExtremesOnSpans(ExtremeFinder finder, float[] series, List<SpanRange> spans) {
		List<Integer> frames = new ArrayList<Integer>();
		for (SpanRange span : spans) {
			// copyOfRange leaves out the span's end, and the finder's frames count from the span's
			// start; span (82, 120) with an extreme at 8 gives frame 90.
			for (Integer extreme : finder.findExtremes(Arrays.copyOfRange(series, span.getStart(), span.getEnd()))) {
				frames.add(span.getStart() + extreme);
			}
		}
		int[] result = new int[frames.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = frames.get(i);
		}
		return result;
	}
}
