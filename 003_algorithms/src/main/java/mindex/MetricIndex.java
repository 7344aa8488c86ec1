package mindex;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import messif.algorithms.AlgorithmMethodException;
import messif.algorithms.NavigationProcessor;
import messif.buckets.BucketDispatcher;
import messif.buckets.LocalBucket;
import messif.objects.LocalAbstractObject;
import messif.operations.AbstractOperation;
import messif.operations.data.BulkInsertOperation;
import messif.operations.query.KNNQueryOperation;
import messif.operations.query.QuantizeOperation;
import messif.utility.FileUtils;

import mindex.navigation.MIndexLeafCell;
import mindex.navigation.SplitConfiguration;
import mindex.navigation.VoronoiCell;
import mindex.navigation.VoronoiInternalCell;
import mindex.processors.ApproxNavigationProcessor;
import mindex.processors.InsertOperationNavigationProcessor;
import mindex.processors.SoftQuantizeOperationNavigationProcessor;

/**
 * The M-Index: a tree of Voronoi cells over pivot permutations. Each inserted object gets its
 * pivot permutation; it is stored in the leaf cell whose prefix its permutation starts with, and a
 * leaf over the bucket capacity is split on the next pivot while its level is below the maximum.
 * <p>
 * Settings read from the properties, each name after the prefix: {@code objectClass} (default
 * {@code messif.objects.impl.ObjectFloatVectorNeuralNetworkL2}), {@code pivotFile} (a data file of
 * the pivots, required), {@code pivotCount} (default all of the file), {@code maxLevel} (default
 * 3), {@code bucketCapacity} (default 1000), {@code maxDistance} (default the largest distance
 * between two pivots), {@code weightedVoronoi} and {@code usePivotFiltering} (default false).
 */
public class MetricIndex implements Serializable {
    /** class serial id for serialization */
    private static final long serialVersionUID = 1L;

    /** In test mode every insert checks that no object is lost or duplicated */
    public static boolean testMode = false;

    private final Class<? extends LocalAbstractObject> objectClass;
    private final MIndexWeightedVoronoiInitializer ppCalculator;
    /**
     * The root has the empty prefix and no parent, and stays internal; insert and clearData only
     * change its children.
     */
    private final VoronoiInternalCell<LocalAbstractObject> root = new VoronoiInternalCell<>(null, new short[0]);
    private final BucketDispatcher bucketDispatcher = new BucketDispatcher();
    private final int maxLevel;
    private final int bucketCapacity;
    private final float maxDistance;
    /**
     * Volatile because the getters and setters run without the index lock.
     */
    private volatile boolean usePivotFiltering;
    private volatile boolean dynamicTreeModified;
    /**
     * Not serialized, so it is null after deserialization until it is set again.
     */
    private transient ExecutorService operationsThreadPool;

