package cz.muni.fi.disa.similarityoperators.cover;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import messif.objects.LocalAbstractObject;
import messif.statistics.Statistics;

/**
 * Base representation of a data set - a set of representative objects that
 * cover the input data set. There shall be a common set of input data, for
 * which the pairwise distances are precomputed and shared via {@link PrecomputedDistances}
 * object. Each descendant is able to:
 * <ol>
 *  <li/> select a covering set of objects - this is implemented by the respective subclass
 *  <li/> provided its coverage by the representatives
 * </ol>
 * There shall be one implementation of this abstract class for each sort of
 * covers.
 *
 * @param <T> a descendant class that will be instantiated by this generic
 *          parameter
 *
 */
public abstract class AbstractRepresentation<T extends AbstractRepresentation> {
    /**
     * shared distance matrix for all AbstractRepresentation instances that
     * correspond to the same input data set
     */
    protected final PrecomputedDistances shared;
    protected final BitSet covered;
    /**
     * Specifies, whether all input objects are covered
     */
    protected boolean allCovered;
    protected String locatorID;

    /**
     * Create a representation object, which has not been built yet. After
     * instantiation, {@link #build()} must be invoked to select a covering
     * set of objects.
     * @param locatorID an identifier of this representation
     * @param data an input set of data that shall be covered by representatives
     */
    public AbstractRepresentation(String locatorID, List<LocalAbstractObject> data) {
        this.shared = new PrecomputedDistances(data);
        this.covered = new BitSet(data.size());
        this.locatorID = locatorID;
    }

    public AbstractRepresentation(List<LocalAbstractObject> data) {
        this(null, data);
    }
    
    public AbstractRepresentation(PrecomputedDistances shared) {
        this.shared = shared;
        this.covered = new BitSet(shared.getObjectCount());
        this.locatorID = null;
    }

    /**
     * Select, compute and apply a subset of the input dataset to be a
     * representation of the input data set. See also {@link #select()}.
     * @return this object with the selected representation
     */
    public final T build() {
        // Timing and progress go to standard error so standard output stays free for written
        // objects.
        long timeStart = System.currentTimeMillis();
        System.err.println(timeStart + " started");
        select();
        long timeStop = System.currentTimeMillis();

        System.err.println("Selection by " + this.getClass().getSimpleName() + " took: " + (timeStop - timeStart) + " msec");
        // Unchecked cast; it is correct only when a subclass passes itself as T.
        return (T)this;
    }
    
    public String getLocatorID() {
        return this.locatorID;
    }
    
    public void setLocatorID(String locatorID) {
        this.locatorID = locatorID;
    }

    /**
     * Select a covering subset of the input dataset and apply it as a representation
     * of the data. After the covering set is selected the following properties
     * must be ensured:
     * <ol>
     *  <li/> every object in inputSet must be marked as covered (see {@link #setCovered(LocalAbstractObject)})
     *  <li/> the individual objects of the covering set shall be stored (there
     *        is no persistent storage implementation in this class for these objects)
     * </ol>
     */
    protected abstract void select();

    /**
     * By default objects are considered covered only by objects from inputData
     * @param o an external object
     * @return false, default implementation
     */
    public boolean isExternalCovered(LocalAbstractObject o) {
        // Subclasses that can cover objects outside the input data override this.
        return false;
    }

    protected final boolean isCovered(LocalAbstractObject o) {
        return isCovered(shared.getIndex(o));
    }

    protected final boolean isCovered(int idx) {
        return covered.get(idx);
    }

    protected final void setCovered(LocalAbstractObject o) {
        setCovered(shared.getIndex(o));
    }

    protected final void setCovered(int idx) {
        covered.set(idx);
    }

    public final List<LocalAbstractObject> getNotCovered() {
        List<LocalAbstractObject> notCovered = new ArrayList<LocalAbstractObject>();
        for (int i = 0; i < shared.getObjectCount(); i++) {
            if (!isCovered(i)) notCovered.add(shared.getObject(i));
        }
        return notCovered;
    }

    /**
     * Print the not covered objects to provided output stream.
     * @param out stream to-be printed objects to
     * @throws IOException
     */
    public void printNotCovered(OutputStream out) throws IOException {
        List<LocalAbstractObject> notCovered = getNotCovered();
        for (LocalAbstractObject object : notCovered) {
            object.write(out);
        }
    }

