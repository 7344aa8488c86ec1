package mindex.algorithms;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import messif.algorithms.Algorithm;
import messif.algorithms.AlgorithmMethodException;
import messif.algorithms.NavigationDirectory;
import messif.algorithms.NavigationProcessor;
import messif.buckets.Bucket;
import messif.buckets.LocalBucket;
import messif.objects.LocalAbstractObject;
import messif.objects.PrecomputedDistancesFixedArrayFilter;
import messif.objects.impl.ObjectFeatureQuantized;
import messif.objects.keys.BucketIdObjectKey;
import messif.objects.util.AbstractObjectIterator;
import messif.objects.util.AbstractObjectList;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.StreamGenericAbstractObjectIterator;
import messif.operations.AbstractOperation;
import messif.operations.AnswerType;
import messif.operations.data.BulkInsertOperation;
import messif.operations.query.GetAlgorithmInfoOperation;
import messif.operations.query.GetAllObjectsQueryOperation;
import messif.operations.query.GetObjectCountOperation;
import messif.operations.query.KNNQueryOperation;
import messif.operations.query.QuantizeOperation;
import messif.statistics.OperationStatistics;
import messif.statistics.StatisticRefCounter;
import messif.statistics.StatisticTimer;
import messif.statistics.Statistics;
import messif.utility.DistanceMatrix;
import messif.utility.RandIndex;
import messif.utility.SilhouetteIndex;

import mindex.MIndexKeyPPFull;
import mindex.MIndexObjectInitilizer;
import mindex.MIndexPP;
import mindex.MIndexWeightedVoronoiInitializer;
import mindex.MetricIndex;
import mindex.MetricIndexes;
import mindex.navigation.MIndexLeafCell;
import mindex.navigation.SplitConfiguration;
import mindex.navigation.VoronoiCell;
import mindex.navigation.VoronoiInternalCell;
import mindex.navigation.VoronoiLeafCell;
import mindex.processors.ApproxNavigationProcessor;
import mindex.processors.InsertOperationNavigationProcessor;
import mindex.processors.SoftQuantizeOperationNavigationProcessor;

/**
 * Algorithm M-Index
 */
public class MIndexAlgorithm extends Algorithm implements NavigationDirectory {
    /** class serial id for serialization */
    private static final long serialVersionUID = 20202L;

    // *******************        Data members          *******************
    
    /** Implementation of the M-Index */
    protected final MetricIndex mIndex;

    /** Lock for storing */
    protected transient Lock serializingLock = new ReentrantLock();


    // *******************     Constructor and constants management     *******************

    /** 
     * Constructor that reads properties and creates an algorithm instance.
     * @param properties inited properties to be read for any required settings
     * @param prefix prefix to use for getting server settings from properties
     * @throws InstantiationException if the M-Index could not be created
     * @throws AlgorithmMethodException if some other initialization error occurred
     */
    @AlgorithmConstructor(description = "Constructor from a created properties object", arguments = {"M-Index properties", "prefix"})
    public MIndexAlgorithm(Properties properties, String prefix) throws InstantiationException, AlgorithmMethodException {
        // Delegates with the fixed algorithm name "M-Index"; all settings are read from the
        // properties under the given prefix.
        this("M-Index", properties, prefix);
    }

    /** 
     * Constructor that reads properties and creates an algorithm instance.
     * @param name algorithm name
     * @param properties inited properties to be read for any required settings
     * @param prefix prefix to use for getting server settings from properties
     * @throws InstantiationException if the M-Index could not be created
     * @throws AlgorithmMethodException if some other initialization error occurred
     */
    @AlgorithmConstructor(description = "Constructor from a created properties object", arguments = {"Algorithm name", "M-Index properties", "prefix"})
    public MIndexAlgorithm(String name, Properties properties, String prefix) throws InstantiationException, AlgorithmMethodException {
        super(name);
        // The index is built before logging so that the logged description reflects the configured
        // structure; a failing build surfaces as InstantiationException and no algorithm instance
        // exists.
        mIndex = new MetricIndex(properties, prefix);
        MetricIndexes.logger.info(mIndex.toString());
    }

    /**
     * Constructor for the special case of using the pre-built M-Index
     * @param name algorithm name
     * @param mIndex metric index
     */
    protected MIndexAlgorithm(String name, MetricIndex mIndex) {
        super(name);
        this.mIndex = mIndex;
        MetricIndexes.logger.info(mIndex.toString());
    }

    /**
     * Read method called from ObjectInputStream
     * @param in the stream to read data from in order to restore the object
     * @throws IOException if the stream could not be read
     * @throws  ClassNotFoundException if a class of a serialized object is not found
     */
    private void readObject(ObjectInputStream in) 
            throws IOException, ClassNotFoundException
    {
        // The lock field is transient and is not restored by default deserialization, so it must
        // be recreated here or checkModifiedAndStore would fail on a null lock after loading.
        in.defaultReadObject();
        serializingLock = new ReentrantLock();
    }

    @Override
    public void finalize() throws Throwable {
        if (mIndex != null) {
            mIndex.finalize();
        }
        super.finalize();
    }
    
    @Override
    public void destroy() throws Throwable {
        super.destroy();
        if (mIndex != null) {
            mIndex.destroy();                            
        }
    }
    
    /**
     * Checks whether the underlying tree is modified and if so then stores the structure to
     * the serialization file.
     * @param serializationFile the filename where the tree structure is stored during serialization
     * @throws java.io.IOException if there is a problem to store the tree structure to the file
     */
    public void checkModifiedAndStore(String serializationFile) throws IOException {
        // Serializes concurrent store attempts so that the modified flag is tested and cleared by
        // one caller at a time.
        serializingLock.lock();
        try {
            if (mIndex.isDynamicTreeModified())
                storeToFile(serializationFile);
        } finally {
            serializingLock.unlock();
        }
    }
    
    @Override
    public void beforeStoreToFile(String filepath) {
        super.beforeStoreToFile(filepath);
        // The flag is cleared before writing so that changes made while the file is being written
        // mark the tree as modified again and are stored next time.
        mIndex.setDynamicTreeModified(false);
    }         
    
    @Override
    public void afterStoreToFile(String filepath, boolean successful) {
        super.afterStoreToFile(filepath, successful);
        // On a failed write the flag is restored, so the next checkModifiedAndStore retries the
        // store.
        if (!successful) mIndex.setDynamicTreeModified(true);
    }
    
    public void autoCloseBuckets(long period) {
        mIndex.autoCloseBuckets(period);
    }
    
    public Class<? extends LocalAbstractObject> getObjectClass() {
        return mIndex.getObjectClass();
    }
    
    public MetricIndex getmIndex() {
        return mIndex;
    }
    
    public void setUsePivotFiltering(boolean usePivotFiltering) {
        mIndex.setUsePivotFiltering(usePivotFiltering);
    }

    public void clearData() throws AlgorithmMethodException {
        mIndex.clearData();
    }

    public MIndexObjectInitilizer getPPCalculator() {
        return mIndex.getPPCalculator();
    }

    @Override
    public void setOperationsThreadPool(ExecutorService operationsThreadPool) {
        super.setOperationsThreadPool(operationsThreadPool);
        mIndex.setOperationsThreadPool(operationsThreadPool);
    }
    

    // *******************      Algorithm operation processing    *******************
    
    private static final List<Class<? extends AbstractOperation>> supportedOperations = Collections.unmodifiableList(Arrays.asList(
            AuxiliaryOperation.class,
            GetAllObjectsQueryOperation.class, GetAlgorithmInfoOperation.class, GetObjectCountOperation.class
    ));

    /** Generic prefix for objects-to-query candidate bucket id distance collector */
    private static final String STAT_NAME_QUERY_TO_ALL_OBJECTS_PER_BUCKET = "Distance.ObjectsToQuery.";
    /** Generic prefix for Q-pivots distance collector */
    private static final String STAT_NAME_QUERY_TO_PIVOTS_PER_BUCKET = "Distance.PivotsToQuery.";
    private static final String STAT_NAME_TIME_TO_COMPUTE_COVERING_RADII = "Time.CoveringRadii";

