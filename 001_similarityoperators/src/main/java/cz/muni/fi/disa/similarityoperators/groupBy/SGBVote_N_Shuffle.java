/*
 * Runs the inverse-distance voting grouping over objects in the order given by data.shuffleArray.
 * Each object is identified by its shuffled position. Queries return positions, and groups and
 * groupIndexes store positions. Distances are read by translating each position through
 * shuffleArray to the original index. SGBQuery.write later maps positions back to objects the same
 * way.
 */
package cz.muni.fi.disa.similarityoperators.groupBy;

import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation;
import cz.muni.fi.disa.similarityoperators.utils.ObjectGroups;
import cz.muni.fi.disa.similarityoperators.utils.QueryType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import messif.objects.LocalAbstractObject;

public class SGBVote_N_Shuffle extends SGBQuery {

    /**
     * Holds the distances, the shuffle array and the groups keyed by shuffled position.
     */
    public ObjectGroups data;

    public SGBVote_N_Shuffle(AbstractRepresentation.PrecomputedDistances objects) {
        data = new ObjectGroups(objects);
    }

    public ObjectGroups executeQuery(QueryType queryType, double threshold) {
        for (int objIdx = 0; objIdx < data.objects.getObjectCount(); objIdx++) {
            // objIdx is a shuffled position, and the queried object is the one at original index
            // shuffleArray[objIdx].
            LocalAbstractObject queryObject = data.objects.getObject(data.shuffleArray[objIdx]);
            List<Integer> result = getSuitableObjectIdxs(queryObject, data.objects, queryType, threshold, data.shuffleArray);

            float[] weights = new float[data.groups.size()];

            for (Integer otherIdx : result) {
                // otherIdx is a position, the same key space groupIndexes uses in this class.
                int group = data.groupIndexes.get(otherIdx);
                if (group != -1) {
                    // Both positions are mapped to original indexes, because the precomputed
                    // distances are indexed that way.
                    if (data.objects.getDistance(data.shuffleArray[objIdx], data.shuffleArray[otherIdx]) == 0) {
                        weights[group] = Float.MAX_VALUE;
                    } else {
                        // For example, two grouped neighbours in group 1 at 0.2 and 0.5 add 5 + 2
                        // = 7 to that group.
                        weights[group] += 1f / data.objects.getDistance(data.shuffleArray[objIdx], data.shuffleArray[otherIdx]);
                    }
                }
            }

            int maxIdx = -1;
            float maxWeight = 0;

            for (int i = 0; i < weights.length; i++) {
                if (weights[i] != 0 && weights[i] > maxWeight) {
                    maxIdx = i;
                    maxWeight = weights[i];
                }
            }

            if (maxIdx == -1) {
                Set<Integer> newGroup = new HashSet<>();
                // The position, not the original index, is stored, so groups stay consistent with
                // groupIndexes.
                newGroup.add(objIdx);

                data.groups.add(newGroup);
                data.groupIndexes.put(objIdx, data.groups.size() - 1);
            } else {
                data.groups.get(maxIdx).add(objIdx);
                data.groupIndexes.put(objIdx, maxIdx);
            }
        }

        return data;
    }
}
