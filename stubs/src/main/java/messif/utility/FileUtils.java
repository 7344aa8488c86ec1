/*
 * Stand-in for the outside messif framework, which cannot be had here: file helpers.
 */
package messif.utility;

import java.io.IOException;
import java.util.List;

import messif.objects.LocalAbstractObject;
import messif.objects.util.AbstractObjectList;
import messif.objects.util.StreamGenericAbstractObjectIterator;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * @param <E> the class of the objects
     * @param objectClass the class of the objects
     * @param fileName the file in the format of {@link StreamGenericAbstractObjectIterator}
     * @return all objects of the file in file order
     * @throws IOException when the file cannot be read
     */
    public static <E extends LocalAbstractObject> List<E> readObjects(Class<E> objectClass, String fileName) throws IOException {
        return new AbstractObjectList<>(new StreamGenericAbstractObjectIterator<>(objectClass, fileName));
    }
}
