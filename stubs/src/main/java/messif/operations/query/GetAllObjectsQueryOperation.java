/*
 * Stand-in for the outside messif framework, which cannot be had here.
 */
package messif.operations.query;

import java.util.Iterator;

import messif.objects.LocalAbstractObject;
import messif.objects.util.AbstractObjectIterator;
import messif.objects.util.AbstractObjectList;
import messif.operations.AbstractOperation;

/**
 * Returns all objects of an index.
 */
public class GetAllObjectsQueryOperation extends AbstractOperation {
    private static final long serialVersionUID = 1L;

    private final AbstractObjectList<LocalAbstractObject> answer = new AbstractObjectList<>();

    /**
     * Adds all the objects to the answer.
     * @param objects the objects
     * @return the number of objects added
     */
    public synchronized int evaluate(AbstractObjectIterator<LocalAbstractObject> objects) {
        int size = answer.size();
        while (objects.hasNext()) answer.add(objects.next());
        return answer.size() - size;
    }

    /**
     * @return the answer objects
     */
    public synchronized Iterator<LocalAbstractObject> getAnswer() {
        return new AbstractObjectList<LocalAbstractObject>(answer.iterator()).iterator();
    }
}
