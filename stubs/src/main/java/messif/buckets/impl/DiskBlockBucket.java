/*
 * Stand-in for the outside messif framework, which cannot be had here: a bucket kept in a file.
 */
package messif.buckets.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import messif.buckets.LocalBucket;
import messif.objects.LocalAbstractObject;
import messif.objects.util.AbstractObjectIterator;
import messif.objects.util.AbstractObjectList;

/**
 * A bucket whose objects are kept, serialized, in one file.
 */
public class DiskBlockBucket extends LocalBucket {
    private static final long serialVersionUID = 1L;

    private final File file;

    /**
     * Opens the bucket kept in the file, creating an empty one when the file does not exist.
     * @param capacity the maximal size (not enforced)
     * @param softCapacity the soft size (not enforced)
     * @param lowOccupation the minimal size (not enforced)
     * @param file the file holding the objects
     * @throws IOException when the file exists but cannot be read
     */
    public DiskBlockBucket(long capacity, long softCapacity, long lowOccupation, File file) throws IOException {
        this.file = file;
        if (file.exists()) read(); else write(new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private List<LocalAbstractObject> read() throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (List<LocalAbstractObject>) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Not a bucket file: " + file, e);
        }
    }

    private void write(List<LocalAbstractObject> objects) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(objects);
        }
    }

    @Override
    public void addObject(LocalAbstractObject object) throws BucketStorageException {
        try {
            List<LocalAbstractObject> objects = read();
            objects.add(object);
            write(objects);
        } catch (IOException e) {
            throw new BucketStorageException(e);
        }
    }

    @Override
    public boolean deleteObject(LocalAbstractObject object) throws BucketStorageException {
        try {
            List<LocalAbstractObject> objects = read();
            boolean removed = objects.removeIf(o -> o.getLocatorURI() != null && o.getLocatorURI().equals(object.getLocatorURI()) && o.dataEquals(object));
            write(objects);
            return removed;
        } catch (IOException e) {
            throw new BucketStorageException(e);
        }
    }

    @Override
    public int getObjectCount() {
        return new AbstractObjectList<>(getAllObjects()).size();
    }

    @Override
    public AbstractObjectIterator<LocalAbstractObject> getAllObjects() {
        try {
            return new AbstractObjectIterator<>(read().iterator());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
