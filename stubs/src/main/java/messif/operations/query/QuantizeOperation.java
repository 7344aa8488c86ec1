/*
 * Stand-in for the outside messif framework, which cannot be had here: quantization of objects.
 */
package messif.operations.query;

import messif.objects.LocalAbstractObject;
import messif.operations.RankingQueryOperation;

/**
 * Assigns objects to the cells of an index; the answer holds, for each assignment, a quantized
 * object whose first key is the cell's bucket id.
 */
public class QuantizeOperation extends RankingQueryOperation {
    private static final long serialVersionUID = 1L;

    private final LocalAbstractObject[] objects;

    /**
     * @param objects the objects to quantize
     */
    public QuantizeOperation(LocalAbstractObject[] objects) {
        super(Integer.MAX_VALUE);
        this.objects = objects;
    }

    /**
     * @return the objects to quantize
     */
    public LocalAbstractObject[] getObjects() {
        return objects;
    }
}
