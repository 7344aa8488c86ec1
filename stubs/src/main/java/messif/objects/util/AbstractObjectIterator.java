/*
 * Stand-in for the outside messif framework, which cannot be had here: an iterator of objects.
 */
package messif.objects.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * An iterator over objects.
 * @param <E> the class of the objects
 */
public class AbstractObjectIterator<E> implements Iterator<E> {
    private final Iterator<? extends E> iterator;

    /**
     * @param iterator the objects to iterate over
     */
    public AbstractObjectIterator(Iterator<? extends E> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public E next() {
        return iterator.next();
    }

    /**
     * Reads the rest of the iterator and picks count objects from it at random.
     * @param count the number of objects to pick
     * @param unique whether an object may be picked only once (then at most all objects are
     *          returned)
     * @return the picked objects
     */
    public AbstractObjectList<E> getRandomObjects(int count, boolean unique) {
        List<E> all = new ArrayList<>(new AbstractObjectList<E>(this));
        AbstractObjectList<E> res = new AbstractObjectList<>();
        Random random = new Random();
        if (unique) {
            Collections.shuffle(all, random);
            res.addAll(all.subList(0, Math.min(count, all.size())));
        } else {
            for (int i = 0; i < count && !all.isEmpty(); i++) res.add(all.get(random.nextInt(all.size())));
        }
        return res;
    }
}