    protected final void clearCovered(LocalAbstractObject o) {
        clearCovered(shared.getIndex(o));
    }

    /**
     * Clearing any bit invalidates the cached all-covered result.
     */
    protected final void clearCovered(int idx) {
        covered.clear(idx);
        allCovered = false;
    }

    protected final void clearCovered() {
        covered.clear();
        allCovered = false;
    }

    protected final boolean isAllCovered() {
        if (allCovered) return true;
        // Caches the positive result; clearCovered resets the flag so it is never stale after a
        // bit is cleared.
        allCovered = covered.cardinality() == shared.getObjectCount();
        return allCovered;
    }

    /**
     * The coverage of the representation respecting all input data. If the
     * representation is on par with the data, then result is 1.0, if a tenth
     * of input data is not not covered, then result is 0.9. Note that every
     * object from input data shall be covered (within covering radius, k-NN
     * or other specified by {@link AbstractCover} descendant).
     * <p>
     * The representatives themselves are excluded both from the covered
     * objects and from all objects when the ratio is computed.
     * @return a value within interval [0.0,1.0]
     */
    public final float getCoverage() {
        // The allCovered flag is only a cache set by isAllCovered; when it is still false the
        // ratio is computed from the bit set. Example: 100 objects, 10 representatives, 82 covered
        // bits gives (82-10)/(100-10) = 0.8. This assumes the representatives themselves are
        // marked covered; if all objects are representatives the denominator is 0.
        if (allCovered) return 1.0f;
        int excl = getRepresentativesCount();

        return ((float) (covered.cardinality() - excl))  / (shared.getObjectCount() - excl);
    }

    /**
     * Print locators of all objects that are not covered to the standard error output.
     */
    protected void reportNonCovered() {
       boolean firstPrint = true;
        // nextClearBit returns indexes past the last set bit too, so the loop bound is the object
        // count rather than the bit set size.
        for (int from = 0; (from = covered.nextClearBit(from)) < shared.getObjectCount(); from++) {
            if (firstPrint) {
                System.err.println("# Reporting non-covered objects: " + DateFormat.getInstance().format(Calendar.getInstance().getTime()));
                firstPrint = false;
            }
            System.err.println("# Non-covered: " + shared.getObject(from).getLocatorURI());
        }
    }

    /**
     * Marks every object within the closed ball as covered, including the center itself at
     * distance 0.
     */
    protected void setCoveredByBall(LocalAbstractObject center, float radius) {
        int centerIdx = shared.getIndex(center);
        float[] dists =  shared.getDistances(centerIdx);
        for (int i = 0; i < shared.getObjectCount(); i++) {
            if (dists[i] <= radius) setCovered(i);
        }
    }

    /**
     * Minimizes the sum of distances to all objects, using the full rows; returns null only when
     * there are no objects.
     */
    protected LocalAbstractObject getMedoid() {
        float min = Float.MAX_VALUE;
        LocalAbstractObject medoid = null;
        for (int i = 0; i < shared.getObjectCount(); i++) {
            float sum = shared.sumArray(shared.getDistances(i));
            if (sum < min) {
                min = sum;
                medoid = shared.getObject(i);
            }
        }
        return medoid;
    }


    protected LocalAbstractObject getMedoid(List<LocalAbstractObject> lst) {
        int[] idxs = shared.getIndexes(lst);
        float min = Float.MAX_VALUE;
        LocalAbstractObject medoid = null;

        for (int i = 0; i < idxs.length; i++) {
            // Sums distances only to the listed objects; the result is taken from lst by position,
            // which matches idxs.
            float sum = shared.sumArray(idxs[i], idxs);
            if (sum < min) {
                min = sum;
                medoid = lst.get(i);
            }
        }
        return medoid;
    }

