package mcda.commons.gait;

import java.util.Arrays;
import java.util.List;

import mcda.commons.analysis.MinimaFinder;
import mcda.commons.domain.SpanRange;
import mcda.commons.gait.domain.Motion;

import org.junit.Test;

import static org.junit.Assert.*;

public class GaitMarkersTest {

	/** Steps of 20 frames (minima in the middle), with the feet at rest from `stillFrom` to `stillTo`. */
	private static float[] walk(int length, int stillFrom, int stillTo) {
		float[] series = new float[length];
		for (int t = 0; t < length; t++) {
			// Period 20: minima of 0.1 at frames 10, 30, 50 and so on, maxima of 0.9 at multiples
			// of 20, equal to the still value.
			series[t] = t >= stillFrom && t < stillTo ? 0.9f : (float) (0.5 + 0.4 * Math.cos(2 * Math.PI * t / 20));
		}
		return series;
	}

	private static Motion process(float[] series) {
		Motion motion = new Motion();
		motion.setDtdsByLandmarkCoupleId(1, series);
		new ExceptQuasiConstantSpans().process(motion);
		new LFootRFootMinimaOnNQCSpanMarker().process(motion);
		return motion;
	}

	@Test
	public void marksStepsOutsideTheStillPart() {
		Motion motion = process(walk(120, 40, 80));
		// the still part grows by the frames that stay within the delta of 0.9 around it
		assertEquals(Arrays.asList(new SpanRange(0, 39), new SpanRange(82, 120)), motion.getSpans().get("ExceptQuasiConstantSpans"));
		// Minima 50 and 70 fall in the still part, so only the two steps of each span are marked.
		assertArrayEquals(new int[] {10, 30, 90, 110}, motion.getMarkers().get("LFootRFootMinimaOnNQCSpanMarker"));
	}

	@Test
	public void minimaAtTheEdgesOfASpan() {
		MinimaFinder finder = new MinimaFinder(false);
		assertEquals(Arrays.asList(), finder.findExtremes(new float[] {5, 4, 3, 2, 1}));
		assertEquals(Arrays.asList(), finder.findExtremes(new float[] {1, 2, 3, 4, 5}));
		assertEquals(Arrays.asList(1), finder.findExtremes(new float[] {3, 1, 2, 3, 4}));
		// a lower frame more than ten frames away does not hide a minimum
		assertEquals(Arrays.asList(1, 13), finder.findExtremes(new float[] {3, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 2}));
	}

	@Test
	public void flatBottomCountsOnlyForKinect() {
		float[] series = {3, 1, 1, 3};
		// Frames 1 and 2 share the bottom: with true the first of them is the minimum, with false
		// there is none.
		assertEquals(Arrays.asList(1), new MinimaFinder(true).findExtremes(series));
		assertEquals(Arrays.asList(), new MinimaFinder(false).findExtremes(series));
	}

	/** Frames alternating between 1 and 0, with 0.5 from `flatFrom` to `flatTo`. */
	private static List<SpanRange> spansOfZigzag(int flatFrom, int flatTo) {
		float[] series = new float[60];
		for (int t = 0; t < series.length; t++) {
			// (t + 1) % 2 gives 1 on even frames and 0 on odd ones.
			series[t] = t >= flatFrom && t < flatTo ? 0.5f : (t + 1) % 2;
		}
		@SuppressWarnings("unchecked")
		List<SpanRange> spans = (List<SpanRange>) process(series).getSpans().get("ExceptQuasiConstantSpans");
		return spans;
	}

	@Test
	public void quasiConstantNeedsTwentyFramesAndShortSpansAreDropped() {
		// A flat of 19 frames (20 to 38) is not quasi-constant; one of 20 frames (20 to 39) splits
		// the series.
		assertEquals(Arrays.asList(new SpanRange(0, 60)), spansOfZigzag(20, 39));
		assertEquals(Arrays.asList(new SpanRange(0, 20), new SpanRange(40, 60)), spansOfZigzag(20, 40));
		// Here the span before the flat has only 5 frames and is dropped.
		assertEquals(Arrays.asList(new SpanRange(40, 60)), spansOfZigzag(5, 40));
	}
}
