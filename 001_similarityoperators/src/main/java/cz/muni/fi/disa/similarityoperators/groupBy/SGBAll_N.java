/*
 * Runs the same all-members grouping as the object-based version, but on integer object indexes
 * held in a shared ObjectGroups. Each pass queries one object by index and looks up its
 * neighbours' groups through groupIndexes instead of scanning every group. It appends or extends
 * groups in data.groups and records the choice in groupIndexes. Objects are visited in index
 * order, and the filled ObjectGroups is returned.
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

public class SGBAll_N extends SGBQuery {

    /**
     * Shared grouping state: the distances, the list of index sets and the index-to-group map,
     * which executeQuery fills in place.
     */
    public ObjectGroups data;

    /**
     * Each instance wraps its own ObjectGroups, so running executeQuery again on the same instance
     * adds to the groups from the earlier run.
     */
    public SGBAll_N(AbstractRepresentation.PrecomputedDistances objects) {
        data = new ObjectGroups(objects);
    }

    public ObjectGroups executeQuery(QueryType queryType, double threshold, OverlapType overlapType) {
        for (int objIdx = 0; objIdx < data.objects.getObjectCount(); objIdx++) {
            LocalAbstractObject object = data.objects.getObject(objIdx);
            List<Integer> candidates = new ArrayList<>();
            List<Integer> overlap = new ArrayList<>();

            // A null shuffle array selects the unshuffled helpers, so result holds original object
            // indexes, the same keys used by groupIndexes.
            List<Integer> result = getSuitableObjectIdxs(object, data.objects, queryType, threshold, null);

            // -1 marks an object not assigned to any group yet
            for (Integer index : result) {
                int group = data.groupIndexes.get(index);
                if (group != -1)
                    overlap.add(group);
            }

            Set<Integer> distinctOverlap = new HashSet<>(overlap);

            for (Integer groupIndex : distinctOverlap) {
                // A group qualifies only when every member index is in the result. For group
                // {2,5}, the result must contain both 2 and 5.
                if (Collections.frequency(overlap, groupIndex) == data.groups.get(groupIndex).size())
                    candidates.add(groupIndex);
            }

            if (candidates.isEmpty()) {
                Set<Integer> group = new HashSet<>();
                group.add(objIdx);
                data.groups.add(group);
                // The put must follow the add, because size() - 1 is the index of the group just
                // appended.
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
                        // Other overlap types leave this object's groupIndexes entry untouched and
                        // add it to no group.
                        break;
                }
            }
        }

        return data;
    }
}
