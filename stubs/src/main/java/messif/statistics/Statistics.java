/*
 * Stand-in for the outside messif framework, which cannot be had here: the global statistics
 * switch.
 */
package messif.statistics;

/**
 * Statistics gathering, with a global switch.
 */
public class Statistics {
    private static volatile boolean enabledGlobally = true;

    /**
     * @return true when statistics are gathered
     */
    public static boolean isEnabledGlobally() {
        return enabledGlobally;
    }

    /**
     * Stops gathering statistics.
     */
    public static void disableGlobally() {
        enabledGlobally = false;
    }

    /**
     * Starts gathering statistics.
     */
    public static void enableGlobally() {
        enabledGlobally = true;
    }
}
