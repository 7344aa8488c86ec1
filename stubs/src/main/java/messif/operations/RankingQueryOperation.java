/*
 * Stand-in for the outside messif framework, which cannot be had here: a query with a ranked
 * answer.
 */
package messif.operations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import messif.objects.LocalAbstractObject;
import messif.objects.util.RankedAbstractObject;

/**
 * A query whose answer is objects ranked by distance, at most a given count of them.
 */
public abstract class RankingQueryOperation extends AbstractOperation {
    private static final long serialVersionUID = 1L;

    private final int maxAnswerSize;
    private final List<RankedAbstractObject> answer = new ArrayList<>();

    /**
     * @param maxAnswerSize the maximal number of answer objects
     */
    protected RankingQueryOperation(int maxAnswerSize) {
        this.maxAnswerSize = maxAnswerSize;
    }

    /**
     * Adds the object when it is among the best so far.
     * @param object the object
     * @param distance its distance
     * @return whether it was added
     */
    public synchronized boolean addToAnswer(LocalAbstractObject object, float distance) {
        if (answer.size() >= maxAnswerSize && distance >= getAnswerThreshold()) return false;
        RankedAbstractObject ranked = new RankedAbstractObject(object, distance);
        int pos = Collections.binarySearch(answer, ranked);
        answer.add(pos < 0 ? -pos - 1 : pos + 1, ranked);
        if (answer.size() > maxAnswerSize) answer.remove(answer.size() - 1);
        return true;
    }

    /**
     * @return the distance of the last answer object when the answer is full, else infinity
     */
    public synchronized float getAnswerThreshold() {
        return answer.size() < maxAnswerSize ? Float.POSITIVE_INFINITY : answer.get(answer.size() - 1).getDistance();
    }

    /**
     * @return the number of answer objects
     */
    public synchronized int getAnswerCount() {
        return answer.size();
    }

    /**
     * @return the answer objects by growing distance
     */
    public synchronized Iterator<RankedAbstractObject> getAnswer() {
        return new ArrayList<>(answer).iterator();
    }
}