    /**
     * In each iteration uses the maximal distance as an index to next indexing
     * into the distance matrix to find maximal distance again. The expected result
     * after each iteration is better then before. Used algorithm terminates if
     * it cannot find distance better then among already found ones.
     * @return an object that is distance-wise the furthest object from all others
     */
    protected LocalAbstractObject getFurthest() {
        // Starts below any distance, so a single object or one whose distances are all 0 is
        // returned too.
        float max = -1;
        int maxIdx = 0;
        LocalAbstractObject f = null;
        // Hill climbing from object 0: jump to the object furthest from the current one, and stop
        // as soon as that distance no longer grows. The result is a local maximum, not necessarily
        // the diameter end point.
        while (true) {
            float[] dists = shared.getDistances(maxIdx);
            maxIdx = shared.maxDistInArray(dists);
            if (dists[maxIdx] > max) {
                max = dists[maxIdx];
                f = shared.getObject(maxIdx);
            } else {
                return f;
            }
        }
    }

    /**
     * See {@link #getFurthest()} only that here only the objects specified
     * by the provided indexes are considered.
     * @param notUsedIdxs indexes of objects to be used for selection of
     *          maximal distance; the selection process will be started on
     *          the first of them
     * @return an index of the furthest object from all the remaining objects
     *          specified by argument indexes
     */
    protected int getFurthestIdx(BitSet notUsedIdxs) {
        return getFurthestIdx(shared.distances, notUsedIdxs);
    }

    protected int getFurthestIdx(float[][] distMatrix, BitSet notUsedIdxs) {
        float max = Float.MIN_VALUE;
        // Starts from the lowest set index; an empty BitSet gives -1 here and the row lookup below
        // fails.
        int maxIdx = notUsedIdxs.nextSetBit(0);
        while (true) {
            float[] dists = distMatrix[maxIdx];

            int candidateMaxIdx = shared.maxDistInArray(dists, notUsedIdxs);
            // Stops on the first jump that does not strictly increase the distance, so it always
            // terminates, since each accepted step raises max.
            if (dists[candidateMaxIdx] > max) {
                max = dists[candidateMaxIdx];
                maxIdx = candidateMaxIdx;
            } else {
                return maxIdx;
            }
        }
    }

    protected float getMinDist(List<LocalAbstractObject> lst) {
        if (lst == null || lst.size() <= 1) return 0;
        int[] idxs = shared.getIndexes(lst);

        float min = Float.MAX_VALUE;
        // The last index is skipped as a starting point, but each pair is still seen from its
        // other end, because minDist scans the whole selection except the object itself.
        for (int i = 0; i < idxs.length - 1; i++) {
            float d;
            if ((d = shared.minDist(idxs[i], idxs)) < min) min = d;
        }
        return min;
    }

    protected float getMaxDist(int objIdx) {
        float[] dists = shared.getDistances(objIdx);
        // Includes the object's own zero distance; for non-negative distances this does not change
        // the maximum.
        float max = dists[0];
        for (float d : dists) {
            if (d > max) max = d;
        }
        return max;
    }

    protected float getRadius(LocalAbstractObject center, List<LocalAbstractObject> lst) {
        float radius = 0;
        int centerIdx = shared.getIndex(center);
        float[] centerDists = shared.getDistances(centerIdx);
        // Reference comparison: the fast path is taken only for the very list returned by
        // getObjects, not for an equal copy.
        if (lst == getObjects()) {
            // faster computation for most known case
            for (float d : centerDists) {
                if (d > radius) radius = d;
            }
        } else {
            // consider only the objects of the given list
            for (LocalAbstractObject o : lst) {
                float d = centerDists[shared.getIndex(o)];
                if (d > radius) radius = d;
            }
        }

        return radius;
    }

    /**
     * Return all objects from the data set inside (including the border) a ball
     * with center at center and specified radius. The center object is never include.
     * @param center a center of the ball
     * @param radius a radius of the ball
     * @param excludeCovered If true, the objects are not reported that are already
     *          covered by other representatives
     * @return All objects from the data set inside the provided ball.
     */
    protected List<LocalAbstractObject> getBallObjects(LocalAbstractObject center, float radius, boolean excludeCovered) {
        List<LocalAbstractObject> res = new ArrayList<LocalAbstractObject>();
        int centerIdx = shared.getIndex(center);
        float[] dists = shared.getDistances(centerIdx);

        for (int i = 0; i < shared.getObjectCount(); i++) {
            if (!excludeCovered || !isCovered(i)) {
                // The center is excluded by index, but other objects at distance 0 are still
                // reported.
                if (dists[i] <= radius && centerIdx != i) {
                    res.add(shared.getObject(i));
                }
            }
        }
        return res;
    }

