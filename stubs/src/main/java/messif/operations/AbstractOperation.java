/*
 * Stand-in for the outside messif framework, which cannot be had here: an operation.
 */
package messif.operations;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An operation for an algorithm, with named parameters.
 */
public abstract class AbstractOperation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> parameters = new HashMap<>();

    /**
     * @param name the name of the parameter
     * @param value its value
     */
    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    /**
     * @param name the name of the parameter
     * @return its value, or null
     */
    public Object getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * Marks the operation as finished; nothing in this stand-in waits for it.
     */
    public void endOperation() {
    }
}