    /**
     * Creates an empty index from the settings.
     * @param properties the settings
     * @param prefix the prefix of the settings' names
     * @throws InstantiationException if a setting is wrong or the pivots cannot be read
     */
    @SuppressWarnings("unchecked")
    public MetricIndex(Properties properties, String prefix) throws InstantiationException {
        try {
            // Read before the pivots, which the file holds as objects of this class.
            objectClass = (Class<? extends LocalAbstractObject>) Class.forName(properties.getProperty(prefix + "objectClass", "messif.objects.impl.ObjectFloatVectorNeuralNetworkL2"));
            String pivotFile = properties.getProperty(prefix + "pivotFile");
            // This exception is not among the caught ones, so it leaves with its own message.
            if (pivotFile == null) throw new InstantiationException("Property " + prefix + "pivotFile is not set");
            List<LocalAbstractObject> pivots = (List<LocalAbstractObject>) FileUtils.readObjects(objectClass, pivotFile);
            int pivotCount = Integer.parseInt(properties.getProperty(prefix + "pivotCount", String.valueOf(pivots.size())));
            // At least two pivots are needed; the first pivotCount of the file are used, in file
            // order.
            if (pivotCount < 2 || pivotCount > pivots.size()) throw new InstantiationException("Need from 2 to " + pivots.size() + " pivots, not " + pivotCount);
            // Copied so the kept list does not depend on the whole file's list, which a subList
            // view would still reference.
            pivots = new ArrayList<>(pivots.subList(0, pivotCount));
            maxLevel = Integer.parseInt(properties.getProperty(prefix + "maxLevel", "3"));
            bucketCapacity = Integer.parseInt(properties.getProperty(prefix + "bucketCapacity", "1000"));
            // All ordered pairs, each pivot with itself included: 100 pivots cost 10,000 distance
            // computations, done even when maxDistance is set.
            float maxDist = 0;
            for (LocalAbstractObject p1 : pivots) {
                for (LocalAbstractObject p2 : pivots) maxDist = Math.max(maxDist, p1.getDistance(p2));
            }
            maxDistance = Float.parseFloat(properties.getProperty(prefix + "maxDistance", String.valueOf(maxDist)));
            ppCalculator = new MIndexWeightedVoronoiInitializer(pivots, maxDistance, Boolean.parseBoolean(properties.getProperty(prefix + "weightedVoronoi", "false")));
            usePivotFiltering = Boolean.parseBoolean(properties.getProperty(prefix + "usePivotFiltering", "false"));
        } catch (ClassNotFoundException | ClassCastException | IOException | NumberFormatException e) {
            // InstantiationException has no constructor taking a cause, so the cause is attached
            // by initCause.
            InstantiationException ex = new InstantiationException("Cannot create M-Index: " + e);
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Inserts the object: computes its pivot permutation and stores it in its leaf cell, splitting
     * the leaf when it gets over the capacity.
     * @param object the object
     * @param parentPPP the prefix the permutation must start with, or null
     * @throws AlgorithmMethodException if a bucket cannot store the object
     */
    public synchronized void insert(LocalAbstractObject object, short[] parentPPP) throws AlgorithmMethodException {
        // Counted before anything changes, and only in test mode.
        int countBefore = testMode ? getObjectCount() : 0;
        // The permutation is chained to the object; a given parentPPP forces its start.
        short[] ppp = ppCalculator.initPP(object, parentPPP).getPPPForReading();
        VoronoiInternalCell<LocalAbstractObject> cell = root;
        // Descends one pivot per level until it reaches a leaf. Internal cells exist only on
        // levels below both the maximal level and the number of pivots, so ppp[level] stays in
        // range.
        for (int level = 0; ; level++) {
            VoronoiCell<LocalAbstractObject> child = cell.getChildNode(ppp[level]);
            if (child == null) {
                // A missing child becomes a leaf whose prefix is the first level + 1 pivots, so
                // [4, 1] at level 1 of [4, 1, 7, ...].
                child = new MIndexLeafCell(this, cell, Arrays.copyOf(ppp, level + 1));
                cell.setChildNode(ppp[level], child);
            }
            if (child instanceof MIndexLeafCell) {
                MIndexLeafCell leaf = (MIndexLeafCell) child;
                try {
                    leaf.addObject(object);
                } catch (LocalBucket.BucketStorageException e) {
                    throw new AlgorithmMethodException(e);
                }
                // The split comes after the add, so a leaf briefly holds capacity + 1 objects; a
                // leaf that cannot split keeps growing past the capacity.
                if (leaf.getObjectCount() > bucketCapacity) {
                    // The first argument is read as cfg.recursive, so children still over the
                    // capacity split further.
                    leaf.split(new SplitConfiguration(true, leaf.getObjectCount(), null, leaf.getStorage()));
                }
                break;
            }
            cell = (VoronoiInternalCell<LocalAbstractObject>) child;
        }
        dynamicTreeModified = true;
        // Exactly one more object is expected: a split that loses objects or copies them twice
        // fails here.
        if (testMode && getObjectCount() != countBefore + 1) {
            throw new IllegalStateException("Insert changed the object count from " + countBefore + " to " + getObjectCount());
        }
    }

    /**
     * Nothing to release: the buckets are kept in memory.
     */
    @Override
    public void finalize() {
    }

    /**
     * Removes all data.
     */
    public void destroy() {
        clearData();
    }

    /**
     * @return whether the tree changed since the last store
     */
    public boolean isDynamicTreeModified() {
        return dynamicTreeModified;
    }

    /**
     * @param dynamicTreeModified whether the tree changed since the last store
     */
    public void setDynamicTreeModified(boolean dynamicTreeModified) {
        this.dynamicTreeModified = dynamicTreeModified;
    }

    /**
     * The buckets are kept in memory, so there is nothing to close.
     * @param period the period of closing unused buckets in milliseconds
     */
    public void autoCloseBuckets(long period) {
    }

    /**
     * @return the class of the indexed objects
     */
    public Class<? extends LocalAbstractObject> getObjectClass() {
        return objectClass;
    }

    /**
     * @return whether kNN queries skip objects by the triangle inequality on the pivot distances
     */
    public boolean isUsePivotFiltering() {
        return usePivotFiltering;
    }

    /**
     * @param usePivotFiltering whether kNN queries skip objects by the triangle inequality on the
     *          pivot distances
     */
    public void setUsePivotFiltering(boolean usePivotFiltering) {
        this.usePivotFiltering = usePivotFiltering;
    }

    /**
     * Removes all objects and cells.
     */
    public synchronized void clearData() {
        for (LocalBucket bucket : bucketDispatcher.getAllBuckets()) {
            bucketDispatcher.removeBucket(bucket.getBucketID());
        }
        // Buckets go before the tree; the next insert starts from an empty root.
        root.clearChildNodes();
        dynamicTreeModified = true;
    }

    /**
     * @return the calculator of pivot permutations
     */
    public MIndexWeightedVoronoiInitializer getPPCalculator() {
        return ppCalculator;
    }

    /**
     * @param operationsThreadPool the pool for processing operations in parallel
     */
    public void setOperationsThreadPool(ExecutorService operationsThreadPool) {
        this.operationsThreadPool = operationsThreadPool;
    }

    /**
     * @return the operations processed by the navigation processors
     */
    public List<Class<? extends AbstractOperation>> getSupportedOpList() {
        // The same three operations that getNavigationProcessor handles.
        return Collections.unmodifiableList(Arrays.<Class<? extends AbstractOperation>>asList(BulkInsertOperation.class, KNNQueryOperation.class, QuantizeOperation.class));
    }

    /**
     * @param operation an operation
     * @return the processor of the operation, or null when the index has none for it
     */
    public NavigationProcessor<? extends AbstractOperation> getNavigationProcessor(AbstractOperation operation) {
        // A new processor on each call; any other operation gets null.
        if (operation instanceof BulkInsertOperation) return new InsertOperationNavigationProcessor(this, (BulkInsertOperation) operation);
        if (operation instanceof KNNQueryOperation) return new ApproxNavigationProcessor(this, (KNNQueryOperation) operation);
        if (operation instanceof QuantizeOperation) return new SoftQuantizeOperationNavigationProcessor(this, (QuantizeOperation) operation);
        return null;
    }

    /**
     * @return the buckets of the leaf cells
     */
    public BucketDispatcher getBucketDispatcher() {
        return bucketDispatcher;
    }

    /**
     * @return the number of objects
     */
    public int getObjectCount() {
        return bucketDispatcher.getObjectCount();
    }

    /**
     * @return the maximal length of a leaf's prefix
     */
    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * @return the number of objects over which a leaf is split
     */
    public int getBucketCapacity() {
        return bucketCapacity;
    }

    /**
     * @return the root of the tree
     */
    @SuppressWarnings("rawtypes")
    public VoronoiInternalCell getVoronoiCellTree() {
        return root;
    }

    /**
     * @param prefix the text printed before each node's weights
     */
    public void printPivotWeights(String prefix) {
        ppCalculator.printPivotWeights(prefix);
    }

    /**
     * @param ppp the prefix of a node (empty for the root)
     * @param create whether to create the weights (all 1) when the node has none
     * @return the live weights of the node's children, one per pivot, or null
     */
    public float[] getPivotWeights(short[] ppp, boolean create) {
        return ppCalculator.getPivotWeights(ppp, create);
    }

    /**
     * @param object an object
     * @return the pivot permutation chained to it, or null
     */
    public short[] readPPP(LocalAbstractObject object) {
        MIndexPP pp = MetricIndexes.readMIndexPP(object);
        // The live array, not a copy.
        return pp == null ? null : pp.getPPPForReading();
    }

    /**
     * @return the number of pivots
     */
    public int getNumberOfPivots() {
        return ppCalculator.getNumberOfPivots();
    }

    /**
     * @return the maximal distance of the space
     */
    public float getMaxDistance() {
        return maxDistance;
    }

    @Override
    public String toString() {
        // Counts the objects of every bucket on each call.
        return "M-Index: " + getObjectCount() + " objects in " + bucketDispatcher.getBucketCount() + " buckets, "
                + getNumberOfPivots() + " pivots, max level " + maxLevel + ", bucket capacity " + bucketCapacity;
    }

    /**
     * @return the description with the prefix and occupation of each leaf
     */
    public String toRichString() {
        StringBuilder sb = new StringBuilder(toString());
        appendLeaves(sb, root);
        return sb.toString();
    }

    private static void appendLeaves(StringBuilder sb, VoronoiInternalCell<LocalAbstractObject> cell) {
        // Recurses into internal cells and lists the leaves in the children's iteration order.
        for (Iterator<Map.Entry<Short, VoronoiCell<LocalAbstractObject>>> it = cell.getChildNodes(); it.hasNext();) {
            VoronoiCell<LocalAbstractObject> child = it.next().getValue();
            if (child instanceof MIndexLeafCell) {
                sb.append("\n  ").append(Arrays.toString(child.getPppForReading())).append(" bucket ")
                        .append(((MIndexLeafCell) child).getStorage().getBucketID()).append(": ").append(child.getObjectCount()).append(" objects");
            } else {
                appendLeaves(sb, (VoronoiInternalCell<LocalAbstractObject>) child);
            }
        }
    }
}
