/*
 * Base for motion processing steps, each identified by its runtime simple class name.
 */
package mcda.commons.gait;

import mcda.commons.gait.domain.Motion;

public abstract class Worker {	
	public final String getIdentificationName() {
		return this.getClass().getSimpleName();
	}
	
	public abstract void process(Motion motion);		
}
