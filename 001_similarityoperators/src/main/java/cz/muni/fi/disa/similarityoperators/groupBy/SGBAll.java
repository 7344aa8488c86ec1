/*
 * Groups objects one at a time with a similarity query. An object joins an existing group only
 * when every member of that group is in its query result. Otherwise it starts a new group, and the
 * overlap type decides what happens when several groups qualify. Groups are held as sets during
 * the pass and copied into lists at the end.
 */
package cz.muni.fi.disa.similarityoperators.groupBy;

import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation;
import cz.muni.fi.disa.similarityoperators.utils.OverlapType;
import cz.muni.fi.disa.similarityoperators.utils.QueryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import messif.objects.LocalAbstractObject;

public class SGBAll extends SGBQuery {

    /**
     * Objects are taken in the order getObjects gives, and each placement depends on the groups
     * made before it, so that order shapes the result.
     */
    public List<List<LocalAbstractObject>> executeQuery(AbstractRepresentation.PrecomputedDistances objects, QueryType queryType, double threshold, OverlapType overlapType) {
        List<Set<LocalAbstractObject>> groups = new ArrayList<>();

        for (LocalAbstractObject object : objects.getObjects()) {
            List<Integer> candidates = new ArrayList<>();
            List<Integer> overlap = new ArrayList<>();

            List<LocalAbstractObject> result = getSuitableObjects(object, objects, queryType, threshold);

            for (LocalAbstractObject o : result) {
                // overlap gets one entry for each group that holds a neighbour, so neighbours a
                // and b that are both in group 0 add 0 twice.
                List<Integer> groupsIndexes = getGroupIdxsWithObject(o, groups);
                if (!groupsIndexes.isEmpty()) {
                    overlap.addAll(groupsIndexes);
                }
            }

            Set<Integer> distinctOverlap = new HashSet<>(overlap);

            // a group is a candidate only if all of its members are in the query result
            for (Integer groupIndex : distinctOverlap) {
                // With groups {a,b} and {c} and a result holding a and c, group 0 counts 1 of 2
                // and is rejected, while group 1 counts 1 of 1 and qualifies.
                if (Collections.frequency(overlap, groupIndex) == groups.get(groupIndex).size()) {
                    candidates.add(groupIndex);
                }
            }

            if (candidates.isEmpty()) {
                Set<LocalAbstractObject> group = new HashSet<>();
                group.add(object);
                groups.add(group);
            } else if (candidates.size() == 1) {
                groups.get(candidates.get(0)).add(object);
            } else {
                switch (overlapType) {
                    case JOIN_ANY:
                        // JOIN_ANY takes the candidate met first while walking the HashSet of
                        // distinct overlaps, not necessarily the lowest group index.
                        groups.get(candidates.get(0)).add(object);
                        break;
                    case FORM_NEW_GROUP:
                        Set<LocalAbstractObject> group = new HashSet<>();
                        group.add(object);
                        groups.add(group);
                        break;
                    default:
                        // Any other overlap type puts the object in no group, so it is absent from
                        // the returned lists.
                        break;
                }
            }
        }

        return castInnerSetToList(groups);
    }

}
