package mcda.commons.gait;

import java.util.ArrayList;
import java.util.List;

import mcda.commons.constants.KinectMeasureConstants;
import mcda.commons.domain.SpanRange;
import mcda.commons.gait.domain.Motion;

/**
 * Stores under its name the spans of the lFoot-rFoot series (couple 1) left when the quasi-constant
 * stretches are cut out (limits in {@link KinectMeasureConstants}); too short spans are dropped.
 */
public class ExceptQuasiConstantSpans extends Worker {

	@Override
	public void process(Motion motion) {
		// The spans go under this worker's name, replacing any earlier entry.
		motion.getSpans().put(getIdentificationName(), findSpans(motion.getDtdsByLandmarkCoupleId(1)));
	}

	private List<SpanRange> findSpans(float[] series) {
		List<SpanRange> spans = new ArrayList<SpanRange>();
		int spanStart = 0;
		int i = 0;
		while (i < series.length) {
			// the longest stretch from i whose values stay within the delta
			float min = series[i];
			float max = series[i];
			int end = i + 1;
			// Grows the stretch while the spread of its values, including the new frame, stays
			// within the delta.
			while (end < series.length && Math.max(max, series[end]) - Math.min(min, series[end]) <= KinectMeasureConstants.QUASI_CONSTANT_DELTA) {
				min = Math.min(min, series[end]);
				max = Math.max(max, series[end]);
				end++;
			}
			// A long enough stretch closes the current span at i, and the next span starts after
			// the stretch.
			if (end - i >= KinectMeasureConstants.QUASI_CONSTANT_ALFA) {
				addSpan(spans, spanStart, i);
				spanStart = end;
				i = end;
			} else {
				// A short stretch moves on by one frame, so a long stretch starting inside it can
				// still be found.
				i++;
			}
		}
		// The tail after the last stretch becomes the final span, subject to the same minimum
		// length.
		addSpan(spans, spanStart, series.length);
		return spans;
	}

	private static void addSpan(List<SpanRange> spans, int start, int end) {
		if (end - start >= KinectMeasureConstants.MIN_LENGTH_OF_NON_QUASI_CONSTANT_INTERVAL) {
			spans.add(new SpanRange(start, end));
		}
	}
}