    public List<Class<? extends AbstractOperation>> getSupportedOperations() {
        // A fresh list is built on every call because the M-Index contributes its own operations
        // on top of the fixed list; callers may modify the returned list without affecting either
        // source.
        List<Class<? extends AbstractOperation>> retVal = new ArrayList<Class<? extends AbstractOperation>>(supportedOperations);
        retVal.addAll(mIndex.getSupportedOpList());
        return retVal;
    }

    public <E extends AbstractOperation> List<Class<? extends E>> getSupportedOperations(Class<? extends E> subclassToSearch) {
        return getOperationSubClasses(getSupportedOperations(), subclassToSearch);
    }

    public NavigationProcessor<? extends AbstractOperation> getNavigationProcessor(AbstractOperation operation) {
        return mIndex.getNavigationProcessor(operation);
    }

    /**
     * Do parallel query processing using independent worker threads. It is expected that a large number of 
     *  queries are tested using this method and thus stats (globally available counters) must be switched off. 
     * @param queries iterator over the query objects
     * @param cnt maximal number of queries to run
     * @param k number of nearest neighbors to search for
     * @param threads number of worker threads
     * @throws IllegalArgumentException if less than 2 threads are used here. 
     */
    public void operationExecuteKNNParallel(StreamGenericAbstractObjectIterator<LocalAbstractObject> queries, int cnt, int k, int threads) {
        // Fewer than two threads are rejected; the queue of pending futures is sized from the
        // thread count and the producer loop relies on workers running alongside it.
        if (threads<2) throw new IllegalArgumentException("At least 2 threads for concurrent execution must be used.");
        // Statistics are switched off globally for the whole run and switched back on at the end;
        // an exception thrown in between leaves them disabled.
        Statistics.disableGlobally(); // Stats are turned off as this method is used for testing the algorithm
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        // At most twice the thread count of queries are in flight, which keeps the pool busy while
        // bounding memory; for example 4 threads allow 8 pending futures.
        Queue<Future<KNNQueryOperation>> running = new ArrayDeque<Future<KNNQueryOperation>>(2*threads);
        // Stops when either the iterator is exhausted or cnt queries have been submitted; a cnt of
        // zero or less submits nothing.
        while (queries.hasNext() && cnt>0) {
            if (running.size() < 2*threads) {
                cnt--;
                running.add(pool.submit(new KnnWorker(queries.next(), k)));
            } else {
                // Results are consumed strictly in submission order, so only the head of the queue
                // is checked; a slow head query blocks reporting of later finished ones.
                processFinished(running);
                try {
                    Thread.sleep(100);  // wait a bit before another try
                } catch (InterruptedException ex) {}
            }
        }
        // waiting for all queries to finish
        pool.shutdown();
        // The draining loop only waits when the head is not yet done; a head whose get() failed
        // also returns false, so it stays at the head only if poll did not remove it, and here
        // poll always removes it before get() is called.
        while (!running.isEmpty()) if (!processFinished(running)) {
            try {
                pool.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException ex) { }
        }
        Statistics.enableGlobally(); // Stats could be turned on when not needed
    }
    
