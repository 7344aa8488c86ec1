/*
 * Stand-in for the outside messif framework, which cannot be had here: per-thread counters.
 */
package messif.statistics;

import java.util.Map;
import java.util.TreeMap;

/**
 * Counters of the operations run by one thread.
 */
public class OperationStatistics {
    private static final ThreadLocal<OperationStatistics> LOCAL = ThreadLocal.withInitial(OperationStatistics::new);

    private final Map<String, Long> counters = new TreeMap<>();

    /**
     * @return the counters of the current thread
     */
    public static OperationStatistics getLocalThreadStatistics() {
        return LOCAL.get();
    }

    /**
     * Adds to a counter when statistics are enabled.
     * @param name the name of the counter
     * @param value the value to add
     */
    public void add(String name, long value) {
        if (Statistics.isEnabledGlobally()) counters.merge(name, value, Long::sum);
    }

    /**
     * @param name the name of the counter
     * @return its value, 0 when never added to
     */
    public long get(String name) {
        return counters.getOrDefault(name, 0L);
    }

    /**
     * @param regex the pattern of the names to print
     * @return one "name: value" line for each counter whose name matches
     */
    public String printStatistics(String regex) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> e : counters.entrySet()) {
            if (e.getKey().matches(regex)) sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        return sb.toString();
    }
}