    protected List<LocalAbstractObject> getKNNObjects(LocalAbstractObject center, int k) {
        int centerIdx = shared.getIndex(center);
        Ranked[] dists = Ranked.create(shared.getDistances(centerIdx));
        // sort distances of the objects to find k nearest ones
        Arrays.sort(dists);

        List<LocalAbstractObject> res = new ArrayList<LocalAbstractObject>(k);
        // The center is skipped wherever a tie at distance 0 sorts it, and k objects are taken.
        for (int i = 0; i < dists.length && res.size() < k; i++) {
            if (dists[i].index != centerIdx) {
                res.add(shared.getObject(dists[i].index));
            }
        }
        return res;
    }

    protected List<LocalAbstractObject> getKNNObjects(LocalAbstractObject center, int k, List<LocalAbstractObject> data) {
        int centerIdx = shared.getIndex(center);
        float[] dists = shared.getDistances(centerIdx);
        Ranked[] ranked = new Ranked[data.size()];
        for (int i = 0; i < data.size(); i++) {
            int objIdx = shared.getIndex(data.get(i));
            // Ranked.index stores the position in data, not the matrix index, so the result can be
            // read back with data.get.
            ranked[i] = new Ranked(dists[objIdx], i);
        }
        // sort distances of the objects to find k nearest ones
        Arrays.sort(ranked);

        List<LocalAbstractObject> res = new ArrayList<LocalAbstractObject>(k);
        // Unlike the overload above, the center is not skipped here; if it is in data it counts
        // toward k.
        for (int i = 0; i < Math.min(k, ranked.length); i++) {
            res.add(data.get(ranked[i].index));
        }
        return res;
    }
    
    /**
     * Original method that uses index of a representative object through which
     * are the other objects compared to identify the k-NNs
     * @param centerIdx an index of the center object
     * @param k the number of NNs
     * @param dataIdxs the indexes of the objects to be searched
     * @return positions within dataIdxs of the k nearest objects
     */
    protected int[] getKNNIndexes(int centerIdx, int k, int[] dataIdxs) {
        float[] dists = shared.getDistances(centerIdx);
        return getKNNIndexesShared(k, dataIdxs, dists);
    }
    
    /**
     * Returns the top k nearest neighbours found in the list of provided data.
     * Note here, that the precondition is that already computed distances 
     * to the representatives are at disposal that are used to search for 
     * k-NNs in the provided data.
     * @param dists distances to the representatives - should be
         *          query.getDistances(rep.getObjects())
     * @param k the number of NNs 
     * @param dataIdxs the indexes that specify the location of the data
     * @return positions within dataIdxs of the k nearest objects
     */
    public int[] getKNNIndexesInOtherData(float[] dists, int k, int[] dataIdxs) {
        return getKNNIndexesShared(k, dataIdxs, dists);
    }
    
    /**
     * Original method that uses index of a representative object through which
     * are the other objects compared to identify the k-NNs. The object are 
     * provided
     * @param centerIdx an index of the center object
     * @param k the number of NNs
     * @param idxs the indexes of the objects to be searched
     * @return indexes of the k nearest objects
     */
    protected int[] getKNNIndexes(int centerIdx, int k, BitSet idxs) {        
        Ranked[] ranked = getRankedIdxs(idxs, shared.getDistances(centerIdx));
        
        int len = Math.min(k, ranked.length);
        int[] res = new int[len];
        for (int i = 0; i < len; i++) {
            res[i] = ranked[i].index;
        }
        return res;
    }

    private int[] getKNNIndexesShared(int k, int[] dataIdxs, float[] dists) {
        Ranked[] ranked = getRankedIdxs(dataIdxs, dists);
        
        int len = Math.min(k, ranked.length);
        int[] res = new int[len];
        for (int i = 0; i < len; i++) {
            res[i] = ranked[i].index;
        }
        return res;
    }
    