    private boolean processFinished(Queue<Future<KNNQueryOperation>> running) {
        // Peek and then poll: the item is removed only once it is known to be done, so an
        // unfinished head stays queued.
        Future<KNNQueryOperation> status = running.peek();
        if (status != null && status.isDone()) {
            Future<KNNQueryOperation> toProcess = running.poll();
            // The queue is used only from the calling thread, so the polled element must be the
            // one just peeked.
            if (toProcess != status) throw new RuntimeException("Head of process queue has changed!?!?");
            try {
                KNNQueryOperation oper = toProcess.get();
                System.out.println(oper);
                // The printed statistics are those of the current thread, not of the worker that
                // ran the query.
                System.out.print(OperationStatistics.getLocalThreadStatistics().printStatistics("Accessed.*|Answer.*|Node.Leaf.Visited|DistanceComputations.*|BlockReads|OperationTime"));
                Iterator<?> answerIterator = oper.getAnswer();
                while (answerIterator.hasNext()) {
                    System.out.println(answerIterator.next());
                }
                return true;
            } catch (InterruptedException ex) {
                Logger.getLogger(MIndexAlgorithm.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(MIndexAlgorithm.class.getName()).log(Level.SEVERE, null, ex);
            }
            // A query whose execution failed or was interrupted is logged and reported as not
            // processed, though it has already been removed from the queue.
            return false;
        } else {
            return false;
        }
    }

    /** simple query executor, to be executed in other thread **/
    private class KnnWorker implements Callable<KNNQueryOperation> {
        /**
         * Each worker owns its own operation instance, so concurrent workers never share answer
         * state.
         */
        private KNNQueryOperation oper;

        public KnnWorker(LocalAbstractObject queryObj, int k) {
            // Answers carry the original objects so that the printed results show the stored
            // objects.
            this.oper = new KNNQueryOperation(queryObj, k, AnswerType.ORIGINAL_OBJECTS);
        }

        @Override
        public KNNQueryOperation call() throws Exception {
            executeOperation(oper);
            return oper;
        }
        
    }
    
    public void processAuxiliaryOperation(AuxiliaryOperation operation) throws AlgorithmMethodException {
        operation.process(mIndex);
    }
    
    /** Process method for {@link GetAllObjectsQueryOperation}s.
     * This iterates through all the buckets and evaluates all objects stored in them with the given operation.
     * @param operation the operation to evaluate with all objects
     * @throws AlgorithmMethodException if a problem occurred while executing the operation
     */
    public void processGetAllObjects(GetAllObjectsQueryOperation operation) throws AlgorithmMethodException {
        // Iterate through all buckets and evaluate with all objects from them
        for (LocalBucket bucket : mIndex.getBucketDispatcher().getAllBuckets()) {
            // Buckets are evaluated one after another; the operation accumulates the answer across
            // all of them.
            operation.evaluate(bucket.getAllObjects());
        }
    }

    /** Process method for {@link GetAlgorithmInfoOperation}s.
     * This returns the string description of this M-Index implementation.
     * @param operation the requested operation instance
     */
    public void processAlgorithmInfo(GetAlgorithmInfoOperation operation) {
        operation.addToAnswer(toString());
        // The operation is ended explicitly because it is answered directly here, not by a
        // navigation processor.
        operation.endOperation();
    }

    /** Process method for {@link GetObjectCountOperation}s.
     * This returns the number of objects stored in this M-Index.
     * @param operation the requested operation instance
     */
    public void processObjectCount(GetObjectCountOperation operation) {
        operation.addToAnswer(mIndex.getBucketDispatcher().getObjectCount());
        operation.endOperation();
    }

    public String toRichString() {
        return mIndex.toRichString();
    }
    
    @Override
    public String toString() {
        return mIndex.toString();
    }

    /**
     * @param weighted whether the pivot weights should be used
     * @return previous setting of weighting
     */
    public boolean changeWeightedVoronoiSetting(boolean weighted) {
        // Returns false when the object initializer does not support weighting, in which case the
        // setting is left untouched.
        boolean prev = false;
        if (this.mIndex.getPPCalculator() instanceof MIndexWeightedVoronoiInitializer) {
            MIndexWeightedVoronoiInitializer calc = mIndex.getPPCalculator();
            prev = calc.isWeightedVoronoi();
            calc.setIsWeightedVoronoi(weighted);
            System.out.println("BALANCING: PIVOTS WEIGHTS USED: " + weighted);
        }
        return prev;
    }

    public enum BalancingType {
        NONE,
        /** balance completely every cell that is over-occupied (wrt. parent's occupation). */
        COMPLETE,
        /** one-pass through all cells, balancing every cell that is over-occupied (wrt. parent's occupation). */
        ONE_PASS,
        /** balance completely every cell that is over-occupied (wrt. parent's occupation), counting expected occupation based on parent + kNN */
        COMPLETE_KNN,
        /** balance completely after one pass trough all cells, balancing every cell that is over-occupied (wrt. parent's occupation), counting expected occupation based on parent + kNN */
        ONE_PASS_KNN,
        /** do many passes over all cells and consider moving objects when silhouette is improved */
        SILHOUETTE_MULTI_PASS,
        /** one pass over the cells and consider moving objects when silhouette is improved */
        SILHOUETTE_ONE_PASS
    }

    /**
     * Balances the cells level by level after pivots
     * weight are adjusted.
     * @param algo type of algorithm for balancing the data space
     * @param maxOccupation maximal occupation of any bucket (or considered bucket in the algorithm)
     * @throws AlgorithmMethodException if reinserting the moved objects fails
     * @throws NoSuchMethodException if reinserting the moved objects fails
     */
    public void balanceVoronoiWeights(BalancingType algo, int maxOccupation) throws AlgorithmMethodException, NoSuchMethodException {
        // Defaults: no enlargement of the target size (multiply 1) and k equal to 20 for the kNN
        // variants.
        balanceVoronoiWeights(algo, maxOccupation, 1f, 20);
    }

    /**
     * Balances the cells level by level after pivots
     * weight are adjusted.
     * @param algo type of algorithm for balancing the data space
     * @param maxOccupation maximal occupation of any bucket (or considered bucket in the algorithm)
     * @param multiply coef for multiplication of bucket size (making balanced bucket size bigger)
     * @param algoKNN k in kNN for algorithm COMPLETE_KNN (short version is COMPLETE)
     * @throws AlgorithmMethodException if reinserting the moved objects fails
     * @throws NoSuchMethodException if reinserting the moved objects fails
     */
    public void balanceVoronoiWeights(BalancingType algo, int maxOccupation, float multiply, int algoKNN) throws AlgorithmMethodException, NoSuchMethodException {
        // NONE or null returns without touching the weighting setting.
        if (algo == null || algo == BalancingType.NONE) return;

        // Weighted Voronoi assignment is forced on while balancing and the previous setting is
        // restored at the end; an exception in between leaves weighting switched on.
        boolean prevSetting = changeWeightedVoronoiSetting(true);

        System.out.println("BALANCING: " + algo.toString() + " STARTED AT " + SimpleDateFormat.getInstance().format(new Date()));
        int totalObjects = this.mIndex.getObjectCount();
        int pivots = this.mIndex.getPPCalculator().getNumberOfPivots();
        // Levels are processed top-down, because splitting overfilled buckets on one level creates
        // the cells balanced on the next.
        for (int level = 0; level < getmIndex().getMaxLevel(); level++) {
            List<VoronoiInternalCell<LocalAbstractObject>> lst = MetricIndexes.getAllChildrenOnLevel(mIndex.getVoronoiCellTree(), level);
            // An empty level means no internal cells exist deeper, so later levels are skipped
            // too.
            if (lst.isEmpty()) break;

            int targetOccupation = -1;
            if (algo != BalancingType.COMPLETE_KNN && algo != BalancingType.ONE_PASS_KNN) {
                // For the non-kNN types the target depends only on the level, so it is computed
                // once per level; the kNN types compute it per cell below.
                targetOccupation = getTargetOccupation(algo, level, algoKNN, totalObjects, pivots, multiply, null);
                System.out.println("BALANCING: Level " + level + ", target occupation: " + targetOccupation);
            }
            for (VoronoiInternalCell<LocalAbstractObject> internalCell : lst) {
                switch (algo) {
                    // Intentional fall-through: after computing the per-cell target, COMPLETE_KNN
                    // runs the same complete balancing as COMPLETE.
                    case COMPLETE_KNN :
                        targetOccupation = getTargetOccupation(algo, level, algoKNN, totalObjects, pivots, multiply, internalCell);
                        System.out.println("BALANCING: Level " + level + ", "
                                + Arrays.toString(internalCell.getPppForReading()) + ", target occupation: " + targetOccupation);
                    case COMPLETE :
                        balanceVoronoiWeightsComplete(internalCell, targetOccupation, level, algo);
                        break;
                    // Intentional fall-through: after computing the per-cell target, ONE_PASS_KNN
                    // runs the same one-pass balancing as ONE_PASS.
                    case ONE_PASS_KNN :
                        targetOccupation = getTargetOccupation(algo, level, algoKNN, totalObjects, pivots, multiply, internalCell);
                        System.out.println("BALANCING: Level " + level + ", "
                                + Arrays.toString(internalCell.getPppForReading()) + ", target occupation: " + targetOccupation);
                    case SILHOUETTE_ONE_PASS: // fall through
                    case ONE_PASS :
                        balanceVoronoiWeightsOnePass(internalCell, targetOccupation, level, algo);
                        break;
                    case SILHOUETTE_MULTI_PASS:
                        while (balanceVoronoiWeightsOnePass(internalCell, targetOccupation, level, algo) > 0);
                        break;
                }
                // Splitting happens only when the balanced target still exceeds the allowed bucket
                // size, since then balancing alone cannot bring buckets under the limit.
                if (targetOccupation > maxOccupation) {
                    splitOverfilledBuckets(internalCell, maxOccupation);
                    System.out.print("BALANCING AFTER SPLIT: ");
                    System.out.println(mIndex.toString());
                } else {
                    System.out.println("BALANCING SPLIT: not necessary: current max occupation " + maxOccupation + ", next level occupation " + targetOccupation);
                }
            }
        }

        this.mIndex.printPivotWeights("BALANCING: PIVOTS WEIGHTS: ");
        System.out.println("BALANCING: FINISHED AT " + SimpleDateFormat.getInstance().format(new Date()));

        changeWeightedVoronoiSetting(prevSetting);
    }

    private int getTargetOccupation(BalancingType algo, int level, int balanceKNN, int totalObjects, int pivots, float multiply, VoronoiInternalCell<LocalAbstractObject> cell) {
        // kNN variants aim at the mean occupation of the non-empty children of the given cell,
        // scaled by multiply; for example 300 objects in 4 non-empty children with multiply 1 give
        // a target of 75. A cell whose children are all empty divides zero by zero, which casts to
        // 0.
        if (algo == BalancingType.COMPLETE_KNN || algo == BalancingType.ONE_PASS_KNN) {
            int nonEmptyCnt = 0;
            int objCnt = 0;
            Iterator<Map.Entry<Short,VoronoiCell<LocalAbstractObject>>> it = cell.getChildNodes();
            while (it.hasNext()) {
                VoronoiCell<LocalAbstractObject> c = it.next().getValue();
                int cnt = c.getObjectCount();
                if (cnt>0) {
                    nonEmptyCnt++;
                    objCnt +=cnt;
                }
            }
            // objCnt * multiply is computed as float, so division by a zero count yields NaN or
            // infinity before the cast instead of throwing.
            return (int) Math.ceil(objCnt * multiply / nonEmptyCnt);
        } else {
            // Other variants divide the whole data set by the number of ordered pivot prefixes of
            // length level+1: with 10 pivots, level 0 gives 10 and level 1 gives 10*9=90, so 9000
            // objects yield targets of 900 and 100.
            int fraction = 1;
            for (int i = 0; i <= level; i++) {
                // The int product can overflow for many pivots on deep levels.
                fraction *= pivots;
                pivots--;
            }
            return (int) Math.ceil(totalObjects * multiply / fraction);
        }
    }

    private void splitOverfilledBuckets(VoronoiInternalCell<LocalAbstractObject> root, int maxOccupation) throws AlgorithmMethodException {
        MIndexWeightedVoronoiInitializer calc = null;
        // calc stays null when the initializer is not weighted; it is dereferenced below only when
        // an object's last two pivots coincide.
        if (mIndex.getPPCalculator() instanceof MIndexWeightedVoronoiInitializer) {
            calc = mIndex.getPPCalculator();
        }
        Iterator<Map.Entry<Short,VoronoiCell<LocalAbstractObject>>> iterator = root.getChildNodes();
        while (iterator.hasNext()) {
            VoronoiCell<LocalAbstractObject> c = iterator.next().getValue();
            // Only leaf cells above the limit are split; internal children are left alone.
            if (c instanceof MIndexLeafCell && c.getObjectCount() > maxOccupation) {
                MIndexLeafCell cell = (MIndexLeafCell) c;
                short[] pppC = cell.getParentNode().getChildPPP(cell);
                // The root-level cell has no parent prefix to check, so the pivot repair is
                // skipped there.
                if (pppC != null && pppC.length > 0) {
                    AbstractObjectIterator<LocalAbstractObject> iter = cell.getStorage().getAllObjects();
                    while (iter.hasNext()) {
                        LocalAbstractObject o = iter.next();
                        short[] pppO = MetricIndexes.readMIndexPP(o).getPPPForReading();
                        // After balancing, an object's permutation may repeat the cell's last
                        // pivot at the next position, which is not a valid permutation; it is
                        // recomputed before the split uses the permutations.
                        if (pppO[pppC.length] == pppO[pppC.length-1]) {
                            // the last pivot of the PPP is currently on an invalid position
                            calc.updateLastInPP(o, pppO, pppC, null);
                        }
                    }
                }
                // The split configuration takes the current object count, so the whole content of
                // the cell is redistributed.
                SplitConfiguration splitCfg = new SplitConfiguration(false, cell.getObjectCount(), null, cell.getStorage());
                // The write lock keeps other operations out of the cell while its objects are
                // moved into new children.
                cell.writeLock();
                try {
                    cell.split(splitCfg);
                } finally {
                    cell.writeUnLock();
                }
            }
        }
    }

    private VoronoiCell<LocalAbstractObject> getMostPopulatedChild(VoronoiInternalCell<LocalAbstractObject> root, Set<VoronoiCell<LocalAbstractObject>> skipList) {
        int max = -1;
        VoronoiCell<LocalAbstractObject> cellMax = null;
        Iterator<Map.Entry<Short,VoronoiCell<LocalAbstractObject>>> iterator = root.getChildNodes();
        while (iterator.hasNext()) {
            VoronoiCell<LocalAbstractObject> cell = iterator.next().getValue();
            // Ties keep the first child found because only strictly greater counts replace the
            // current maximum; skipped cells are excluded for the rest of the current balancing
            // loop.
            if ((skipList != null && skipList.contains(cell)) || cell.getObjectCount() <= max) { // optimized buckets are removed temporally
                continue;
            }
            max = cell.getObjectCount();
            cellMax = cell;
        }
        // Returns null when all children are skipped or the cell has no children, which ends the
        // balancing loops.
        return cellMax;
    }
    
    private void balanceVoronoiWeightsComplete(VoronoiInternalCell<LocalAbstractObject> root, int targetOccupation, int level, BalancingType algo) throws AlgorithmMethodException, NoSuchMethodException {
        // Object totals before and after are compared only as a consistency check; balancing
        // should move objects between siblings, never add or drop them.
        int totalOccupationBefore = 0;
        int totalBucketsBefore = 0;
        Iterator<Map.Entry<Short,VoronoiCell<LocalAbstractObject>>> iterator = root.getChildNodes();
        while (iterator.hasNext()) {
            VoronoiCell<LocalAbstractObject> cell = iterator.next().getValue();
            totalOccupationBefore += cell.getObjectCount();
            totalBucketsBefore++;
        }        
        Map<VoronoiCell<LocalAbstractObject>,Integer> optimized = new HashMap<>();
        Set<VoronoiCell<LocalAbstractObject>> skipList = new HashSet<>();
        VoronoiCell<LocalAbstractObject> cellMaxLast = null;
        VoronoiCell<LocalAbstractObject> cellMax;
        int optimizedBuckets = 0;
        // The most populated child is picked again after every step, so the same cell may be
        // optimized many times; the skip set is never filled here, and the loop ends when no child
        // exceeds the target or balanceCell gives up.
        while ((cellMax = getMostPopulatedChild(root, skipList)) != null && cellMax.getObjectCount() > targetOccupation) {
            System.out.print("BALANCING BEFORE: ");
            System.out.println(mIndex.toString());
            optimizedBuckets++;
            // Counts how often this cell was optimized; the count enlarges the weight increment
            // and stops the cell after 300 attempts.
            optimized.put(cellMax, optimized.getOrDefault(cellMax, 0)+1);
            List<LocalAbstractObject> toMove = balanceCell(algo, (VoronoiLeafCell)cellMax, targetOccupation, optimized.get(cellMax));
            // A null result means the cell exceeded the attempt limit, which ends balancing of
            // this whole parent.
            if (toMove == null) break;
            if (!toMove.isEmpty()) balanceReinsertMovedObjs(toMove, algo, (VoronoiLeafCell)cellMax);
            cellMaxLast = cellMax;
        }

        int totalOccupationAfter = 0;
        int totalBucketsAfter = 0;
        iterator = root.getChildNodes();
        while (iterator.hasNext()) {
            VoronoiCell<LocalAbstractObject> cell = iterator.next().getValue();
            totalOccupationAfter += cell.getObjectCount();
            totalBucketsAfter++;
        }
        if (totalOccupationAfter != totalOccupationBefore) {
            System.out.println("BALANCING: ERROR: objects in bucket: " + totalOccupationBefore + " before and " + totalOccupationAfter + " after!!!!! Bucket counts: " + totalBucketsBefore + "/" + totalBucketsAfter);
        }

        System.out.println("BALANCING: FINISHED, optimized buckets: " + optimized.size() + ", in total steps: " + optimizedBuckets);
        short[] ppp = root.getPppForReading();
        System.out.println("BALANCING RESULT WEIGHTS: " + Arrays.toString(ppp) + "=>" + Arrays.toString(mIndex.getPivotWeights(ppp, false)));
        System.out.print("BALANCING RESULT: ");
        System.out.println(mIndex.toString());
    }

    /**
     * One pass through all cells of this level
     * @param targetOccupation upper limit for occupation
     * @return number of edits in this pass (number of objects moved)
     * @throws AlgorithmMethodException if reinserting the moved objects fails
     * @throws NoSuchMethodException if reinserting the moved objects fails
     */
    private int  balanceVoronoiWeightsOnePass(VoronoiInternalCell<LocalAbstractObject> root, int targetOccupation, int level, BalancingType algo) throws AlgorithmMethodException, NoSuchMethodException {
        int edits = 0;
        Set<VoronoiCell<LocalAbstractObject>> optimized = new HashSet<>();
        VoronoiCell<LocalAbstractObject> cellMax;
        int optimizedBuckets = 0;
        // Each child is optimized at most once per pass because it is added to the skip set before
        // balancing.
        while ((cellMax = getMostPopulatedChild(root, optimized)) != null && cellMax.getObjectCount() > targetOccupation) {
            System.out.print("BALANCING BEFORE: ");
            System.out.println(mIndex.toString());
            optimizedBuckets++;
            optimized.add(cellMax);
            // Passing -1 gives the weight increment of a cell optimized for the first time.
            List<LocalAbstractObject> toMove = balanceCell(algo, (VoronoiLeafCell)cellMax, targetOccupation, -1);
            if (toMove != null && !toMove.isEmpty()) {
                edits += toMove.size();
                balanceReinsertMovedObjs(toMove, algo, (VoronoiLeafCell)cellMax);
            }
        }
        System.out.println("BALANCING: FINISHED, optimized buckets: " + optimized.size() + ", in total steps: " + optimizedBuckets);
        short[] ppp = root.getPppForReading();
        System.out.println("BALANCING RESULT WEIGHTS: " + Arrays.toString(ppp) + "=>" + Arrays.toString(mIndex.getPivotWeights(ppp, false)));
        System.out.print("BALANCING RESULT: ");
        System.out.println(mIndex.toString());
        return edits;
    }

    private List<LocalAbstractObject> balanceCell(BalancingType algo, VoronoiLeafCell<LocalAbstractObject> cell, int targetOccupation, int timesOptimized) throws AlgorithmMethodException, NoSuchMethodException {
        int bcktId = cell instanceof MIndexLeafCell ? ((MIndexLeafCell) cell).getStorage().getBucketID() : -1;
        // Ranks are ordered highest first, so the head is the object relatively closest to its
        // neighbouring cell and thus cheapest to move. The initial capacity must be positive, so
        // an empty cell would make this throw.
        PriorityQueue<RankedObject> queue = new PriorityQueue<>(cell.getObjectCount());
        short[] pppParent = cell.getParentNode() == null ? null : cell.getParentNode().getPppForReading();
        // The level equals the parent prefix length, which is also the index in the cell's prefix
        // of the pivot that defines this cell.
        int level =  pppParent == null ? 0 : pppParent.length;
        // The weights array is modified below, which assumes getPivotWeights returns the live
        // weights of this parent's children; the pivot weight set here is what moves objects.
        float[] weights = mIndex.getPivotWeights(pppParent, true);
        short[] pppCell = cell.getPppForReading();
        System.out.println("BALANCING: optimizing " + Arrays.toString(cell.getPppForReading())
            + " - bucket " + String.valueOf(bcktId) + " (for " + timesOptimized + " times) on level " + level + " with " + cell.getObjectCount()
            + " objects, its weight " + weights[pppCell[level]]);
        // Gives up on a cell after 300 attempts so that a cell whose objects cannot be moved does
        // not loop forever.
        if (timesOptimized > 300) {
            System.out.println("BALANCING: optimizing bucket " + String.valueOf(bcktId) + " is given up!");
            return null;
        }
        Iterator<LocalAbstractObject> it = cell.getAllObjects();
        while (it.hasNext()) {
            RankedObject ro = new RankedObject(it.next(), weights, pppCell);
            queue.add(ro);
        }

        // let's determine which objects should be moved and which not
        List<RankedObject> toMove = new ArrayList<>();
        RankedObject objLastToMove = null;
        // The number to move brings the cell down to the target; a cell at or under the target
        // gives zero or less and nothing is selected.
        int cntToMove = cell.getObjectCount() - targetOccupation;
        for (int moved = 0; moved < cntToMove && !queue.isEmpty(); moved++) {
            RankedObject ro = queue.peek();
            // Silhouette variants stop at the first candidate that would not fit its neighbour
            // better, so fewer objects than cntToMove may be chosen.
            if ((algo == BalancingType.SILHOUETTE_ONE_PASS || algo == BalancingType.SILHOUETTE_MULTI_PASS) && !isSilhouetteImproved(ro, cell)) break;
            toMove.add(ro);
            objLastToMove = ro;
            queue.poll();
        }
        if (objLastToMove == null) {
            System.out.println("BALANCING: WARNING: Nothing to move!");
            return new ArrayList<>();
        }
        System.out.println("BALANCING: DBG: Objects to move: " + toMove.size());
        List<LocalAbstractObject> resultObjsToMove = new ArrayList<>();
        // The best-ranked object to remain bounds the new weight together with the last object to
        // move.
        RankedObject objToStay = queue.isEmpty() ? null : queue.poll();
        // If every object is chosen to move, no boundary exists for the weight, so nothing is
        // moved and an empty list is returned.
        if (objToStay == null) return resultObjsToMove; // nothing to stay or to move

        // now we want to do the real move
        // first, let's establish which values should be put to weights
        // we want to increase weights to make some objects go to their pivots on 2nd closest rank,
        // or a bit more if those are ranked equally

        // first, the divisor for new weight value is estimated
        float divInit = 1000f;
        // Coef is placed between the ranks of the staying and the last moving object, starting at
        // one thousandth of the gap; for ranks 0.9 and 0.95 this gives 0.90005. If float precision
        // leaves coef unchanged, the step is enlarged tenfold, down to a divisor of 10.
        float div = divInit;
        float coef = objToStay.rank;
        while (coef == objToStay.rank) { // pivot on 2nd position is more attractive than currently assigned
            coef += (objLastToMove.rank - objToStay.rank) / div;
            div /= 10f;
            if (div < 10f) break;
        }
        // The message reports the divisor actually used when the first try did not already change
        // coef.
        if (div != divInit / 10f) System.out.println("BALANCING: WARNING: Not standard weight update - div by " + String.valueOf(div*10f));
        // A coef above 1 would lower the weight and pull objects into the cell, so it is capped at
        // 1.
        if (coef > 1) {
            System.out.println("BALANCING: ERROR: Coef " + coef + ">1: stay " + objToStay.toString(weights) + ", move " + objLastToMove.toString(weights));
            coef = 1;
        }
        float wo = weights[objLastToMove.getCellPivot()];
        // we update the weight now, which as pivots of other objects will cause the move
        float w = wo/coef;

        // second, the increment of the weight is calculated
        float incrInit = Math.abs(timesOptimized) / 1000000f;
        float incr = incrInit;
        while(w == wo) { // we need to increase incr while nothing changes
            w += incr;
            incr *= 10f;
        }
        if (incr != incrInit) System.out.println("BALANCING: WARNING: Not standard weight update - incr by " + String.valueOf(incr/10f));

        // we update the weight: as pivots of other objects will cause the move
        weights[objLastToMove.getCellPivot()] = w;

        // The new weight can also push the boundary object, or others beyond the chosen count, out
        // of the cell; they are added so the set moved matches what reinsertion will do.
        if (objToStay.shouldMove(weights)) {
            System.out.println("BALANCING: WARNING: Object " + objToStay.object.getLocatorURI() + " " + objToStay.toString(weights) + " (marked to stay) should be moved! PPP: " + Arrays.toString(mIndex.readPPP(objToStay.object)));
            toMove.add(objToStay);                    
        }
        RankedObject ro;
        while ((ro = queue.poll()) != null) {
            if (ro.shouldMove(weights)) {
                System.out.println("BALANCING: WARNING: Object " + ro.object.getLocatorURI() + " " + ro.toString(weights) + " should be moved! PPP: " + Arrays.toString(mIndex.readPPP(ro.object)));
                toMove.add(ro);
            }
        }
        int movePos = 0;
        // Objects that under the new weights would still be assigned here are dropped, since
        // reinsertion would put them straight back.
        for (Iterator<RankedObject> it1 = toMove.iterator(); it1.hasNext();) {
            RankedObject r = it1.next();
            movePos++;
            if (!r.shouldMove(weights)) {
                System.out.println("BALANCING: WARNING: Object " + r.object.getLocatorURI() + " (" + movePos + "/" + toMove.size() + ") should not be moved! Distances: " + r.getFirstClosestDistance(weights) + "/" + r.getSecondClosestDistance() + " PPP: " + Arrays.toString(mIndex.readPPP(r.object)));
                it1.remove();
            }
        }

        if (!toMove.isEmpty()) {
            unfoldList(toMove, resultObjsToMove);
            // Only objects confirmed to move are deleted from the cell before they are reinserted.
            cell.deleteObjects(resultObjsToMove, cntToMove, true);
        } else {
            System.out.println("BALANCING: WARNING: Nothing to move!");
        }

        return resultObjsToMove;
    }

    private boolean isSilhouetteImproved(RankedObject ro, VoronoiLeafCell<LocalAbstractObject> cell) {
        short neighborIdx = ro.getNeighboringCellPivot();
        VoronoiCell<LocalAbstractObject> neighbor = cell.getParentNode().getChildNode(neighborIdx);
        // A missing neighbour cell counts as improvement, so the object is moved.
        if (neighbor == null) return true; // there is nothing to fight with
        float a = getAverageDistance(ro.object, cell.getAllObjects());
        float b = getAverageDistance(ro.object, neighbor.getAllObjects());
        // The silhouette test compares the object's mean distance to its own cell with its mean
        // distance to the neighbour; the own-cell mean includes the object itself at distance
        // zero.
        return a > b;
    }

    private float getAverageDistance(LocalAbstractObject object, AbstractObjectIterator<LocalAbstractObject> allObjects) {
        float dist = 0;
        int cnt = 0;
        while (allObjects.hasNext()) {
            LocalAbstractObject o = allObjects.next();
            dist += object.getDistance(o);
            cnt++;
        }
        // An empty set gives 0 rather than dividing by zero.
        return cnt == 0 ? 0 : dist/((float)cnt);
    }

    private void balanceReinsertMovedObjs(List<LocalAbstractObject> objsToMove, BalancingType algo, VoronoiLeafCell<LocalAbstractObject> cell) throws AlgorithmMethodException, NoSuchMethodException {
        // Outside the kNN variants or without a weighted initializer, permutations are dropped and
        // recomputed on reinsertion, limited to the parent prefix passed as a parameter.
        if ((algo != BalancingType.COMPLETE_KNN && algo != BalancingType.ONE_PASS_KNN) || !(this.mIndex.getPPCalculator() instanceof MIndexWeightedVoronoiInitializer)) {
            BulkInsertOperation oper = new BulkInsertOperation(clearPPPs(objsToMove));
            oper.setParameter(InsertOperationNavigationProcessor.PARAM_PARENT_PPP, cell.getParentNode().getPppForReading());
            executeOperation(oper);
        } else {
            // BALANCE USING PARENT's PPP STORED IN EACH OBJECT
            VoronoiInternalCell parentCell = cell.getParentNode();
            int pvtCnt = getmIndex().getNumberOfPivots();
            // Marks siblings that hold objects, so the moved objects get a new last pivot only
            // among non-empty cells.
            boolean[] pvtFlt = new boolean[pvtCnt];
            for (int i = 0; i < pvtCnt; i++) {
                VoronoiCell c = parentCell.getChildNode(i);
                if (c != null && c.getObjectCount()>0) pvtFlt[i] = true;
            }
            MIndexWeightedVoronoiInitializer calc = this.mIndex.getPPCalculator();
            for (LocalAbstractObject obj : objsToMove) { // update the last pivot in the PP of each moved object among non-empty sibling cells
                MIndexPP pivotPermutation = MetricIndexes.readMIndexPP(obj);
                calc.updateLastInPP(obj, pivotPermutation.getPPPForReading(), parentCell.getPppForReading(), pvtFlt);
            }
            // now use modified PPP to put it down, but with the weights used
            boolean prevUseExistingPP = calc.isUseExistingPP();
            // Reinsertion must use the just-updated permutations instead of recomputing them; the
            // previous setting is restored afterwards, but not if the insert throws.
            calc.setIsUseExistingPP(true);
            BulkInsertOperation oper = new BulkInsertOperation(objsToMove);
            oper.setParameter(InsertOperationNavigationProcessor.PARAM_PARENT_PPP, cell.getParentNode().getPppForReading());
            executeOperation(oper);
            calc.setIsUseExistingPP(prevUseExistingPP);
        }

    }

    private void unfoldList(List<RankedObject> lstSrc, List<LocalAbstractObject> lstDst) {
        for (RankedObject rankedObject : lstSrc) {
            lstDst.add(rankedObject.object);
        }
    }

    private Collection<? extends LocalAbstractObject> clearPPPs(List<LocalAbstractObject> lst) {
        for (LocalAbstractObject obj : lst) {
            // Repeats until no permutation filter remains, in case several are chained; the last
            // one's text is kept in suppData.
            for (MIndexPP pivotPermutation = MetricIndexes.readMIndexPP(obj); pivotPermutation!=null; pivotPermutation = MetricIndexes.readMIndexPP(obj)) {
                obj.suppData = pivotPermutation.toString();
                // Removing the permutation forces reinsertion to compute it again under the new
                // weights.
                obj.unchainFilter(pivotPermutation);
            }
        }
        return lst;
    }

    private class RankedObject implements Comparable<RankedObject> {
        /** object */
        private final LocalAbstractObject object;
        /** rank of the object = distance from current parent / distance from next closest pivot */
        private final float rank;
        /** array of all distances from pivots */
        private final float[] distances;
        /** cell's ppp when building, including pivot where the object should go */
        private final short[] pppCell;

        public RankedObject(LocalAbstractObject object, float[] weights, short[] pppCell) {
            this.object = object;
            this.pppCell = pppCell;
            // Distances to pivots already in the cell's prefix are kept unweighted; all others are
            // multiplied by their weights.
            this.distances = new float[mIndex.getPPCalculator().getNumberOfPivots()];
            PrecomputedDistancesFixedArrayFilter existingDists = object.getDistanceFilter(PrecomputedDistancesFixedArrayFilter.class);
            for (short i = 0; i < mIndex.getPPCalculator().getNumberOfPivots(); i++) {
                // Precomputed pivot distances are reused when present; otherwise each pivot
                // distance is computed here.
                float d = existingDists!=null ? existingDists.getPrecompDist(i) : object.getDistance(mIndex.getPPCalculator().getPivot(i));
                this.distances[i] = (omitPivot(i)) ? d : d * weights[i];
            }
            this.rank = getRank(weights);
        }

        public final short getCellPivot() {
            return pppCell[pppCell.length-1];
        }

        private boolean omitPivot(int i) {
            for (short p : pppCell) {
                if (p==i) return true;
            }
            return false;
        }

        public float getFirstClosestDistance(float[] weights) {
            short p = getCellPivot();
            // The cell pivot's stored distance is unweighted, since it is in the prefix, so the
            // current weight is applied on every call; this lets later weight changes be tested.
            return distances[p] * weights[p];
        }

        public final short getNeighboringCellPivot() {
            float closest = Float.MAX_VALUE;
            short closestIdx = -1;
            for (short i = 0; i < mIndex.getPPCalculator().getNumberOfPivots(); i++) {
                if (omitPivot(i)) continue;
                // Ties keep the lowest pivot index; -1 is returned when every pivot is in the
                // prefix, which would fail when used as an index.
                if (distances[i] < closest) {
                    closest = distances[i];
                    closestIdx = i;
                }
            }
            return closestIdx;
        }

        public short getNeighboringCellPivotOnOrigDist(float[] weights) {
            float closest = Float.MAX_VALUE;
            short closestIdx = -1;
            for (short i = 0; i < mIndex.getPPCalculator().getNumberOfPivots(); i++) {
                if (omitPivot(i)) continue;
                // Removes the weight again to compare original distances; the weights used to
                // build the stored distances must be passed.
                float orig = distances[i]/weights[i];
                if (orig < closest) {
                    closest = orig;
                    closestIdx = i;
                }
            }
            return closestIdx;
        }

        public float getSecondClosestDistance() {
            return distances[getNeighboringCellPivot()];
        }

        public float getSecondClosestOriginalDistance(float[] weights) {
            short i = getNeighboringCellPivotOnOrigDist(weights);
            return distances[i]/weights[i];
        }

        public final float getRank(float[] weights) {
            // Rank below 1 means the object is closer to its own pivot under the weights; the
            // nearer it is to 1, the easier it moves.
            return getFirstClosestDistance(weights) / getSecondClosestDistance();
        }

        public final boolean shouldMove(float[] weights) {
            float d = getSecondClosestDistance();
            if (getFirstClosestDistance(weights) > d) return true;
            // Equal weighted distances fall back to unweighted distances, then to the pivot index,
            // so every object gets a definite decision.
            if (getFirstClosestDistance(weights) < d) return false; // may not move
            // when weighted distances are equal, we check distances not weighted
            d = getSecondClosestOriginalDistance(weights);
            if (distances[getCellPivot()] > d) return true;
            if (distances[getCellPivot()] < d) return false; // not moving
            // finally, we choose the winner by the pivot's idx
            short idx = getNeighboringCellPivotOnOrigDist(weights);
            // The final tie goes to the lower pivot index, so the object moves only if its cell
            // pivot has the higher index.
            return Short.compare(getCellPivot(), idx) > 0;
        }


        @Override
        public int compareTo(RankedObject o) {
            // Negated comparison makes the priority queue return the highest rank first.
            return -Float.compare(this.rank, o.rank);
        }

        public String toString(float[] weights) {
            return "RankedObject{" + this.rank + " is rank=" + getFirstClosestDistance(weights) + '/' + getSecondClosestDistance() + ", cell's PPP " + Arrays.toString(pppCell) + '}';
        }
    }

    public void measureClusteringAll(float... thresholds) {
        measureClusteringImpl(true, true, thresholds);
    }

    public void measureClusteringSilhouetteFull() {
        measureClusteringImpl(true, false, -1f, -1f);
    }

    public void measureClusteringUnsupervisedAdjustedRandIndex(float... thresholds) {
        measureClusteringImpl(false, true, thresholds);

    }

    private void measureClusteringImpl(boolean doSilhouette, boolean doUnsupervisedARI, float... thresholds) {
        // All objects are copied into a list so that their positions match the rows of the
        // distance matrix.
        AbstractObjectList<LocalAbstractObject> database = new AbstractObjectList<>(mIndex.getVoronoiCellTree().getAllObjects());
        short[] clusterIds = new short[database.size()];
        int idx = 0;
        Map<Integer,Short> bckIds = new HashMap<>();

        Iterator iterator = database.iterator();
        while (iterator.hasNext()) {
            LocalAbstractObject o = (LocalAbstractObject) iterator.next();
            // Requires objects to be marked with bucket ids first; unmarked objects fail on the
            // missing key.
            BucketIdObjectKey key = o.getObjectKey(BucketIdObjectKey.class);
            short clId;
            if (bckIds.containsKey(key.getBucketId())) {
                clId = bckIds.get(key.getBucketId());
            } else {
                // Bucket ids are renumbered densely in first-seen order, so cluster ids run from 0
                // to the number of buckets minus one.
                clId = (short) bckIds.size();
                bckIds.put(key.getBucketId(), clId);
            }
            clusterIds[idx++] = clId;
        }
        DistanceMatrix dm = new DistanceMatrix(database);
        if (doSilhouette) {
            SilhouetteIndex.compute(dm, clusterIds, bckIds.size());
        }
        if (doUnsupervisedARI) {
            // The random clustering with the same number of clusters serves as the baseline for
            // the adjusted index.
            short[] randClustering = RandIndex.randomClustering(database.size(), bckIds.size());
            dm.performanceTest();
            RandIndex.computeUnsupervisedAdjustedAndOriginalRandIndex(dm, clusterIds, bckIds.size(), randClustering, bckIds.size(), thresholds);
        }
    }


    public void measureSoftClusteringUnsupervisedAdjustedRandIndex(String softAssignment, int maxAssignedIDs, float... thresholds) {
        AbstractObjectList<LocalAbstractObject> database = new AbstractObjectList<>(mIndex.getVoronoiCellTree().getAllObjects());
        short[][] clusterIds = new short[database.size()][];
        int idx = 0;
        Map<Integer,Short> bckIds = new HashMap<>();

        Iterator iterator = database.iterator();
        while (iterator.hasNext()) {
            LocalAbstractObject o = (LocalAbstractObject) iterator.next();
            // One less than the maximum is passed because the closest bucket is always assigned in
            // addition.
            short[] softIDs = softAssignObject(softAssignment, maxAssignedIDs-1, o);
            clusterIds[idx++] = softIDs;
        }
        DistanceMatrix dm = new DistanceMatrix(database);
        short[] vocSizes = new short[maxAssignedIDs];
        // The baseline uses the total bucket count, not the number of buckets actually holding
        // objects.
        short clusteringSize = (short) getmIndex().getBucketDispatcher().getBucketCount();
        Arrays.fill(vocSizes, clusteringSize);
        short[][] randClusterings = RandIndex.randomClusterings(database.size(), vocSizes);
        dm.performanceTest();
        RandIndex.computeUnsupervisedAdjustedAndOriginalRandIndexOnSoftAssignement(dm, clusterIds, clusteringSize, randClusterings, clusteringSize, thresholds);
    }

    private short[] softAssignObject(String softAssignment, int maxAdditionalAssignedIDs, LocalAbstractObject o) {
        // The first character selects distance ('d') or ratio ('r') mode and the rest is the
        // numeric parameter, for example "r1.5"; any other letter sets neither. An empty string or
        // a non-numeric rest throws.
        char softType = softAssignment.charAt(0);
        double softParam = Double.parseDouble(softAssignment.substring(1));
        try {
            QuantizeOperation oper = new QuantizeOperation(new LocalAbstractObject[]{o});
            oper.setParameter(SoftQuantizeOperationNavigationProcessor.PARAM_TYPE, SoftQuantizeOperationNavigationProcessor.PARAM_TYPE_SOFT);
            if (softType=='d') {
                oper.setParameter(SoftQuantizeOperationNavigationProcessor.PARAM_DIST, softParam);
            } else if (softType=='r') {
                oper.setParameter(SoftQuantizeOperationNavigationProcessor.PARAM_RATIO, softParam);
            }
            oper.setParameter(SoftQuantizeOperationNavigationProcessor.PARAM_MAX, maxAdditionalAssignedIDs);
            executeOperation(oper);
            short[] res = new short[oper.getAnswerCount()];
            int i = 0;
            Iterator<RankedAbstractObject> iterator = oper.getAnswer();
            while (iterator.hasNext()) {
                ObjectFeatureQuantized oq = (ObjectFeatureQuantized) iterator.next().getObject();
                // The first quantization key of each answer object is taken as the assigned bucket
                // id.
                res[i++] = (short) oq.getKeys()[0];
            }
            return res;
        } catch (AlgorithmMethodException | NoSuchMethodException ex) {
            Logger.getLogger(MIndexAlgorithm.class.getName()).log(Level.SEVERE, null, ex);
            // Failures return null, which leaves a null entry among the soft cluster ids.
            return null;
        }
    }


    public void measureClusteringSilhouette(int objsPerBucket) {
        throw new UnsupportedOperationException("Not implemented, makes no sense "
                + "-- see measureClusteringSilhouetteFull for correct implementation.");
    }

    public void setTestMode(boolean testModeOn) {
        MetricIndex.testMode = testModeOn;
    }


    /***
     *
     * MARKING OBJECTS WITH THEIR BUCKET IDS
     *
     */

    public void markObjectsWithBucketIds() {
        markObjectsWithBucketIds(mIndex.getVoronoiCellTree().getChildNodes());
    }

    private void markObjectsWithBucketIds(Iterator<Map.Entry<Short, VoronoiCell<LocalAbstractObject>>> children) {
        while (children.hasNext()) {
            Map.Entry<Short, VoronoiCell<LocalAbstractObject>> e = children.next();
            VoronoiCell<LocalAbstractObject> cell = e.getValue();
            if (cell instanceof MIndexLeafCell) {
                MIndexLeafCell leaf = (MIndexLeafCell) cell;
                Bucket b = leaf.getStorage();
                int id = b.getBucketID();
                AbstractObjectIterator<LocalAbstractObject> iterator = b.getAllObjects();
                while (iterator.hasNext()) {
                    LocalAbstractObject next = iterator.next();
                    // Replaces each object's key with one carrying its bucket id, which the
                    // clustering measures read later.
                    next.setObjectKey(new BucketIdObjectKey(next.getLocatorURI(), id));
                }
            } else {
                VoronoiInternalCell<LocalAbstractObject> internal = (VoronoiInternalCell<LocalAbstractObject>) cell;
                markObjectsWithBucketIds(internal.getChildNodes());
            }
        }
    }

    /***
     *
     * CHECKING THE COVERING RADIUS
     *
     */

    public void computeCoveringRadii(int sampleSize) {
        StatisticTimer timer = StatisticTimer.getStatistics(STAT_NAME_TIME_TO_COMPUTE_COVERING_RADII);
        timer.start();

        // First compute covering radius of the top-level cells from the stored normalized distances
        VoronoiInternalCell tree = this.mIndex.getVoronoiCellTree();
        Iterator<Map.Entry<Short,VoronoiCell>> childNodes = tree.getChildNodes();
        while (childNodes.hasNext()) {
            Map.Entry<Short,VoronoiCell> e =  childNodes.next();
            VoronoiCell cell = e.getValue();
            AbstractObjectIterator objects = cell.getAllObjects();
            // Top-level radii are exact maxima of the stored normalized distances scaled back by
            // the maximal distance; they are overwritten by the sampled estimate below.
            float radius = 0;
            while (objects.hasNext()) {
                LocalAbstractObject o = (LocalAbstractObject) objects.next();
                MIndexPP pivotPermutation = MetricIndexes.readMIndexPP(o);
                // The stored normalized distance exists only in full permutation keys, so other
                // configurations are rejected.
                if (!(pivotPermutation instanceof MIndexKeyPPFull)) throw new UnsupportedOperationException("M-index configuration doest not use MInedxKeyPPFull as pivot permutations!");
                MIndexKeyPPFull full = (MIndexKeyPPFull) pivotPermutation;
                float dist = full.getNormalizedDistance() * this.mIndex.getMaxDistance();
                if (dist > radius) radius = dist;
            }
            cell.setCoveringRadius(radius);
        }

        // further on, estimate the radii recursively on all levels from random samples
        computeCoveringRadii(this.mIndex.getVoronoiCellTree().getChildNodes(), sampleSize);
        timer.stop();
    }

    private void computeCoveringRadii(Iterator<Map.Entry<Short,VoronoiCell>> childNodes, int sampleSize) {
        while (childNodes.hasNext()) {
            VoronoiCell cell = childNodes.next().getValue();
            AbstractObjectList<LocalAbstractObject> sample = cell.getAllObjects().getRandomObjects(sampleSize, true);
            // Half the largest pairwise distance in the sample is used as the radius estimate; a
            // sample of fewer than two objects gives 0.
            cell.setCoveringRadius(getCellDiameter(sample)/2);
            if (!(cell instanceof MIndexLeafCell)) {
                VoronoiInternalCell internal = (VoronoiInternalCell) cell;
                computeCoveringRadii(internal.getChildNodes(), sampleSize);
            }
        }
    }

    // it can be almost twice as big as the covering radius
    private float getCellDiameter(AbstractObjectList<LocalAbstractObject> sample) {
        float diameter = 0;
        for (int i = 0; i < sample.size()-1; i++) {
            LocalAbstractObject oI = sample.get(i);
            // Null entries in the sample are skipped.
            if (oI !=null) for (int j = i+1; j < sample.size(); j++) {
                LocalAbstractObject oJ = sample.get(j);
                if (oJ != null) {
                    float dist = oI.getDistance(oJ);
                    if (dist > diameter) diameter = dist;
                }
            }
        }
        return diameter;
    }

    // *******************      Algorithm specific methods     *******************
    
   /**
     * Initialization of the queries frequency counter
     * @param frequencyFile file with the query frequencies
     * @param paddingLen padding length passed to the navigation processor
     */
    public void initQueryFrequency(String frequencyFile, int paddingLen) {
        // The frequency data is static in the navigation processor, so it applies to every
        // instance using it.
        ApproxNavigationProcessor.initQueryFrequency(frequencyFile, paddingLen);
    }

    /**
     * Counts the distance from queryObject to all database objects and to all pivots.
     * The distance values are displayed as different statistics:
     *  - distQP-{bucketId} (distance to pivot of this bucket)
     *  - coverRad-{bucketId} (covering radius of this bucket)
     *  - distQO-{bucketId}-{objectID} (distance from queryObject to all database objects)
     * @param queryObject the query object to measure the distances from
     */
    public void computeDistanceFromQueriesToDB(LocalAbstractObject  queryObject) {
        String qid = queryObject.getLocatorURI();
        StatisticRefCounter opQtoAllObjects = StatisticRefCounter.getStatistics(STAT_NAME_QUERY_TO_ALL_OBJECTS_PER_BUCKET + qid);
        opQtoAllObjects.clear();
        // Both counters are cleared and kept in insertion order, so repeated calls for the same
        // query do not accumulate and the output follows tree order.
        opQtoAllObjects.turnToInsertOrdered();
        StatisticRefCounter opQtoPivots = StatisticRefCounter.getStatistics(STAT_NAME_QUERY_TO_PIVOTS_PER_BUCKET + qid);
        opQtoPivots.clear();
        opQtoPivots.turnToInsertOrdered();
        computeDistanceFromQueriesToDB(queryObject, mIndex.getVoronoiCellTree().getChildNodes(), opQtoAllObjects, opQtoPivots);
        System.out.println(opQtoAllObjects.toString());
        System.out.println(opQtoPivots.toString());
    }

    private void computeDistanceFromQueriesToDB(LocalAbstractObject queryObject, Iterator<Map.Entry<Short, VoronoiCell<LocalAbstractObject>>> children, StatisticRefCounter opQtoAllObjects, StatisticRefCounter opQtoPivots) {
        while (children.hasNext()) {
            Map.Entry<Short, VoronoiCell<LocalAbstractObject>> e = children.next();
            VoronoiCell<LocalAbstractObject> cell = e.getValue();
            if (cell instanceof MIndexLeafCell) {
                MIndexLeafCell leaf = (MIndexLeafCell) cell;
                Bucket b = leaf.getStorage();
                int bid = b.getBucketID();
                short[] pp = leaf.getPppForReading();
                // The leaf's own pivot is the last one in its prefix.
                LocalAbstractObject pivot = mIndex.getPPCalculator().getPivot(pp[pp.length - 1]);
                // Distances are scaled by 1000 and truncated to fit the long counters, keeping
                // three decimal places; 0.12345 becomes 123.
                long distQP = (long) (queryObject.getDistance(pivot) * 1000f);
                opQtoPivots.add(String.format("distQP-%d", bid), distQP);
                opQtoPivots.add(String.format("coverRad-%d", bid), (long) (cell.getCoveringRadius() * 1000f));
                int objIdx = 0;
                AbstractObjectIterator<LocalAbstractObject> iterator = b.getAllObjects();
                while (iterator.hasNext()) {
                    LocalAbstractObject o = iterator.next();
                    long d = (long) (queryObject.getDistance(o) * 1000f);
                    // Object indexes restart at 0 in every bucket, so keys are unique only
                    // together with the bucket id.
                    opQtoAllObjects.add(String.format("distQO-%d-%d", bid, objIdx), d);
                    objIdx++;
                }
            } else {
                VoronoiInternalCell<LocalAbstractObject> internal = (VoronoiInternalCell<LocalAbstractObject>) cell;
                computeDistanceFromQueriesToDB(queryObject, internal.getChildNodes(), opQtoAllObjects, opQtoPivots);
            }
        }
    }

    public void printStatistics() {
        Map<Integer,List<VoronoiCell>> nodesByLevel = new TreeMap<>();
        getNodesByLevel(nodesByLevel, 0, mIndex.getVoronoiCellTree().getChildNodes());
        StringBuilder usefulness = new StringBuilder("Usefulness of nodes per level (nodeID[-BucketId]=usefulness):");
        StringBuilder occupations = new StringBuilder("Node occupation per level (nodeID=usefulness):");
        StringBuilder occupationsLeaves = new StringBuilder();
        StringBuilder coveringRad = new StringBuilder("Covering radii of nodes per level (nodeID[-BucketId]=covering_radius):");
        StringBuilder coveringRadLeaves = new StringBuilder();
        // Node ids are assigned level by level in the order of the sorted levels, starting from 1.
        int nodeId = 1;
        for (Map.Entry<Integer, List<VoronoiCell>> e : nodesByLevel.entrySet()) {
            Integer key = e.getKey();
            List<VoronoiCell> lst = e.getValue();
            usefulness.append("\n     Level ").append(key).append(" nodes: [");
            occupations.append("\n     Level ").append(key).append(" nodes: [");
            coveringRad.append("\n     Level ").append(key).append(" nodes: [");
            for (VoronoiCell n : lst) {
                usefulness.append(nodeId);
                occupations.append(nodeId);
                coveringRad.append(nodeId);
                if (n instanceof MIndexLeafCell) {
                    usefulness.append("-B").append(((MIndexLeafCell)n).getStorage().getBucketID());
                    coveringRad.append("-B").append(((MIndexLeafCell)n).getStorage().getBucketID());
                    if (coveringRadLeaves.length()>0) coveringRadLeaves.append(", ");
                    coveringRadLeaves.append(((MIndexLeafCell)n).getStorage().getBucketID()).append('=').append(String.format("%.3f", n.getCoveringRadius()));
                    if (occupationsLeaves.length()>0) occupationsLeaves.append(", ");
                    occupationsLeaves.append(((MIndexLeafCell)n).getStorage().getBucketID()).append('=').append(n.getObjectCount());
                }
                usefulness.append('=').append(n.getNodeUsefulness()).append(", ");
                occupations.append('=').append(n.getObjectCount()).append(", ");
                coveringRad.append('=').append(String.format("%.3f", n.getCoveringRadius())).append(", ");
                nodeId++;
            }
            usefulness.append(']');
            occupations.append(']');
            coveringRad.append(']');
        }
        System.out.println(occupations.toString());
        System.out.println(usefulness.toString());
        System.out.println(coveringRad.toString());
        System.out.print("Covering radii of leaf nodes (bucketID=radius): [");
        System.out.print(coveringRadLeaves.toString());
        System.out.println("]");
        System.out.print("Unsorted leaf-node occupations (bucket ID = occupation): [");
        System.out.print(occupationsLeaves.toString());
        System.out.println("]");
    }

    private void getNodesByLevel(Map<Integer, List<VoronoiCell>> nodesByLevel, int level, Iterator<Map.Entry<Short, VoronoiCell<LocalAbstractObject>>> children) {
        while (children.hasNext()) {
            Map.Entry<Short, VoronoiCell<LocalAbstractObject>> e = children.next();
            VoronoiCell<LocalAbstractObject> cell = e.getValue();
            List<VoronoiCell> lst = nodesByLevel.get(level);
            if (lst == null) {
                lst = new ArrayList<>();
                nodesByLevel.put(level, lst);
            }
            lst.add(cell);
            // Every non-leaf child is treated as an internal cell and traversed one level deeper.
            if (!(cell instanceof MIndexLeafCell)) {
                VoronoiInternalCell<LocalAbstractObject> internal = (VoronoiInternalCell<LocalAbstractObject>) cell;
                getNodesByLevel(nodesByLevel, level+1, internal.getChildNodes());
            }
        }
    }

}
