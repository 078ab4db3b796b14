/*
 * Tests each way of opening an ExampleContext: by URL with auto-commit and the default statement
 * cache size, by DataSource name through JNDI, over a given connection or another context, and
 * over a connection wrapped by the application server. loadDriver registers the driver for
 * jdbc:oracle: URLs once before any test, which the URL tests rely on.
 */
package sqlj.runtime.ref;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.example.OtherDriverConnection;
import com.ibm.ws.rsadapter.jdbc.WSJdbcConnection;
import example.ExampleContext;
import sqlj.runtime.ConnectionContext;

class OpenContextTest {

    @BeforeAll
    static void loadDriver() throws Exception {
	// Loading the class runs OracleDriver's static initializer, which registers it with
	// DriverManager.
	Class.forName("oracle.jdbc.OracleDriver");
    }

    @Test
    void urlOpenSetsAutoCommitAndDefaultStmtCache() throws SQLException {
	ExampleContext plain = new ExampleContext("jdbc:oracle:mem:", true);
	assertTrue(plain.getConnection().getAutoCommit());
	// A connection opened from a URL gets the default cache size, 5 here; a connection handed in
	// directly reports STMT_CACHE_NOT_ENABLED instead, as StmtCacheTest shows.
	assertEquals(5, plain.getStmtCacheSize());
	Properties info = new Properties();
	info.put("user", "sa");
	ExampleContext withProps = new ExampleContext("jdbc:oracle:mem:", info, false);
	assertFalse(withProps.getConnection().getAutoCommit());
	assertEquals(5, withProps.getStmtCacheSize());
	// The default is static and shared by all contexts, so finally restores 5 whether or not the
	// assertion passes, keeping other tests unaffected.
	ConnectionContextImpl.setDefaultStmtCacheSize(8);
	try {
	    ExampleContext withUser = new ExampleContext("jdbc:oracle:mem:", "sa", "", false);
	    assertEquals(8, withUser.getStmtCacheSize());
	}
	finally {
	    ConnectionContextImpl.setDefaultStmtCacheSize(5);
	}
    }

    @Test
    void jndiOpen() throws Exception {
	JdbcDataSource ds = new JdbcDataSource();
	ds.setURL("jdbc:h2:mem:");
	ds.setUser("sa");
	// The DataSource constructors look the name up through JNDI, so exampleDS has to be bound
	// before they run.
	new InitialContext().bind("exampleDS", ds);
	assertFalse(new ExampleContext("exampleDS").getConnection().isClosed());
	assertFalse(new ExampleContext("exampleDS", "sa", "").getConnection().isClosed());
	try {
	    new ExampleContext("noSuchDS");
	    fail();
	}
	catch (SQLException e) {
	    // The SQLException message names the DataSource that gave no connection.
	    assertTrue(e.getMessage().contains("noSuchDS"));
	}
    }

    @Test
    void connectionAndSharedContextOpen() throws SQLException {
	ExampleContext first = new ExampleContext(DriverManager.getConnection("jdbc:h2:mem:"));
	ExampleContext second = new ExampleContext(first);
	assertSame(first.getConnection(), second.getConnection());
	// close(false) on the sharing context leaves the connection open for first.
	second.close(false);
	assertFalse(first.getConnection().isClosed());
	try {
	    // The casts choose the constructor; both a null connection and a null context are refused
	    // with SQLException.
	    new ExampleContext((Connection) null);
	    fail();
	}
	catch (SQLException e) {
	}
	try {
	    new ExampleContext((ConnectionContext) null);
	    fail();
	}
	catch (SQLException e) {
	}
    }

    @Test
    void wrappedOracleConnectionIsUnwrapped() throws SQLException {
	Connection nativeConn = DriverManager.getConnection("jdbc:oracle:mem:");
	WSJdbcConnection wrapper = new WSJdbcConnection(nativeConn);
	ExampleContext ctx = new ExampleContext(wrapper);
	// The context holds the connection inside the WSJdbcConnection, not the wrapper, for both
	// getConnection and getOracleConnection.
	assertSame(nativeConn, ctx.getConnection());
	assertSame(nativeConn, ctx.getOracleConnection());
	ctx.close();
	// Closing the context is expected to leave the wrapper reporting closed as well.
	assertTrue(wrapper.isClosed());
	// A com.ibm connection of another class is not unwrapped and is kept as given.
	Connection other = new OtherDriverConnection(DriverManager.getConnection("jdbc:h2:mem:"));
	assertSame(other, new ExampleContext(other).getConnection());
    }
}
