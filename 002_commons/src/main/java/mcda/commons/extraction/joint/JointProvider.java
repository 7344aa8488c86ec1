/*
 * Per-frame joint data source with frame count and duration accessors.
 */
package mcda.commons.extraction.joint;

public interface JointProvider {
	public int getFrameCount();
	public float getFrameDuration();
	
	public double[] getFirstJoint(int frameIndex);	
}
