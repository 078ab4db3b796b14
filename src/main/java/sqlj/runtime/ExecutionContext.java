package sqlj.runtime;

/**
 * The execution context of a connection context. In this runtime it
 * holds nothing to release.
 */
public class ExecutionContext {

    /**
     * Creates an execution context.
     */
    public ExecutionContext() {
    }

    /**
     * Closes the execution context.
     */
    public void close() {
    }
}
