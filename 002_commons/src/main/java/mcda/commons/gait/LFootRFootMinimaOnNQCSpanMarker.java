/*
 * Marks minima of the series for landmark couple 1, searching only inside the spans stored under
 * the ExceptQuasiConstantSpans name, and returns the marks as ints.
 */
package mcda.commons.gait;

import java.util.List;

import mcda.commons.analysis.MinimaFinder;
import mcda.commons.domain.SpanRange;
import mcda.commons.gait.domain.Motion;

public class LFootRFootMinimaOnNQCSpanMarker extends MarkerWorker {
	private final boolean kinect;
	
	public LFootRFootMinimaOnNQCSpanMarker() {
		this.kinect = false;
	}

	public LFootRFootMinimaOnNQCSpanMarker(boolean kinect) {
		this.kinect = kinect;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int[] findMarkers(Motion motion) {
		// An earlier step must have stored this list under that simple class name; the cast is
		// unchecked.
		List<SpanRange> nonQuasiConstantSpan = (List<SpanRange>) motion.getSpans().get(ExceptQuasiConstantSpans.class.getSimpleName());
		float[] lFootRFoot = motion.getDtdsByLandmarkCoupleId(1);		
		
		return findExtremesOnSpans(new MinimaFinder(this.kinect), lFootRFoot, nonQuasiConstantSpan);
	}	
}
