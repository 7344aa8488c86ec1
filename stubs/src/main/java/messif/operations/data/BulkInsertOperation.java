/*
 * Stand-in for the outside messif framework, which cannot be had here: insertion of objects.
 */
package messif.operations.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import messif.objects.LocalAbstractObject;
import messif.operations.AbstractOperation;

/**
 * Inserts objects into an index.
 */
public class BulkInsertOperation extends AbstractOperation {
    private static final long serialVersionUID = 1L;

    private final List<LocalAbstractObject> insertedObjects;

    /**
     * @param insertedObjects the objects to insert
     */
    public BulkInsertOperation(Collection<? extends LocalAbstractObject> insertedObjects) {
        this.insertedObjects = new ArrayList<>(insertedObjects);
    }

    /**
     * @return the objects to insert
     */
    public List<LocalAbstractObject> getInsertedObjects() {
        return insertedObjects;
    }
}
