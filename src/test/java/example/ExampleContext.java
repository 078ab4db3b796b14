/*
 * Defines a connection context class in which every constructor passes the one static profile
 * group to ConnectionContextImpl, and whose type map is loaded once from typemap.properties beside
 * the class. main opens a context on the URL in args[0] with auto-commit off. It prints the
 * connection's settings, the type map, a profile and a savepoint, then closes the context and
 * prints whether it is closed.
 */
package example;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import oracle.jdbc.OracleConnection;

import sqlj.runtime.ConnectionContext;
import sqlj.runtime.profile.ConnectedProfile;
import sqlj.runtime.ref.ConnectionContextImpl;
import sqlj.runtime.ref.ProfileGroup;

/**
 * A connection context class of the kind a translator generates, and a
 * short run over it: java example.ExampleContext jdbc:oracle:mem:demo
 */
public class ExampleContext extends ConnectionContextImpl {

    /**
     * One group for the whole class, passed up by every constructor, so all ExampleContext
     * instances take their profiles from the same ProfileGroup.
     */
    private static ProfileGroup m_profiles = new ProfileGroup();
    /**
     * Runs during class initialization; LoadTest expects loadTypeMap to throw
     * ExceptionInInitializerError for an absent map or an unloadable class, so such a map stops
     * ExampleContext from initializing at all.
     */
    private static Map m_typeMap =
	loadTypeMap(ExampleContext.class, "typemap.properties");

    public ExampleContext(String url, boolean autoCommit)
	throws SQLException {
	super(m_profiles, url, autoCommit);
    }

    public ExampleContext(String url, String user, String password,
			  boolean autoCommit) throws SQLException {
	super(m_profiles, url, user, password, autoCommit);
    }

    public ExampleContext(String url, Properties info, boolean autoCommit)
	throws SQLException {
	super(m_profiles, url, info, autoCommit);
    }

    public ExampleContext(String dsName) throws SQLException {
	super(m_profiles, dsName);
    }

    public ExampleContext(String dsName, String user, String password)
	throws SQLException {
	super(m_profiles, dsName, user, password);
    }

    public ExampleContext(Connection conn) throws SQLException {
	super(m_profiles, conn);
    }

    public ExampleContext(ConnectionContext other) throws SQLException {
	super(m_profiles, other);
    }

    /**
     * Returns the class-wide map with no SQLException, narrowing the interface's throws clause;
     * every instance hands out the same Map object.
     */
    public Map getTypeMap() {
	return m_typeMap;
    }

    public static void main(String[] args) throws Exception {
	Class.forName("oracle.jdbc.OracleDriver");
	// With no program argument, args[0] throws ArrayIndexOutOfBoundsException before any
	// connection is opened.
	ExampleContext ctx = new ExampleContext(args[0], false);
	Connection conn = ctx.getConnection();
	System.out.println("auto-commit: " + conn.getAutoCommit());
	// Guarded because the statement cache size belongs to OracleConnection.
	if (conn instanceof OracleConnection)
	    System.out.println("statement cache size: " + ctx.getStmtCacheSize());
	System.out.println("type map: " + ctx.getTypeMap());
	ConnectedProfile profile = ctx.getConnectedProfile("demo");
	System.out.println("profile: " + profile + " on " + profile.getConnection());
	// The savepoint is created on the connection; the context only records the returned Savepoint
	// under the name "start" for getSavepoint to find.
	ctx.setSavepoint("start", conn.setSavepoint("start"));
	System.out.println("savepoint start: " + ctx.getSavepoint("start"));
	ctx.close();
	System.out.println("closed: " + ctx.isClosed());
    }
}
