package oracle.sqlj.runtime.sqlmonitor;

/**
 * The SQL monitor. Nothing in this runtime records anything for it, so
 * it has nothing to write.
 */
public class SQLMonitor {

    /**
     * Writes what was recorded; called when the last open context closes.
     */
    public static void dump() {
    }
}
