/*
 * Builds soft clusterings in which each object index maps to a list: the first entry is the
 * object's own cluster id, and the rest are ids of other clusters near it. Each strategy picks
 * reference objects: cluster medoids, cluster hull points, or all objects of other clusters. It
 * keeps those within a distance threshold, then walks them in ranked order collecting distinct
 * foreign cluster ids until MAX_NN is reached. Indexes are grouping positions, mapped through
 * shuffleArray before any distance lookup. The private helpers read the MAX_NN value set by the
 * latest public call.
 */
package cz.muni.fi.disa.similarityoperators.groupBy;

import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation;
import cz.muni.fi.disa.similarityoperators.cover.HullOptimizedRepresentationV3;
import cz.muni.fi.disa.similarityoperators.cover.HullRepresentation;
import cz.muni.fi.disa.similarityoperators.utils.ObjectGroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import messif.objects.LocalAbstractObject;

public class SoftSGBStrategies extends SGBQuery {
    /**
     * Supplies objects, distances, groupIndexes (object index to cluster id) and groups (cluster
     * id to object indexes); knnClusteringStrategy relies on cluster ids being valid positions in
     * groups.
     */
    public ObjectGroups mainGrouping;

    /**
     * Bounds the selected set including the object's own cluster, which is removed afterwards, so
     * at most MAX_NN - 1 neighbour ids come back; maxNNs 3 yields up to 2.
     */
    private int MAX_NN;

    public SoftSGBStrategies(ObjectGroups grouping) {
        this.mainGrouping = grouping;
    }

    /**
     * Neighbours are found for the medoid only, and one list instance is stored for every object
     * of that cluster, so changing one entry's list changes all of them; the medoid is in its own
     * candidate array but is dropped because its cluster matches.
     */
    public HashMap<Integer, List<Integer>> knnClusteringStrategy(double thresholdDist, int maxNNs) {
        this.MAX_NN = maxNNs;
        int[] medoids = computeMedoidsIdxs();
        HashMap<Integer, List<Integer>> softClustering = new HashMap<>();
        // Iterates clusters, not objects: cluster i is represented by its medoid.
        for (int i = 0; i < medoids.length; i++) {
            int mClusterId = mainGrouping.groupIndexes.get(medoids[i]);
            List<Integer> clusterIds = new ArrayList<>();
            clusterIds.add(mClusterId);

            List<Integer> kNNClusterIds = getClusterIdsOfNNsWithinThreshold(medoids[i], thresholdDist, medoids);
            clusterIds.addAll(kNNClusterIds);

            for (Integer clusterObjectIdx : mainGrouping.groups.get(mClusterId)) {
                softClustering.put(clusterObjectIdx, clusterIds);
            }
        }
        return softClustering;
    }

    /**
     * Queries from each object itself against all medoids, so objects of one cluster can receive
     * different neighbour lists, each in its own list instance.
     */
    public HashMap<Integer, List<Integer>> knnMedoidsClusteringStrategy(double thresholdDist, int maxNNs) {
        this.MAX_NN = maxNNs;
        int[] medoidIdxs = computeMedoidsIdxs();
        HashMap<Integer, List<Integer>> softClustering = new HashMap<>();

        for (int i = 0; i < mainGrouping.objects.getObjectCount(); i++) {
            int mClusterId = mainGrouping.groupIndexes.get(i);
            List<Integer> clusterIds = new ArrayList<>();
            clusterIds.add(mClusterId);

            List<Integer> kNNclusterIds = getClusterIdsOfNNsWithinThreshold(i, thresholdDist, medoidIdxs);
            clusterIds.addAll(kNNclusterIds);

            softClustering.put(i, clusterIds);
        }
        return softClustering;
    }

    /**
     * Hull points of every cluster, the object's own included, are computed once before the loop;
     * own-cluster points are dropped later by cluster id.
     */
    public HashMap<Integer, List<Integer>> hullClusteringStrategy(double thresholdDist, int maxNNs) {
        this.MAX_NN = maxNNs;
        HashMap<Integer, List<Integer>> softClustering = new HashMap<>();
        int[] hullObjectsIdxs = getHullIdxs();

        for (int i = 0; i < mainGrouping.objects.getObjectCount(); i++) {
            int mClusterId = mainGrouping.groupIndexes.get(i);
            List<Integer> clusterIds = new ArrayList<>();
            clusterIds.add(mClusterId);

            List<Integer> kNNclusterIds = getClusterIdsOfNNsWithinThreshold(i, thresholdDist, hullObjectsIdxs);
            clusterIds.addAll(kNNclusterIds);

            softClustering.put(i, clusterIds);
        }
        return softClustering;
    }

