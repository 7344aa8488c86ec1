/*
 * Stand-in for the outside messif framework, which cannot be had here: a reader of objects from
 * a text file.
 */
package messif.objects.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import messif.objects.LocalAbstractObject;
import messif.objects.keys.AbstractObjectKey;

/**
 * Reads objects of one class from a text file (gzipped when its name ends with ".gz"). Each
 * object is an optional key line {@code #objectKey <key class> <key text>} followed by one data
 * line, which the object class's constructor from one string parses. Other lines starting with
 * {@code #} and empty lines are skipped.
 * @param <E> the class of the objects
 */
public class StreamGenericAbstractObjectIterator<E extends LocalAbstractObject> implements Iterator<E> {
    private static final String KEY_PREFIX = "#objectKey ";

    private final Constructor<E> constructor;
    private final BufferedReader reader;
    private E nextObject;

    /**
     * @param objectClass the class of the objects read
     * @param fileName the file to read
     * @throws IOException when the file cannot be opened
     */
    public StreamGenericAbstractObjectIterator(Class<E> objectClass, String fileName) throws IOException {
        try {
            constructor = objectClass.getConstructor(String.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Class " + objectClass.getName() + " cannot be read from text", e);
        }
        InputStream in = new FileInputStream(fileName);
        if (fileName.endsWith(".gz")) in = new GZIPInputStream(in);
        reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        nextObject = readNext();
    }

    private E readNext() throws IOException {
        AbstractObjectKey key = null;
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith(KEY_PREFIX)) {
                String[] parts = line.substring(KEY_PREFIX.length()).split(" ", 2);
                key = (AbstractObjectKey) create(parts[0], parts.length > 1 ? parts[1] : "");
            } else if (!line.startsWith("#") && !line.trim().isEmpty()) {
                try {
                    E obj = constructor.newInstance(line);
                    obj.setObjectKey(key);
                    return obj;
                } catch (ReflectiveOperationException e) {
                    throw new IOException("Cannot read object from: " + line, e);
                }
            }
        }
        reader.close();
        return null;
    }

    private static Object create(String className, String text) throws IOException {
        try {
            return Class.forName(className).getConstructor(String.class).newInstance(text);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IOException("Cannot read key " + className + " " + text, e);
        }
    }

    /**
     * Closes the file; no more objects are read.
     * @throws IOException when closing fails
     */
    public void close() throws IOException {
        nextObject = null;
        reader.close();
    }

    @Override
    public boolean hasNext() {
        return nextObject != null;
    }

    @Override
    public E next() {
        if (nextObject == null) throw new NoSuchElementException();
        E ret = nextObject;
        try {
            nextObject = readNext();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ret;
    }
}