    protected Ranked[] getRankedIdxs(int[] dataIdxs, float[] dists) {
        Ranked[] ranked = new Ranked[dataIdxs.length];
        for (int i = 0; i < dataIdxs.length; i++) {
            int objIdx = dataIdxs[i];
            // The stored index is the position within dataIdxs, whereas the BitSet overload below
            // stores matrix indexes; callers must read the result accordingly.
            ranked[i] = new Ranked(dists[objIdx], i);
        }
        // sort distances of the objects to find k nearest ones
        Arrays.sort(ranked);
        return ranked;
    }

    protected Ranked[] getRankedIdxs(BitSet dataIdxs, float[] dists) {
        Ranked[] ranked = new Ranked[dataIdxs.cardinality()];
        int i = 0;
        for (int index = dataIdxs.nextSetBit(0); index >= 0; index = dataIdxs.nextSetBit(index + 1)) {
            // Here Ranked.index is the matrix index itself, so getKNNIndexes(int, int, BitSet)
            // returns matrix indexes.
            ranked[i] = new Ranked(dists[index], index);
            i++;
        }
        // sort distances of the objects to find k nearest ones
        Arrays.sort(ranked);
        return ranked;
    }

    public abstract String toShortString();

    /**
     * Write covering set representatives to the provided stream; the default
     * implementation writes nothing.
     * @param out stream to-be represenatatives written to
     * @throws IOException
     */
    public void write(OutputStream out) throws IOException {
    }

    public abstract Iterator<LocalAbstractObject> getRepresentatives();
    public abstract int getRepresentativesCount();

    public List<LocalAbstractObject> getObjects() {
        return shared.getObjects();
    }

    public static class Ranked implements Comparable<Ranked> {
        public final float distance;
        public final int index;

        public Ranked(float distance, int index) {
            this.distance = distance;
            this.index = index;
        }

        @Override
        public int compareTo(Ranked o) {
            // Ties on distance are broken by index, so sorting is deterministic and equal
            // distances keep ascending index order.
            int cmp = Float.compare(distance, o.distance);
            if (cmp == 0) {
                cmp = Integer.compare(index, o.index);
            }
            return cmp;
        }

        public static Ranked[] create(float[] dists) {
            Ranked[] ret = new Ranked[dists.length];
            for (int i = 0; i < dists.length; i++) {
                ret[i] = new Ranked(dists[i], i);
            }
            return ret;
        }
    }

    public static class PrecomputedDistances {
        public static int COMPUTATION_THREADS = 1;
        /** List of objects to be represented */
        protected List<LocalAbstractObject> data;
        /** Maps object ids to index in to data list */
        private Map<String, Integer> indexes;
        /** Matrix of distances between individual objects */
        private float[][] distances;

        /**
         * Create the matrix of precomputed distances between all pairs of
         * the input objects.
         * @param data an input set of data that shall be covered by representatives
         */
        public PrecomputedDistances(List<LocalAbstractObject> data) {
            this.data = data;
            initDistanceMatrix();
        }

        /**
         * Initialize {@link #distances} as a 2D matrix of densly stored distance data.
         */
        private void initDistanceMatrix() {
            long timeStart = System.currentTimeMillis();
            indexes = new HashMap<String, Integer>(data.size());
            // Indexes are keyed by locator URI, so two input objects with the same locator share
            // one entry and the later index wins; getIndex on an object whose locator is not in
            // the data throws on unboxing null.
            for (int i = 0; i <  data.size(); i++) indexes.put(data.get(i).getLocatorURI(), i);
            if (COMPUTATION_THREADS == 1) {
                initDistanceMatrixOneThread();
            }
            else {
                initDistanceMatrixMultiThread();
            }

            long timeStop = System.currentTimeMillis();
            System.err.println("Distance matrix initialization for " + data.size() + " objects took: " + (timeStop - timeStart) + " msec");
        }

        /**
         * Fills the full symmetric matrix with one distance computation per unordered pair; the
         * diagonal keeps the array default 0.
         */
        private void initDistanceMatrixOneThread() {
            distances = new float[data.size()][data.size()];
            for (int i = 0; i < data.size(); i++) {
                for (int j = i + 1; j < data.size(); j++){
                    float d = data.get(i).getDistance(data.get(j));
                    distances[i][j] = d;
                    distances[j][i] = d;
                }
            }
        }
        