    /**
     * Builds a hull per cluster and maps each hull object back to its index through that cluster's
     * object-to-index map; clusters are concatenated in groups order.
     */
    private int[] getHullIdxs() {
        List<Integer> hullIndexes = new ArrayList<>();
        for(Set<Integer> cluster : mainGrouping.groups) {
            Map<LocalAbstractObject, Integer> clusterObjects = getClusterObjects(cluster);
            HullRepresentation hull = new HullOptimizedRepresentationV3(new ArrayList<>(clusterObjects.keySet())).build();
            List<LocalAbstractObject> hullObjects = hull.getHull();

            for (LocalAbstractObject o : hullObjects) {
                hullIndexes.add(clusterObjects.get(o));
            }
        }

        return hullIndexes.stream().mapToInt(i->i).toArray();
    }

    /**
     * Values are the grouping indexes the objects were read from, so the hull's returned objects
     * can be translated back to indexes.
     */
    private Map<LocalAbstractObject, Integer> getClusterObjects(Set<Integer> clusterIdxs) {
        Map<LocalAbstractObject, Integer> result = new HashMap<>();
        for(Integer idx : clusterIdxs) {
            result.put(mainGrouping.objects.getObject(mainGrouping.shuffleArray[idx]), idx);
        }

        return result;
    }

    /**
     * Candidates are all objects of other clusters within the threshold, found by scanning every
     * object per query, so n objects cost n squared distance calls.
     */
    public HashMap<Integer, List<Integer>> categoriesClusteringStrategies(double thresholdDist, int maxNNs) {
        this.MAX_NN = maxNNs;
        
        HashMap<Integer, List<Integer>> softClustering = new HashMap<>();
        for (int i = 0; i < mainGrouping.objects.getObjectCount(); i++) {
            List<Integer> objectsIdxWithinThreshold = rangeQueryWithinIndexesExcludingMyClusterObject(i, thresholdDist);

            List<Integer> selectedKnnClusterIds = selectKnnWithDifferentCategories(i, objectsIdxWithinThreshold);
            List<Integer> clusterIds = new ArrayList<>();

            int oClusteId = mainGrouping.groupIndexes.get(i);
            clusterIds.add(oClusteId);

            clusterIds.addAll(selectedKnnClusterIds);

            softClustering.put(i, clusterIds);
        }
        return softClustering;
    }

    /**
     * A candidate's cluster is kept only when its category string equals the query object's
     * category and its cluster differs from the query's; the MAX_NN bound works as in
     * getKnnClusterIds.
     */
    private List<Integer> selectKnnWithDifferentCategories(int objectIdx, List<Integer> candidateIdxs) {
        LocalAbstractObject object = mainGrouping.objects.getObject(mainGrouping.shuffleArray[objectIdx]);
        String objectCategory = getObjectsCategory(object);

        float[] dists = selectDistsToObjects(objectIdx, candidateIdxs);
        AbstractRepresentation.Ranked[] ranked = AbstractRepresentation.Ranked.create(dists);
        Arrays.sort(ranked);

        // the object's own cluster counts towards MAX_NN and is removed afterwards
        Set<Integer> selectedClusterIds = new HashSet<>();
        selectedClusterIds.add(mainGrouping.groupIndexes.get(objectIdx));

        for (int i = 0; selectedClusterIds.size() != MAX_NN && i < ranked.length; i++) {
            int candidateIdx = candidateIdxs.get(ranked[i].index);

            LocalAbstractObject candidate = mainGrouping.objects.getObject(mainGrouping.shuffleArray[candidateIdx]);
            String candidateCategory = getObjectsCategory(candidate);

            if (candidateCategory.equals(objectCategory) && !mainGrouping.groupIndexes.get(objectIdx).equals(mainGrouping.groupIndexes.get(candidateIdx))) {
                selectedClusterIds.add(mainGrouping.groupIndexes.get(candidateIdx));
            }
        }

        selectedClusterIds.remove(mainGrouping.groupIndexes.get(objectIdx));
        return new ArrayList<>(selectedClusterIds);
    }

    // category is the second "_"-separated part of the locator
    private String getObjectsCategory(LocalAbstractObject object) {
        String objectIdentifier = object.getLocatorURI();
        String[] splits = objectIdentifier.split("_");
        // A locator such as "img_dog_12" yields "dog"; a locator without "_" splits into one
        // element and index 1 throws ArrayIndexOutOfBoundsException.
        return splits[1];
    }

    private List<Integer> selectKnnIndexesWithinArray(int objectIdx, List<Integer> selectedIndexes) {
        return getKnnClusterIds(objectIdx, selectedIndexes);
    }

