/*
 * Groups objects transitively. Every object is queried and united with each object in its result,
 * so groups are the connected components of the "appears in a query result" relation. For example,
 * with a near b and b near c, a, b and c share one group even when a and c are far apart.
 */
package cz.muni.fi.disa.similarityoperators.groupBy;

import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation;
import cz.muni.fi.disa.similarityoperators.utils.QueryType;
import cz.muni.fi.disa.similarityoperators.utils.UnionFind;

import java.util.List;

import messif.objects.LocalAbstractObject;

public class SGBAny extends SGBQuery{

    /**
     * The result does not depend on visiting order, since union-find merges are order-free. The
     * lists come from getFinalGroups.
     */
    public List<List<LocalAbstractObject>> executeQuery(AbstractRepresentation.PrecomputedDistances objects, QueryType queryType, double threshold) {
        UnionFind objectsUnionFind = new UnionFind(objects);

        for (LocalAbstractObject queryObject : objects.getObjects()) {
            List<LocalAbstractObject> result = getSuitableObjects(queryObject, objectsUnionFind, queryType, threshold);

            for (LocalAbstractObject object : result) {
                objectsUnionFind.union(queryObject, object);
            }
        }

        return objectsUnionFind.getFinalGroups();
    }

    private List<LocalAbstractObject> getSuitableObjects(LocalAbstractObject queryObject, UnionFind objects, QueryType queryType, double threshold) {
        // Runs the base query on the distances held by the union-find, which were built from the
        // given objects.
        return super.getSuitableObjects(queryObject, objects.getPrecomputedDistances(), queryType, threshold);
    }

}
