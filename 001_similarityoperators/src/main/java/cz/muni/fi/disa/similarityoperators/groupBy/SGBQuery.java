/*
 * Holds the query and output helpers shared by the grouping operators. A range query keeps every
 * object within the threshold distance. A kNN query treats the threshold as k and keeps the first
 * k entries after sorting Ranked values. Each query has an object form and an index form. The
 * index form can also run through a shuffle array, reading distances via the array and returning
 * shuffled positions. Group lookup, set-to-list conversion, a summary string and two writers
 * complete the shared helpers.
 */
package cz.muni.fi.disa.similarityoperators.groupBy;

import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation;
import cz.muni.fi.disa.similarityoperators.utils.ObjectGroups;
import cz.muni.fi.disa.similarityoperators.utils.QueryType;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import messif.objects.LocalAbstractObject;

public abstract class SGBQuery {

    protected List<LocalAbstractObject> getSuitableObjects(LocalAbstractObject queryObject, AbstractRepresentation.PrecomputedDistances objects, QueryType queryType, double threshold) {
        // Any query type other than RANGE runs as kNN.
        if (queryType == QueryType.RANGE)
            return rangeQuery(queryObject, objects, threshold);
        else
            return knnQuery(queryObject, objects, threshold);
    }

    protected List<Integer> getSuitableObjectIdxs(LocalAbstractObject queryObject, AbstractRepresentation.PrecomputedDistances objects, QueryType queryType, double threshold, Integer[] shuffleArray) {
        if (queryType == QueryType.RANGE){
            // null selects the variants that return original indexes, and a non-null array selects
            // the ones that return shuffled positions.
            if (shuffleArray == null) return rangeQueryIndexes(queryObject, objects, threshold);
            return rangeQueryIndexes(queryObject, objects, threshold, shuffleArray);
        }
        else {
            if (shuffleArray == null) return knnQueryIndexes(queryObject, objects, threshold);
            return knnQueryIndexes(queryObject, objects, threshold, shuffleArray);
        }
    }

    protected List<LocalAbstractObject> knnQuery(LocalAbstractObject object, AbstractRepresentation.PrecomputedDistances data, double threshold) {
        int objectIdx = data.getIndex(object);
        float[] dists = data.getDistances(objectIdx);

        // The helper returns indexes into this object's distance row, which are mapped back to
        // objects in rank order.
        List<Integer> res = knnQuery(objectIdx, dists, threshold);

        List<LocalAbstractObject> knnObjects = new ArrayList<>();

        for (int i = 0; i < res.size(); i++) {
            knnObjects.add(data.getObject(res.get(i)));
        }

        return knnObjects;
    }

    // threshold is used as the number of nearest neighbours (k)
    protected List<Integer> knnQuery(int objectIdx, float[] dists, double threshold) {

        // Ranked pairs each distance with its position in dists. Sorting uses Ranked's own
        // ordering, and index keeps the position.
        AbstractRepresentation.Ranked[] ranked = AbstractRepresentation.Ranked.create(dists);

        Arrays.sort(ranked);

        // (int) cuts the fraction, so a threshold of 2.9 gives k = 2. A negative threshold makes
        // the ArrayList constructor throw IllegalArgumentException.
        List<Integer> res = new ArrayList<>((int) threshold);

        int i = 0;
        // Stops at k or at the number of distances, whichever is smaller. For k = 5 and 3 objects,
        // all 3 are returned, and k = 0 returns an empty list.
        while (res.size() < Math.min((int) threshold, ranked.length)) {
            res.add(ranked[i].index);
            i++;
        }
        return res;
    }



    protected List<Integer> knnQueryIndexes(LocalAbstractObject object, AbstractRepresentation.PrecomputedDistances data, double threshold) {
        int objectIdx = data.getIndex(object);
        // Returns original object indexes, since the distance row is indexed by original index.
        float[] dists = data.getDistances(objectIdx);

        return knnQuery(objectIdx, dists, threshold);
    }

    // returns positions in the shuffled order, not original object indexes
    protected List<Integer> knnQueryIndexes(LocalAbstractObject object, AbstractRepresentation.PrecomputedDistances data, double threshold, Integer[] shuffleArray) {
        int objectIdx = data.getIndex(object);
        // dists[i] holds the distance to the object at shuffled position i, so the ranked indexes
        // come out as positions.
        float[] dists = new float[data.getObjectCount()];
        for (int i = 0; i < dists.length; i++) {
            dists[i] = data.getDistance(objectIdx, shuffleArray[i]);
        }

        return knnQuery(objectIdx, dists, threshold);
    }

