/*
 * Stand-in for the outside messif framework, which cannot be had here.
 */
package messif.utility;

/**
 * An object whose data can be written as text.
 */
public interface TextSerializable {
    /**
     * @return the data as text
     */
    String writeData();
}