    /**
     * Parallel to selectedIndexes: dists[i] is the distance from the object to
     * selectedIndexes.get(i).
     */
    private float[] selectDistsToObjects(int objectIdx, List<Integer> selectedIndexes) {
        float[] dists = new float[selectedIndexes.size()];
        for (int i = 0; i < selectedIndexes.size(); i++) {
            dists[i] = mainGrouping.objects.getDistance(mainGrouping.shuffleArray[objectIdx], mainGrouping.shuffleArray[selectedIndexes.get(i)]);
        }
        return dists;
    }

    private int[] computeMedoidsIdxs() {
        // One medoid per group in groups order; an empty group stores -1 because getMedoidIdx
        // finds no candidate.
        int[] medoidsIdxs = new int[mainGrouping.groups.size()];
        for (int i = 0; i < mainGrouping.groups.size(); i++) {
            Set<Integer> cluster = mainGrouping.groups.get(i);
            int medoidIdx = getMedoidIdx(cluster);
            medoidsIdxs[i] = medoidIdx;
        }
        return medoidsIdxs;
    }

    // medoid is the object with the minimal sum of squared distances to the rest of the cluster
    private int getMedoidIdx(Set<Integer> cluster) {
        // Strict < keeps the first candidate in the set's iteration order when sums tie.
        double minSum = Double.MAX_VALUE;
        int medoidIdx = -1;
        for (int candidateIdx : cluster) {
            double objectSumDists = 0.0;
            for (int otherIdx : cluster) {
                objectSumDists += Math.pow(mainGrouping.objects.getDistance(mainGrouping.shuffleArray[candidateIdx], mainGrouping.shuffleArray[otherIdx]), 2);
            }
            if (objectSumDists < minSum) {
                minSum = objectSumDists;
                medoidIdx = candidateIdx;
            }
        }
        return medoidIdx;
    }

    private List<Integer> getClusterIdsOfNNsWithinThreshold(int objIdx, double thresholdDist, int[] medoidsIdxs) {
        // Threshold filter first, then the bounded nearest-cluster selection on the survivors.
        List<Integer> nearMedoids = rangeQueryWithinIndexes(objIdx, thresholdDist, medoidsIdxs);
        List<Integer> knnClusterIDs = selectKnnIndexesWithinArray(objIdx, nearMedoids);
        return knnClusterIDs;
    }

    private List<Integer> rangeQueryWithinIndexes(int objectIdx, double threshold, int[] indexes) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < indexes.length; i++) {
            // Inclusive: a reference at exactly the threshold distance is kept.
            if (mainGrouping.objects.getDistance(mainGrouping.shuffleArray[objectIdx], mainGrouping.shuffleArray[indexes[i]]) <= threshold) {
                result.add(indexes[i]);
            }
        }
        return result;
    }

    private List<Integer> rangeQueryWithinIndexesExcludingMyClusterObject(int objectIdx, double threshold) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < mainGrouping.objects.getObjectCount(); i++) {
            if (mainGrouping.objects.getDistance(mainGrouping.shuffleArray[objectIdx], mainGrouping.shuffleArray[i]) <= threshold && !mainGrouping.groupIndexes.get(objectIdx).equals(mainGrouping.groupIndexes.get(i))) {
                result.add(i);
            }
        }
        return result;
    }

    private List<Integer> getKnnClusterIds(int objectIdx, List<Integer> candidateIdxs) {
        float[] dists = selectDistsToObjects(objectIdx, candidateIdxs);
        AbstractRepresentation.Ranked[] ranked = AbstractRepresentation.Ranked.create(dists);
        // ranked[i].index points back into candidateIdxs, so the loop visits candidates in the
        // order Arrays.sort gives the Ranked entries.
        Arrays.sort(ranked);

        // the object's own cluster counts towards MAX_NN and is removed afterwards
        Set<Integer> selectedClusterIds = new HashSet<>();
        selectedClusterIds.add(mainGrouping.groupIndexes.get(objectIdx));

        // With MAX_NN 1 the loop never runs; with 0 or below the size never equals it, so every
        // candidate's cluster is collected.
        for (int i = 0; selectedClusterIds.size() != MAX_NN && i < ranked.length; i++) {
            int candidateIdx = candidateIdxs.get(ranked[i].index);

            if (!mainGrouping.groupIndexes.get(objectIdx).equals(mainGrouping.groupIndexes.get(candidateIdx))) {
                selectedClusterIds.add(mainGrouping.groupIndexes.get(candidateIdx));
            }
        }

        selectedClusterIds.remove(mainGrouping.groupIndexes.get(objectIdx));
        // Built from a HashSet, so the ids are not returned in ranked order.
        return new ArrayList<>(selectedClusterIds);
    }
}
