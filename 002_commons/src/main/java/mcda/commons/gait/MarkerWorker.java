package mcda.commons.gait;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mcda.commons.analysis.ExtremeFinder;
import mcda.commons.domain.SpanRange;
import mcda.commons.gait.domain.Motion;

/**
 * A worker that marks frames of a motion; the marked frames are stored in the motion's markers
 * under the identification name.
 */
public abstract class MarkerWorker extends Worker {

	/**
	 * @param motion the motion to mark
	 * @return the marked frames
	 */
	public abstract int[] findMarkers(Motion motion);

	@Override
	public void process(Motion motion) {
		motion.getMarkers().put(getIdentificationName(), findMarkers(motion));
	}

	/**
	 * Runs the finder on the part of the series of each span.
	 * @param finder the extreme finder
	 * @param series the whole series
	 * @param spans the spans to search
	 * @return the frames of the extremes, indexed in the whole series
	 */
	protected int[] findExtremesOnSpans(ExtremeFinder finder, float[] series, List<SpanRange> spans) {
		List<Integer> frames = new ArrayList<Integer>();
		for (SpanRange span : spans) {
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
