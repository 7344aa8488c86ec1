/*
 * Stand-in for the outside messif framework, which cannot be had here: a list of objects.
 */
package messif.objects.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of objects, possibly filled from an iterator.
 * @param <E> the class of the objects
 */
public class AbstractObjectList<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty list.
     */
    public AbstractObjectList() {
    }

    /**
     * Creates a list of all objects of the iterator.
     * @param iterator the source of the objects
     */
    public AbstractObjectList(Iterator<? extends E> iterator) {
        this(iterator, -1);
    }

    /**
     * Creates a list of at most count objects of the iterator.
     * @param iterator the source of the objects
     * @param count the maximal number of objects read; negative reads all
     */
    public AbstractObjectList(Iterator<? extends E> iterator, int count) {
        while ((count < 0 || size() < count) && iterator.hasNext()) {
            add(iterator.next());
        }
    }
}
