/*
 * Holds a static lookup table from integer joint ids to short joint names, filled once when the
 * class is initialised.
 */
package mcda.commons.constants;

import java.util.HashMap;
import java.util.Map;

public class KinectConstants {
	
	/**
	 * The map is a mutable, shared HashMap, so its iteration order is not id order; ids with no
	 * entry (for example 6, 11, 13) get null from get.
	 */
	public final static Map<Integer, String> KINECT_JOINTS_TO_STRING = new HashMap<Integer, String>();
		
	static {
		KINECT_JOINTS_TO_STRING.put(1, "root");
		KINECT_JOINTS_TO_STRING.put(12, "lowerback");
		KINECT_JOINTS_TO_STRING.put(15, "lowerneck");
		KINECT_JOINTS_TO_STRING.put(17, "head");
		KINECT_JOINTS_TO_STRING.put(18, "lclavicle");
		KINECT_JOINTS_TO_STRING.put(19, "lhumerus");
		KINECT_JOINTS_TO_STRING.put(20, "lradius");
		KINECT_JOINTS_TO_STRING.put(22, "lhand");
		KINECT_JOINTS_TO_STRING.put(25, "rclavicle");
		KINECT_JOINTS_TO_STRING.put(26, "rhumerus");
		KINECT_JOINTS_TO_STRING.put(27, "rradius");
		KINECT_JOINTS_TO_STRING.put(29, "rhand");
		// Leg joints are put after the arm joints; the insertion order has no effect on lookups.
		KINECT_JOINTS_TO_STRING.put(2, "lhipjoint");
		KINECT_JOINTS_TO_STRING.put(3, "lfemur");
		KINECT_JOINTS_TO_STRING.put(4, "ltibia");
		KINECT_JOINTS_TO_STRING.put(5, "lfoot");
		KINECT_JOINTS_TO_STRING.put(7, "rhipjoint");
		KINECT_JOINTS_TO_STRING.put(8, "rfemur");
		KINECT_JOINTS_TO_STRING.put(9, "rtibia");
		KINECT_JOINTS_TO_STRING.put(10, "rfoot");
	}
	

}
