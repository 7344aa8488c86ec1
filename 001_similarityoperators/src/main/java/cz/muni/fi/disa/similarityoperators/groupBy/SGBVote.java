/*
 * Groups objects by weighted voting. Each object queries its neighbours. Every neighbour that
 * already has a group adds the inverse of its distance to that group's weight. The object joins
 * the heaviest group, or starts a new group when no neighbour is grouped yet. Because groups grow
 * as objects are visited, the result depends on the order of getObjects.
 */
package cz.muni.fi.disa.similarityoperators.groupBy;

import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation;
import cz.muni.fi.disa.similarityoperators.utils.QueryType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import messif.objects.LocalAbstractObject;

public class SGBVote extends SGBQuery{

    public List<List<LocalAbstractObject>> executeQuery(AbstractRepresentation.PrecomputedDistances objects, QueryType queryType, double threshold) {
        List<Set<LocalAbstractObject>> groups = new ArrayList<>();

        for (LocalAbstractObject queryObject : objects.getObjects()) {
            List<LocalAbstractObject> result = getSuitableObjects(queryObject, objects, queryType, threshold);

            // Sized to the current group count. Groups created later in this pass cannot receive
            // votes from this object.
            float [] weights = new float[groups.size()];

            // each neighbour votes for its group with the inverse of its distance
            for (LocalAbstractObject object : result) {
                List<Integer> groupsIndexes = getGroupIdxsWithObject(object, groups);
                // Only the first group holding the neighbour gets the vote, and in this method
                // each object is added to exactly one group.
                if (!groupsIndexes.isEmpty())
                    if (objects.getDistance(queryObject, object) == 0){
                        weights[groupsIndexes.get(0)] = Float.MAX_VALUE;
                    } else {
                        // Neighbours at 0.5 and 0.25 in group 0 give 2 + 4 = 6, and one at 0.1 in
                        // group 1 gives 10, so group 1 wins.
                        weights[groupsIndexes.get(0)] += 1f / objects.getDistance(queryObject, object);
                    }

            }

            int maxIdx = -1;
            float maxWeight = 0;

            for (int i = 0; i < weights.length; i++) {
                // The strict comparison lets the lowest index win a tie.
                if (weights[i] != 0 && weights[i] > maxWeight) {
                    maxIdx = i;
                    maxWeight = weights[i];
                }
            }

            // No neighbour is grouped yet, which includes the first object processed.
            if (maxIdx == -1) {
                Set<LocalAbstractObject> newGroup = new HashSet<>();
                newGroup.add(queryObject);

                groups.add(newGroup);
            } else {
                groups.get(maxIdx).add(queryObject);
            }
        }

        return castInnerSetToList(groups);
    }

}
