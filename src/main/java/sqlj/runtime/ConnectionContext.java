package sqlj.runtime;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import sqlj.runtime.profile.ConnectedProfile;

/**
 * A connection context: a JDBC connection together with the profiles,
 * execution context and type map used over it.
 */
public interface ConnectionContext {

    /**
     * Closes the context and its JDBC connection.
     *
     * @exception SQLException Any SQL exception.
     */
    public void close() throws SQLException;

    /**
     * Closes the context; the JDBC connection is closed only if
     * releaseResources is true.
     *
     * @exception SQLException Any SQL exception.
     */
    public void close(boolean releaseResources) throws SQLException;

    /**
     * @return the JDBC connection of this context.
     */
    public Connection getConnection();

    /**
     * @return the profile of the given key, connected to this context.
     *
     * @exception SQLException Any SQL exception.
     */
    public ConnectedProfile getConnectedProfile(Object key)
	throws SQLException;

    /**
     * @return the default execution context of this context.
     */
    public ExecutionContext getExecutionContext();

    /**
     * @return the type map of this context.
     *
     * @exception SQLException Any SQL exception.
     */
    public Map getTypeMap() throws SQLException;

    /**
     * @return true once the context is closed.
     */
    public boolean isClosed();
}
