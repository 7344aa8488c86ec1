/*
 * Stand-in for the outside messif framework, which cannot be had here: a bucket in memory.
 */
package messif.buckets.impl;

import java.util.ArrayList;
import java.util.List;

import messif.buckets.LocalBucket;
import messif.objects.LocalAbstractObject;
import messif.objects.util.AbstractObjectIterator;

/**
 * A bucket keeping its objects in memory.
 */
public class MemoryStorageBucket extends LocalBucket {
    private static final long serialVersionUID = 1L;

    private final List<LocalAbstractObject> objects = new ArrayList<>();

    @Override
    public synchronized void addObject(LocalAbstractObject object) {
        objects.add(object);
    }

    @Override
    public synchronized boolean deleteObject(LocalAbstractObject object) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == object) {
                objects.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized int getObjectCount() {
        return objects.size();
    }

    @Override
    public synchronized AbstractObjectIterator<LocalAbstractObject> getAllObjects() {
        return new AbstractObjectIterator<>(new ArrayList<>(objects).iterator());
    }
}
