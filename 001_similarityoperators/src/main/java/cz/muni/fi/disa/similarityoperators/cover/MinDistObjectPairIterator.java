package cz.muni.fi.disa.similarityoperators.cover;

import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * Specific iterator that iterates independent pairs with minimal distance from matrix of distances.
 */
public class MinDistObjectPairIterator implements Iterator<AbstractRepresentation.MinDistObjectPair> {

    /**
     * Number of smallest distance pairs kept per scan; a rescan happens once they are used up.
     */
    private static final int CACHE_SIZE = 10;
    /**
     * Array of distances between all object pairs that are being processed.
     */
    private float[][] distancesArray;
    /**
     * BitSet representing boolean table of indexes of objects in data that haven't been a member of any pair returned
     * so far.
     */
    private BitSet notProcessedIndexes;
    /**
     * Fixed size cache where the found pairs with the smallest distances are stored.
     * 
     * For each pair is stored indexes of objects in pair and their distance.
     */
    private AbstractRepresentation.MinDistObjectPair[] cache;
    /**
     * Index in cache where next pair of objects with min distance will be found.
     * 
     * The cache is filled in ascending order of distances, so the pair with minimal distance is
     * on the first position. The index is increased with each returned pair and reset to zero
     * when the cache is recomputed.
     */
    private int nextMinDistIndex;

    public MinDistObjectPairIterator(float[][] distancesArray, BitSet notProcessedIdxs) {
        this.distancesArray = distancesArray;
        this.notProcessedIndexes = notProcessedIdxs;
        cache = new AbstractRepresentation.MinDistObjectPair[CACHE_SIZE];
        nextMinDistIndex = 0;
    }

    @Override
    public boolean hasNext() {
        // A pair needs two remaining indexes; a single leftover index is left to the caller.
        return notProcessedIndexes.cardinality() > 1;
    }

    @Override
    public AbstractRepresentation.MinDistObjectPair next() {
        AbstractRepresentation.MinDistObjectPair minDistsObject;
        // repeat in case the two centers have already been processed independently
        do {
            // try finding min from cache that hasn't been processed already by another center
            if (nextMinDistIndex >= CACHE_SIZE || cache[nextMinDistIndex] == null) {
                recomputeMinDists();
            }
            minDistsObject = cache[nextMinDistIndex];
            // Slot is cleared so a consumed pair is never returned again from this cache.
            cache[nextMinDistIndex] = null;
            nextMinDistIndex++;
        // repeat if this pair was used by another center-object before
        } while(!notProcessedIndexes.get(minDistsObject.firstIdx) || !notProcessedIndexes.get(minDistsObject.secondIdx));
        notProcessedIndexes.clear(minDistsObject.firstIdx);
        notProcessedIndexes.clear(minDistsObject.secondIdx);
        return minDistsObject;
    }

    private void recomputeMinDists() {
        // use max heap to  keep track of max element
        PriorityQueue<AbstractRepresentation.MinDistObjectPair> maxHeap = new PriorityQueue<>(Collections.reverseOrder());
        // Only pairs i < j among unprocessed indexes are scanned, so the upper triangle of
        // distancesArray is read.
        for (int i = notProcessedIndexes.nextSetBit(0); i != -1; i = notProcessedIndexes.nextSetBit(i + 1)) {
            for (int j = notProcessedIndexes.nextSetBit(i + 1); j != -1; j = notProcessedIndexes.nextSetBit(j + 1)) {
                float d = distancesArray[i][j];
                if (maxHeap.size() < CACHE_SIZE) {
                    maxHeap.add(new AbstractRepresentation.MinDistObjectPair(i, j, d));
                } else if (d >= maxHeap.peek().distance) {
                    continue;
                } else {
                    maxHeap.poll();
                    maxHeap.add(new AbstractRepresentation.MinDistObjectPair(i, j, d));
                }
            }
        }
        transformMaxHeapIntoMinArray(maxHeap);
    }

    private void transformMaxHeapIntoMinArray(PriorityQueue<AbstractRepresentation.MinDistObjectPair> maxHeap) {
        int i = maxHeap.size();
        while (!maxHeap.isEmpty()) {
            // Polling the max heap yields largest first, so filling from the end leaves the cache
            // in ascending order; unused tail slots stay null.
            cache[--i] = maxHeap.poll();
        }
        nextMinDistIndex = 0;
    }

    public BitSet getNotProcessedIndexes() {
        return notProcessedIndexes;
    }
}
