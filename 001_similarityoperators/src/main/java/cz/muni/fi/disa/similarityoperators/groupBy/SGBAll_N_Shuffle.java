/*
 * Runs the all-members grouping on indexes, but visits objects in the order given by
 * data.shuffleArray. Objects are identified by their position in that order, not by their original
 * index. The query helpers get the shuffle array, so they also return positions. Positions are
 * therefore what groups, groupIndexes and the returned ObjectGroups store. SGBQuery.write maps
 * positions back to objects through shuffleArray[member].
 */
package cz.muni.fi.disa.similarityoperators.groupBy;

import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation;
import cz.muni.fi.disa.similarityoperators.utils.ObjectGroups;
import cz.muni.fi.disa.similarityoperators.utils.OverlapType;
import cz.muni.fi.disa.similarityoperators.utils.QueryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import messif.objects.LocalAbstractObject;

public class SGBAll_N_Shuffle extends SGBQuery {

    /**
     * Holds the distances, the shuffle array and the groups keyed by shuffled position.
     */
    public ObjectGroups data;

    public SGBAll_N_Shuffle(AbstractRepresentation.PrecomputedDistances objects) {
        data = new ObjectGroups(objects);
    }

    public ObjectGroups executeQuery(QueryType queryType, double threshold, OverlapType overlapType) {
        for (int objIdx = 0; objIdx < data.objects.getObjectCount(); objIdx++) {
            // objIdx is a shuffled position. The object actually queried is the one at original
            // index shuffleArray[objIdx].
            LocalAbstractObject object = data.objects.getObject(data.shuffleArray[objIdx]);
            List<Integer> candidates = new ArrayList<>();
            List<Integer> overlap = new ArrayList<>();

            // With the shuffle array passed in, each returned i means original object
            // shuffleArray[i], so it matches the position keys in groupIndexes.
            List<Integer> result = getSuitableObjectIdxs(object, data.objects, queryType, threshold, data.shuffleArray);

            for (Integer index : result) {
                int group = data.groupIndexes.get(index);
                if (group != -1)
                    overlap.add(group);
            }

            Set<Integer> distinctOverlap = new HashSet<>(overlap);

            for (Integer groupIndex : distinctOverlap) {
                // A group qualifies only when all of its member positions are in the result, just
                // as in the unshuffled version.
                if (Collections.frequency(overlap, groupIndex) == data.groups.get(groupIndex).size())
                    candidates.add(groupIndex);
            }

            if (candidates.isEmpty()) {
                Set<Integer> group = new HashSet<>();
                // The position, not the original index, goes into the group, which keeps groups
                // and groupIndexes keyed the same way.
                group.add(objIdx);
                data.groups.add(group);
                data.groupIndexes.put(objIdx, data.groups.size() - 1);
            } else if (candidates.size() == 1) {
                data.groups.get(candidates.get(0)).add(objIdx);
                data.groupIndexes.put(objIdx, candidates.get(0));
            } else {
                switch (overlapType) {
                    case JOIN_ANY:
                        data.groups.get(candidates.get(0)).add(objIdx);
                        data.groupIndexes.put(objIdx, candidates.get(0));
                        break;
                    case FORM_NEW_GROUP:
                        Set<Integer> group = new HashSet<>();
                        group.add(objIdx);
                        data.groups.add(group);
                        data.groupIndexes.put(objIdx, data.groups.size() - 1);
                        break;
                    default:
                        // Other overlap types neither record the position in a group nor update
                        // its groupIndexes entry.
                        break;
                }
            }
        }

        return data;
    }
}