        /**
         * Create a distance matrix using parallel computation threads. Distances
         * are stored in symmetrical matrix (as opposed to triangular)
         */
        private void initDistanceMatrixMultiThread() {
            // Statistics are switched off globally while worker threads compute distances and
            // restored afterwards only if they were on before; the restore runs after the catch,
            // so it also happens on interruption.
            boolean statsEnable = Statistics.isEnabledGlobally();
            Statistics.disableGlobally();
            distances = new float[data.size()][data.size()];

            try {
                // number of distances computed by a single thread
                long distsPerThread = data.size() / 2 * data.size() / COMPUTATION_THREADS;
                // When each thread would get no more distances than there are threads, a single
                // pool thread is used so tiny inputs are not split into near-empty tasks.
                int poolThreads = distsPerThread <= COMPUTATION_THREADS ? 1 : COMPUTATION_THREADS;
                ExecutorService pool = Executors.newFixedThreadPool(poolThreads);
                // how many distances are to be computed for each object data
                int[] counts = new int[data.size()];
                // Each row i needs the distances to every later index j, so row i costs about size
                // - i pair computations; the +1 only shifts the weight used to cut the rows into
                // chunks.
                for (int i = 0; i < data.size(); i++) counts[i] = data.size() - i + 1;

                int totForThread = 0;
                int startForThread = 0;
                // Consecutive row ranges are cut whenever the accumulated weight reaches
                // distsPerThread, so each task gets a contiguous block [start, i+1) of rows with
                // roughly equal work; earlier rows are heavier, so early blocks hold fewer rows.
                for (int i = 0; i < data.size(); i++) {
                    totForThread += counts[i];
                    if (totForThread >= distsPerThread){
                        pool.submit(new DistanceMatrixTask(data, distances, startForThread, i + 1));
                        totForThread = 0;
                        startForThread = i+1;
                    }
                }
                // if only little is remaining
                if (totForThread > 0) {
                    pool.submit(new DistanceMatrixTask(data, distances, startForThread, data.size()));
                }

                // now wait for termination
                pool.shutdown();
                while (!pool.awaitTermination(1, TimeUnit.MINUTES));
            } catch (InterruptedException ex) {
                Logger.getLogger(AbstractRepresentation.class.getName()).log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
            }
            if  (statsEnable)  Statistics.enableGlobally();
        }

        public int getObjectCount() {
            return data.size();
        }

        /**
         *
         * @param i an index into the input set of objects
         * @return an object at index i in input set of objects
         */
        public LocalAbstractObject getObject(int i) {
            return data.get(i);
        }

        /**
         * @return a list of input objects that are to be covered by their representatives
         */
        public List<LocalAbstractObject> getObjects() {
            return data;
        }

        /**
         * @param o an object of which locator id is queried
         * @return an index of input object o; very fast access if only the
         *          distance is needed
         */
        public int getIndex(LocalAbstractObject o) {
            return indexes.get(o.getLocatorURI());
        }

        /**
         * Return all indexes of provided list of objects
         * @param lst a list of objects to be indxed
         * @return indexes of the objects
         */
        public int[] getIndexes(List<LocalAbstractObject> lst) {
            int[] idxs = new int[lst.size()];
            for (int i = 0; i < lst.size(); i++) {
                idxs[i] = indexes.get(lst.get(i).getLocatorURI());
            }
            return idxs;
        }

        /**
         * @param o1 an input object
         * @param o2 an input object
         * @return pre-computed distance between o1 and o2
         */
        public float getDistance(LocalAbstractObject o1, LocalAbstractObject o2) {
            return distances[indexes.get(o1.getLocatorURI())][indexes.get(o2.getLocatorURI())];
        }

        public float getDistance(int idx1, int idx2) {
            return distances[idx1][idx2];
        }

        /**
         * @param objIdx an index of the object the distances are queried
         * @return precomputed distances of input object
         */
        public float[] getDistances(int objIdx) {
            return distances[objIdx];
        }

        public float[][] getDistances() {
            return distances;
        }

        public float sumArray(float[] arr) {
            float sum = 0f;
            for (float v : arr) {
                sum += v;
            }
            return sum;
        }

        public float sumArray(float[] arr, int[] selectedIndexes) {
            float sum = 0f;
            for (int i : selectedIndexes) {
                sum += arr[i];
            }
            return sum;
        }