    protected List<LocalAbstractObject> rangeQuery(LocalAbstractObject object, AbstractRepresentation.PrecomputedDistances data, double threshold) {
        List<LocalAbstractObject> result = new ArrayList<>();

        for (LocalAbstractObject other : data.getObjects()) {
            // The bound is inclusive, so at threshold 0.5 an object at exactly 0.5 is kept, as is
            // the query object itself when its self-distance is within the threshold.
            if (data.getDistance(object, other) <= threshold) {
                result.add(other);
            }
        }

        return result;
    }

    protected List<Integer> rangeQueryIndexes(LocalAbstractObject object, AbstractRepresentation.PrecomputedDistances data, double threshold) {
        List<Integer> result = new ArrayList<>();
        int objectIndex = data.getIndex(object);

        for (int i = 0; i < data.getObjectCount(); i++) {
            // Scans every index once and returns hits in ascending original index.
            if (data.getDistance(objectIndex, i) <= threshold) {
                result.add(i);
            }
        }

        return result;
    }

    // returns positions in the shuffled order, not original object indexes
    protected List<Integer> rangeQueryIndexes(LocalAbstractObject object, AbstractRepresentation.PrecomputedDistances data, double threshold, Integer[] shuffleArray) {
        List<Integer> result = new ArrayList<>();
        int objectIndex = data.getIndex(object);

        for (int i = 0; i < data.getObjectCount(); i++) {
            // The distance is read for original index shuffleArray[i], but position i is what gets
            // recorded.
            if (data.getDistance(objectIndex, shuffleArray[i]) <= threshold) {
                result.add(i);
            }
        }

        return result;
    }

    /**
     * Linear scan over all groups that returns the index of each group containing the object, in
     * ascending order, or an empty list when none does.
     */
    protected List<Integer> getGroupIdxsWithObject(LocalAbstractObject object, List<Set<LocalAbstractObject>> groups) {
        List<Integer> result = new ArrayList<>();

        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).contains(object)) {
                result.add(i);
            }
        }

        return result;
    }

    protected List<List<LocalAbstractObject>> castInnerSetToList(List<Set<LocalAbstractObject>> groups) {
        List<List<LocalAbstractObject>> result = new ArrayList<>();

        for (Set<LocalAbstractObject> group : groups) {
            // Each set is copied into a new list in the set's iteration order.
            result.add(new ArrayList<>(group));
        }
        return result;
    }

    /**
     * Builds a summary with a count line, then one "Group: i size: n" line per group.
     */
    public String toShortStringN(List<Set<Integer>> groups) {
        StringBuilder sb = new StringBuilder();
        sb.append("GROUPS count: ").append(groups.size()).append("\n");

        for (int i = 0; i < groups.size(); i++) {
            sb.append("Group: ").append(i).append(" size: ").append(groups.get(i).size()).append("\n");
        }

        return sb.toString();
    }

    /**
     * For each group member, writes a key line with the object's locator URI followed by a line
     * with the group number. Output goes group by group, and within a group in set order. The
     * whole text is built first and written once, while the count is also printed to standard
     * output.
     */
    public void write(ObjectGroups objectGroups, BufferedWriter writer) throws IOException {
        String objectNameConst = "#objectKey messif.objects.keys.AbstractObjectKey ";

        System.out.println("GROUPS count: " + objectGroups.groups.size());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < objectGroups.groups.size(); i++) {
            for (Integer member : objectGroups.groups.get(i)) {
                // Members are taken as shuffled positions and mapped back to objects through
                // shuffleArray.
                LocalAbstractObject object = objectGroups.objects.getObject(objectGroups.shuffleArray[member]);
                sb.append(objectNameConst).append(object.getLocatorURI()).append("\n")
                        .append(i).append("\n");
            }
        }
        writer.write(sb.toString());
    }

    /**
     * Writes one key line per object in the mapping, followed by a line listing all cluster ids
     * assigned to that object. Entries appear in HashMap iteration order.
     */
    public void write(HashMap<Integer, List<Integer>> mapping, SoftSGBStrategies clustering, BufferedWriter writer) throws IOException {
        String objectNameConst = "#objectKey messif.objects.keys.AbstractObjectKey ";


        System.out.println("GROUPS count: " + clustering.mainGrouping.groups.size());
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<Integer, List<Integer>> objClusterPair : mapping.entrySet()) {
            // Mapping keys are shuffled positions in the clustering's main grouping and are
            // translated through its shuffle array.
            LocalAbstractObject object = clustering.mainGrouping.objects.getObject(clustering.mainGrouping.shuffleArray[objClusterPair.getKey()]);
            sb.append(objectNameConst).append(object.getLocatorURI()).append("\n");

            // cluster ids are written comma-separated
            boolean flag = false;
            // Ids [3, 7] give "3,7", and an empty list gives an empty line.
            for (Integer clusterId : objClusterPair.getValue()) {
                if (flag) {
                    sb.append(",").append(clusterId);
                } else {
                    sb.append(clusterId);
                    flag = true;
                }
            }

            sb.append("\n");
        }

        writer.write(sb.toString());
    }

}
