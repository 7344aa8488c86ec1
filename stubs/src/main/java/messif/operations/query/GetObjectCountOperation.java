/*
 * Stand-in for the outside messif framework, which cannot be had here.
 */
package messif.operations.query;

import messif.operations.AbstractOperation;

/**
 * Returns the number of objects of an index.
 */
public class GetObjectCountOperation extends AbstractOperation {
    private static final long serialVersionUID = 1L;

    private int answer;

    /**
     * @param count a number of objects to add
     */
    public synchronized void addToAnswer(int count) {
        answer += count;
    }

    /**
     * @return the number of objects
     */
    public synchronized int getAnswerCount() {
        return answer;
    }
}
