package examples;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mcda.commons.gait.ExceptQuasiConstantSpans;
import mcda.commons.gait.LFootRFootMinimaOnNQCSpanMarker;
import mcda.commons.gait.domain.Motion;

/**
 * Reads the per-frame lFoot-rFoot distances of a motion (one number a line, lines starting with #
 * skipped) and prints its non-quasi-constant spans and the step markers found in them.
 */
public class GaitMarkers {

	/**
	 * args[0] is the distance file; an optional args[1] of "-kinect" switches the marker's mode.
	 */
	public static void main(String[] args) throws IOException {
		List<Float> values = new ArrayList<Float>();
		for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			// Only lines whose first character is # are skipped. An indented # reaches parseFloat,
			// which throws NumberFormatException.
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				values.add(Float.parseFloat(line.trim()));
			}
		}
		float[] series = new float[values.size()];
		for (int i = 0; i < series.length; i++) {
			series[i] = values.get(i);
		}
		Motion motion = new Motion();
		motion.setDtdsByLandmarkCoupleId(1, series);
		// The spans must be computed before the marker runs, since the markers are searched within
		// them.
		new ExceptQuasiConstantSpans().process(motion);
		new LFootRFootMinimaOnNQCSpanMarker(args.length > 1 && args[1].equals("-kinect")).process(motion);
		// Results are stored under the simple class name of the step that produced them.
		System.out.println("Spans: " + motion.getSpans().get(ExceptQuasiConstantSpans.class.getSimpleName()));
		System.out.println("Markers: " + Arrays.toString(motion.getMarkers().get(LFootRFootMinimaOnNQCSpanMarker.class.getSimpleName())));
	}
}
