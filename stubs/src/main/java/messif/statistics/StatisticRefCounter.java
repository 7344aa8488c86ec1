/*
 * Stand-in for the outside messif framework, which cannot be had here: a named set of counters.
 */
package messif.statistics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A global, named set of counters, each kept under a key.
 */
public class StatisticRefCounter {
    private static final Map<String, StatisticRefCounter> ALL = new ConcurrentHashMap<>();

    private final String name;
    private Map<Object, Long> values = new TreeMap<>();

    private StatisticRefCounter(String name) {
        this.name = name;
    }

    /**
     * @param name the name of the statistic
     * @return the statistic of that name, the same instance for the same name
     */
    public static StatisticRefCounter getStatistics(String name) {
        return ALL.computeIfAbsent(name, StatisticRefCounter::new);
    }

    /**
     * Removes all counters.
     */
    public synchronized void clear() {
        values.clear();
    }

    /**
     * Keeps the counters in the order they were first added to.
     */
    public synchronized void turnToInsertOrdered() {
        values = new LinkedHashMap<>(values);
    }

    /**
     * @param key the key of the counter
     * @param value the value to add to it
     */
    public synchronized void add(Object key, long value) {
        values.merge(key, value, Long::sum);
    }

    /**
     * @param key the key of the counter
     * @return its value, 0 when never added to
     */
    public synchronized long get(Object key) {
        return values.getOrDefault(key, 0L);
    }

    @Override
    public synchronized String toString() {
        return name + ": " + values;
    }
}
