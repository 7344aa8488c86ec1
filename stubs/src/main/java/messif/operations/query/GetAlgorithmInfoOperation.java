/*
 * Stand-in for the outside messif framework, which cannot be had here.
 */
package messif.operations.query;

import messif.operations.AbstractOperation;

/**
 * Returns the description of an algorithm.
 */
public class GetAlgorithmInfoOperation extends AbstractOperation {
    private static final long serialVersionUID = 1L;

    private final StringBuilder answer = new StringBuilder();

    /**
     * @param info a description to add
     */
    public synchronized void addToAnswer(String info) {
        if (answer.length() > 0) answer.append('\n');
        answer.append(info);
    }

    /**
     * @return the description
     */
    public synchronized String getAnswer() {
        return answer.toString();
    }
}
