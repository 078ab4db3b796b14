package sqlj.runtime.error;

import java.sql.SQLException;

/**
 * Raises the errors of the reference runtime. Each method throws.
 */
public class RuntimeRefErrors {

    /**
     * @exception SQLException always: the connection is null.
     */
    public static void raise_NULL_CONNECTION() throws SQLException {
	throw new SQLException("null connection");
    }

    /**
     * @exception SQLException always: the connection is already closed.
     */
    public static void raise_CLOSED_CONNECTION() throws SQLException {
	throw new SQLException("connection already closed");
    }

    /**
     * @exception SQLException always: no connection could be had from the
     *            DataSource named dsName.
     */
    public static void raise_NULL_DATASOURCE(String dsName, String reason)
	throws SQLException {
	throw new SQLException("no connection from DataSource " + dsName
			       + ": " + reason);
    }

    /**
     * @exception SQLException always: the type map is missing.
     */
    public static void raise_INVALID_TYPEMAP(String name)
	throws SQLException {
	throw new SQLException("invalid type map " + name);
    }

    /**
     * @exception SQLException always: the type map is invalid.
     */
    public static void raise_INVALID_TYPEMAP(String name, String reason)
	throws SQLException {
	throw new SQLException("invalid type map " + name + ": " + reason);
    }
}
