/*
 * Performs the same transitive union-find grouping, but returns an ObjectGroups built by the
 * union-find instead of lists of objects. The data field supplies the objects and distances that
 * are queried. executeQuery does not write into data; the returned value comes from
 * createGrouping.
 */
package cz.muni.fi.disa.similarityoperators.groupBy;

import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation;
import cz.muni.fi.disa.similarityoperators.utils.ObjectGroups;
import cz.muni.fi.disa.similarityoperators.utils.QueryType;
import cz.muni.fi.disa.similarityoperators.utils.UnionFind;

import java.util.List;

import messif.objects.LocalAbstractObject;

public class SGBAny_N extends SGBQuery{

    /**
     * Supplies data.objects for the queries. Its own groups and groupIndexes are not filled by
     * executeQuery.
     */
    public ObjectGroups data;

    public SGBAny_N(AbstractRepresentation.PrecomputedDistances objects) {
        data = new ObjectGroups(objects);
    }

    public ObjectGroups executeQuery(QueryType queryType, double threshold) {
        UnionFind objectsUnionFind = new UnionFind(data.objects);

        for (LocalAbstractObject queryObject : data.objects.getObjects()) {
            List<LocalAbstractObject> result = getSuitableObjects(queryObject, objectsUnionFind, queryType, threshold);

            for (LocalAbstractObject object : result) {
                // Each object is merged with every object in its result, so even a one-way
                // neighbour relation, as with kNN, links both objects.
                objectsUnionFind.union(queryObject, object);
            }
        }

        return objectsUnionFind.createGrouping();
    }

    private List<LocalAbstractObject> getSuitableObjects(LocalAbstractObject queryObject, UnionFind objects, QueryType queryType, double threshold) {
        // Queries through the union-find's stored distances, like the helper in the list-based
        // version.
        return super.getSuitableObjects(queryObject, objects.getPrecomputedDistances(), queryType, threshold);
    }

}