        public float sumArray(int fromObjectAtIndex, int[] selectedIndexes) {
            return sumArray(distances[fromObjectAtIndex], selectedIndexes);
        }

        public int maxDistInArray(float[] arr) {
            int idx = -1;
            // The idx == -1 test makes the first element the initial maximum regardless of sign;
            // an empty array returns -1.
            float max = 0;
            for (int i = 0; i < arr.length; i++) {
                if (idx == -1 || max < arr[i]) {
                    max = arr[i];
                    idx = i;
                }
            }
            return idx;
        }

        /**
         * Iterate over an array and find out an index of which object has maximal
         * (provided) distance to every other object. Also consider only objects
         * specified by the BitSet.
         * @param arr an array of distances - for ex. distances[4] returns distances
         *          between an object at index 4 and all other objects
         * @param notUsedIndexes indexes to be considered
         * @return the index with maximal distance
         */
        public int maxDistInArray(float[] arr, BitSet notUsedIndexes) {
            int idx = -1;
            float max = 0;
            for (int i = notUsedIndexes.nextSetBit(0); i >= 0; i = notUsedIndexes.nextSetBit(i + 1)) {
                if (idx == -1 || max < arr[i]) {
                    max = arr[i];
                    idx = i;
                }
            }
            return idx;
        }

        /**
         * Find the closest object from the not used ones to the provided
         * array of distances.
         * @param arr an array of distances - for ex. distances[4] returns distances
         *          between an object at index 4 and all other objects
         * @param notUsedIndexes indexes to be considered
         * @return index of the closest object
         */
        public int minDistInArray(float[] arr, BitSet notUsedIndexes) {
            int idx = -1;
            float min = Float.MAX_VALUE;
            for (int i = notUsedIndexes.nextSetBit(0); i >= 0; i = notUsedIndexes.nextSetBit(i + 1)) {
                if (idx == -1 || min > arr[i]) {
                    min = arr[i];
                    idx = i;
                }
            }
            return idx;
        }

        public int minDistInArrayExceptIdx(float[] arr, BitSet notUsedIndexes, int notIncludeIdx) {
            int idx = -1;
            float min = Float.MAX_VALUE;
            for (int i = notUsedIndexes.nextSetBit(0); i >= 0; i = notUsedIndexes.nextSetBit(i + 1)) {
                // Skips notIncludeIdx, so for a row of the matrix this finds the nearest other
                // object instead of the zero self-distance; returns -1 if nothing else is
                // selected.
                if (i != notIncludeIdx && (idx == -1 || min > arr[i])) {
                    min = arr[i];
                    idx = i;
                }
            }
            return idx;
        }

         public float minDist(int fromObjectAtIndex, int[] selectedIndexes) {
            return minDist(distances[fromObjectAtIndex], fromObjectAtIndex, selectedIndexes);
        }

         /**
          * Only pairs with i < j among the set bits are compared; fewer than two bits give indexes
          * -1 and distance Float.MAX_VALUE.
          */
         public MinDistObjectPair minDist(BitSet selectedIndexes) {
            float min = Float.MAX_VALUE;
            int minIndexFst = -1;
            int minIndexSec = -1;

            for (int i = selectedIndexes.nextSetBit(0); i >= 0; i = selectedIndexes.nextSetBit(i + 1)) {
                for (int j = selectedIndexes.nextSetBit(i + 1); j >= 0; j = selectedIndexes.nextSetBit(j + 1)) {
                    float d = distances[i][j];
                    if (d < min) {
                        min = d;
                        minIndexFst = i;
                        minIndexSec = j;
                    }
                }
            }
            return new MinDistObjectPair(minIndexFst, minIndexSec, min);
        }

         /**
          * Restricts the matrix to the selected indexes, in their order, before the search.
          */
         public MinDistObjectPair minDist(int[] selectedIndexes) {
            float[][] selected = new float[selectedIndexes.length][selectedIndexes.length];
            for (int i = 0; i < selectedIndexes.length; i++) {
                for (int j = i + 1; j < selectedIndexes.length; j++) {
                    selected[i][j] = distances[selectedIndexes[i]][selectedIndexes[j]];
                }
            }
            return minDist(selected, selectedIndexes);
        }

