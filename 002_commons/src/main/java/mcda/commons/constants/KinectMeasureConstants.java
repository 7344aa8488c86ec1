/*
 * Tuning constants for extreme finding and quasi-constant span detection on measured series.
 */
package mcda.commons.constants;

public class KinectMeasureConstants {
	public final static int MINIMA_FINDER_ALFA = 10;
	public final static int MAXIMA_FINDER_ALFA = 10;
	
	public final static float QUASI_CONSTANT_DELTA = 0.05f;
	public final static int QUASI_CONSTANT_ALFA = 20;
	public final static int MIN_LENGTH_OF_NON_QUASI_CONSTANT_INTERVAL = 10;
		
}
