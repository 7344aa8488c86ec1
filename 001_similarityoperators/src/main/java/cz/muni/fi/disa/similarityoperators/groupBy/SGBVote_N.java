/*
 * Runs the inverse-distance voting grouping on object indexes held in a shared ObjectGroups.
 * Neighbours' groups come from groupIndexes instead of scanning sets. Each decision appends to
 * data.groups and records the chosen group in groupIndexes. Objects are visited in ascending index
 * order, and the filled ObjectGroups is returned.
 */
package cz.muni.fi.disa.similarityoperators.groupBy;

import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation;
import cz.muni.fi.disa.similarityoperators.utils.ObjectGroups;
import cz.muni.fi.disa.similarityoperators.utils.QueryType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import messif.objects.LocalAbstractObject;

public class SGBVote_N extends SGBQuery {

    /**
     * Shared state filled in place by executeQuery: the distances, the groups of indexes and the
     * index-to-group map.
     */
    public ObjectGroups data;

    public SGBVote_N(AbstractRepresentation.PrecomputedDistances objects) {
        data = new ObjectGroups(objects);
    }

    public ObjectGroups executeQuery(QueryType queryType, double threshold) {
        for (int objIdx = 0; objIdx < data.objects.getObjectCount(); objIdx++) {
            LocalAbstractObject queryObject = data.objects.getObject(objIdx);
            // result holds original indexes, since no shuffle array is given.
            List<Integer> result = getSuitableObjectIdxs(queryObject, data.objects, queryType, threshold, null);

            float[] weights = new float[data.groups.size()];

            for (Integer otherIdx : result) {
                int group = data.groupIndexes.get(otherIdx);
                // -1 means the neighbour has no group yet, so it casts no vote. This includes the
                // query object itself.
                if (group != -1) {
                    if (data.objects.getDistance(objIdx, otherIdx) == 0) {
                        // A zero distance gives Float.MAX_VALUE instead of dividing by zero, so
                        // that group takes the object.
                        weights[group] = Float.MAX_VALUE;
                    } else {
                        weights[group] += 1f / data.objects.getDistance(objIdx, otherIdx);
                    }
                }
            }

            int maxIdx = -1;
            float maxWeight = 0;

            for (int i = 0; i < weights.length; i++) {
                // The first maximum wins, so equal weights go to the lower group index.
                if (weights[i] != 0 && weights[i] > maxWeight) {
                    maxIdx = i;
                    maxWeight = weights[i];
                }
            }

            if (maxIdx == -1) {
                Set<Integer> newGroup = new HashSet<>();
                newGroup.add(objIdx);

                data.groups.add(newGroup);
                // The put must follow the add, because size() - 1 is the index of the appended
                // group.
                data.groupIndexes.put(objIdx, data.groups.size() - 1);
            } else {
                data.groups.get(maxIdx).add(objIdx);
                data.groupIndexes.put(objIdx, maxIdx);
            }
        }

        return data;
    }
}