        public int minDistIdx(float[] arr, int fromObjectAtIndex) {
            float min = Float.MAX_VALUE;
            // If the array holds only the object itself, its own index is returned rather than -1.
            int idx = fromObjectAtIndex;
            for (int i = 0; i < arr.length; i++) {
                if (i != fromObjectAtIndex) {
                    float d = arr[i];
                    if (d < min) {
                        min = d;
                        idx = i;
                    }
                }
            }
            return idx;
        }

        public float minDist(float[] arr, int fromObjectAtIndex, int[] selectedIndexes) {
            float min = Float.MAX_VALUE;
            for (int i = 0; i < selectedIndexes.length; i++) {
                // The object's own entry is skipped so the zero self-distance does not become the
                // minimum; returns Float.MAX_VALUE if no other index is selected.
                if (selectedIndexes[i] != fromObjectAtIndex) {
                    float d = arr[selectedIndexes[i]];
                    if (d < min) {
                        min = d;
                    }
                }
            }
            return min;
        }

        private class DistanceMatrixTask implements Runnable {
            private final List<LocalAbstractObject> data;
            private final float[][] distances;
            private final int start;
            private final int end;

            public DistanceMatrixTask(List<LocalAbstractObject> data, float[][] distancesMatrix, int indexStart, int indexEnd) {
                this.data = data;
                this.distances = distancesMatrix;
                this.start = indexStart;
                this.end = indexEnd;
            }

            @Override
            public void run() {
                // Each task writes row i from column i+1 on and mirrors it into column i of later
                // rows. Tasks own disjoint rows i, so no cell is written by two tasks; the
                // diagonal stays at its default 0.
                for (int i = start; i < end; i++) {
                    for (int j = i + 1; j < data.size(); j++){
                        float d = data.get(i).getDistance(data.get(j));
                        distances[i][j] = d;
                        distances[j][i] = d;
                    }
                }
            }
        }

        /** Version of computing minimal distance between pair of selected objects
         * using the provided distance matrix, which is read in its upper triangular part.
         * @param arr a matrix of distances
         * @param selectedIndexes indexes of the selected objects
         * @return the pair of selected objects with the minimal distance
         */
        public MinDistObjectPair minDist(float[][] arr, int[] selectedIndexes) {
            float min = Float.MAX_VALUE;
            int minIndexFst = -1;
            int minIndexSec = -1;

            for (int i = 0; i < selectedIndexes.length; i++) {
                for (int j = i + 1; j < selectedIndexes.length; j++) {
                    // arr is indexed by positions within selectedIndexes, not by matrix indexes,
                    // so it must be a matrix already restricted to the selection, for example a
                    // submatrix built in the selection order. The returned pair is translated back
                    // to matrix indexes.
                    float d = arr[i][j];
                    if (d < min) {
                        min = d;
                        minIndexFst = selectedIndexes[i];
                        minIndexSec = selectedIndexes[j];
                    }
                }
            }
            return new MinDistObjectPair(minIndexFst, minIndexSec, min) ;
        }

        /**
         * Computes fresh distances for an object outside the data set; nothing is cached, and the
         * result is indexed like a matrix row.
         */
        public float[] getDistancesToExtObj(LocalAbstractObject extObject) {
            float[] dists = new float[data.size()];
            for (int i = 0; i < data.size(); i++) {
                dists[i] = extObject.getDistance(data.get(i));
            }
            return dists;
        }
    }

    public static class MinDistObjectPair implements Comparable<MinDistObjectPair> {
        protected int firstIdx;
        protected int secondIdx;
        protected float distance;

        public MinDistObjectPair(int indexFst, int indexSec, float distance) {
            this.distance = distance;
            this.firstIdx = indexFst;
            this.secondIdx = indexSec;
        }

        @Override
        public int compareTo(MinDistObjectPair o) {
            int cmp = Float.compare(this.distance, o.distance);
            if (cmp == 0) {
                cmp = Integer.compare(this.firstIdx, o.firstIdx);
            }
            if (cmp == 0) {
                cmp = Integer.compare(this.secondIdx, o.secondIdx);
            }
            return cmp;
        }
    }
}
