/*
 * Stand-in for the outside messif framework, which cannot be had here: a k-nearest-neighbors query.
 */
package messif.operations.query;

import messif.objects.LocalAbstractObject;
import messif.operations.AnswerType;
import messif.operations.RankingQueryOperation;

/**
 * The k nearest neighbors of a query object.
 */
public class KNNQueryOperation extends RankingQueryOperation {
    private static final long serialVersionUID = 1L;

    private final LocalAbstractObject queryObject;
    private final int k;

    /**
     * @param queryObject the query object
     * @param k the number of neighbors
     * @param answerType what the answer holds
     */
    public KNNQueryOperation(LocalAbstractObject queryObject, int k, AnswerType answerType) {
        // This stub ignores answerType; MESSIF uses it to shape stored answer objects.
        super(k);
        this.queryObject = queryObject;
        this.k = k;
    }

    /**
     * @return the query object
     */
    public LocalAbstractObject getQueryObject() {
        return queryObject;
    }

    @Override
    public String toString() {
        return "kNN query [" + queryObject.getLocatorURI() + "] k=" + k + " returned " + getAnswerCount() + " objects";
    }
}
