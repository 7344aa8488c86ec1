/*
 * Stand-in for the outside messif framework, which cannot be had here: the base of algorithms a
 * host application runs.
 */
package messif.algorithms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

import messif.operations.AbstractOperation;

/**
 * An algorithm that processes operations.
 */
public abstract class Algorithm implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Marks the constructors a host may create the algorithm with. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.CONSTRUCTOR)
    public @interface AlgorithmConstructor {
        /** @return the description of the constructor */
        String description();
        /** @return the descriptions of the arguments */
        String[] arguments();
    }

    private final String name;

    /**
     * @param name the name of the algorithm
     */
    public Algorithm(String name) {
        this.name = name;
    }

    /**
     * Processes the operation: by the navigation processor the algorithm gives for it, if any, else
     * by the algorithm's public one-argument method whose parameter is the operation's class or
     * its nearest superclass below {@link AbstractOperation}.
     * @param <T> the class of the operation
     * @param operation the operation
     * @return the processed operation
     * @throws AlgorithmMethodException if the processing fails
     * @throws NoSuchMethodException if the algorithm cannot process the operation
     */
    public <T extends AbstractOperation> T executeOperation(T operation) throws AlgorithmMethodException, NoSuchMethodException {
        if (this instanceof NavigationDirectory) {
            NavigationProcessor<? extends AbstractOperation> processor = ((NavigationDirectory) this).getNavigationProcessor(operation);
            if (processor != null) {
                processor.process();
                return operation;
            }
        }
        for (Class<?> cls = operation.getClass(); cls != AbstractOperation.class && AbstractOperation.class.isAssignableFrom(cls); cls = cls.getSuperclass()) {
            for (Method method : getClass().getMethods()) {
                if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == cls) {
                    try {
                        method.invoke(this, operation);
                        return operation;
                    } catch (IllegalAccessException e) {
                        throw new AlgorithmMethodException(e);
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof AlgorithmMethodException) throw (AlgorithmMethodException) e.getCause();
                        throw new AlgorithmMethodException(e.getCause());
                    }
                }
            }
        }
        throw new NoSuchMethodException("Algorithm " + name + " does not process " + operation.getClass().getSimpleName());
    }

    /**
     * This stand-in processes each operation on the caller's thread and keeps no pool.
     * @param operationsThreadPool the pool for processing operations in parallel
     */
    public void setOperationsThreadPool(ExecutorService operationsThreadPool) {
    }

    /**
     * @param <E> the class searched for
     * @param operations the operation classes
     * @param subclassToSearch the class searched for
     * @return the operation classes that are subclasses of the searched class
     */
    @SuppressWarnings("unchecked")
    public static <E extends AbstractOperation> List<Class<? extends E>> getOperationSubClasses(Collection<Class<? extends AbstractOperation>> operations, Class<? extends E> subclassToSearch) {
        List<Class<? extends E>> res = new ArrayList<>();
        for (Class<? extends AbstractOperation> cls : operations) {
            if (subclassToSearch.isAssignableFrom(cls)) res.add((Class<? extends E>) cls);
        }
        return res;
    }

    /**
     * Called before the algorithm is written by {@link #storeToFile}.
     * @param filepath the file written
     */
    public void beforeStoreToFile(String filepath) {
    }

    /**
     * Called after the algorithm is written by {@link #storeToFile}, also when it failed.
     * @param filepath the file written
     * @param successful whether it was written
     */
    public void afterStoreToFile(String filepath, boolean successful) {
    }

    /**
     * Writes the serialized algorithm to the file.
     * @param filepath the file to write
     * @throws IOException if it cannot be written
     */
    public void storeToFile(String filepath) throws IOException {
        beforeStoreToFile(filepath);
        boolean successful = false;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filepath))) {
            out.writeObject(this);
            successful = true;
        } finally {
            afterStoreToFile(filepath, successful);
        }
    }

    /**
     * Releases the resources of the algorithm.
     * @throws Throwable if they cannot be released
     */
    public void destroy() throws Throwable {
    }
}
