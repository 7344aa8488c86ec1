/*
 * Stand-in for the outside messif framework, which cannot be had here: a named timer.
 */
package messif.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A global, named timer summing the time between its starts and stops.
 */
public class StatisticTimer {
    private static final Map<String, StatisticTimer> ALL = new ConcurrentHashMap<>();

    private long started = -1;
    private long total;

    /**
     * @param name the name of the timer
     * @return the timer of that name, the same instance for the same name
     */
    public static StatisticTimer getStatistics(String name) {
        return ALL.computeIfAbsent(name, n -> new StatisticTimer());
    }

    /**
     * Starts measuring.
     */
    public synchronized void start() {
        started = System.currentTimeMillis();
    }

    /**
     * Stops measuring and adds the time since the start.
     */
    public synchronized void stop() {
        if (started >= 0) total += System.currentTimeMillis() - started;
        started = -1;
    }
}
