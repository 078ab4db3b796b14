/*
 * Tests the statement cache size of a context over an OracleConnection. It is not enabled at
 * first, and a set turns caching on. Once the connection fails, the size reads as
 * STMT_CACHE_EXCEPTION and the failure is kept and rethrown. Also checks that getOracleConnection
 * refuses an H2 connection.
 */
package sqlj.runtime.ref;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import org.junit.jupiter.api.Test;

import example.ExampleContext;

class StmtCacheTest {

    @Test
    void stmtCacheOnOracleConnection() throws Exception {
	Class.forName("oracle.jdbc.OracleDriver");
	OracleConnection conn =
	    (OracleConnection) DriverManager.getConnection("jdbc:oracle:mem:");
	ExampleContext ctx = new ExampleContext(conn);
	assertEquals(ConnectionContextImpl.STMT_CACHE_NOT_ENABLED, ctx.getStmtCacheSize());
	// Setting a size also turns on explicit caching on the connection.
	ctx.setStmtCacheSize(10);
	assertTrue(conn.getExplicitCachingEnabled());
	assertEquals(10, ctx.getStmtCacheSize());
	conn.close();
	// After close the connection refuses cache calls, so the context reports STMT_CACHE_EXCEPTION
	// and keeps the SQLException.
	assertEquals(ConnectionContextImpl.STMT_CACHE_EXCEPTION, ctx.getStmtCacheSize());
	assertNotNull(ctx.getStmtCacheException());
	try {
	    ctx.setStmtCacheSize(3);
	    fail();
	}
	catch (SQLException e) {
	    // The kept exception object itself is rethrown, not a new one.
	    assertSame(ctx.getStmtCacheException(), e);
	}
	try {
	    // A closed OracleConnection cannot start a new context.
	    new ExampleContext(conn);
	    fail();
	}
	catch (SQLException e) {
	}
    }

    @Test
    void oracleConnectionRefusedForOtherDrivers() throws SQLException {
	ExampleContext ctx = new ExampleContext(DriverManager.getConnection("jdbc:h2:mem:"));
	try {
	    // A non-Oracle connection is refused with IllegalArgumentException rather than
	    // SQLException.
	    ctx.getOracleConnection();
	    fail();
	}
	catch (IllegalArgumentException e) {
	}
    }
}
