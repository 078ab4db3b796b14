/*
 * Checks closing of ExampleContext. close() marks the context closed and closes its connection,
 * and close(false) closes a context that shares another's connection. Profiles are one per key per
 * context and lose their connection on close, and savepoints are kept by name. Each test opens its
 * contexts over fresh in-memory H2 connections through open().
 */
package sqlj.runtime.ref;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import example.ExampleContext;
import sqlj.runtime.profile.ConnectedProfile;

class CloseContextTest {

    private static ExampleContext open() throws SQLException {
	// An unnamed H2 memory URL gives each call its own private database.
	return new ExampleContext(DriverManager.getConnection("jdbc:h2:mem:"));
    }

    @Test
    void closeClosesConnection() throws SQLException {
	ExampleContext ctx = open();
	ctx.close();
	assertTrue(ctx.isClosed());
	assertTrue(ctx.getConnection().isClosed());
    }

    @Test
    void closeAfterConnectionClosedByHand() throws SQLException {
	ExampleContext releasing = open();
	// keeping is built from releasing, so both contexts share one connection.
	ExampleContext keeping = new ExampleContext(releasing);
	releasing.getConnection().close();
	try {
	    // The shared connection was closed by hand, so a releasing close() is expected to fail
	    // with SQLException.
	    releasing.close();
	    fail();
	}
	catch (SQLException e) {
	}
	// close(false) does not touch the connection, so this context still closes although its
	// connection is already closed.
	keeping.close(false);
	assertTrue(keeping.isClosed());
    }

    @Test
    void profilesPerKeyAndContext() throws SQLException {
	ExampleContext ctx = open();
	ConnectedProfile a = ctx.getConnectedProfile("a");
	ConnectedProfile b = ctx.getConnectedProfile("b");
	// The same key returns the same profile, while another context gets its own profile for key
	// "a" over its own connection.
	assertSame(a, ctx.getConnectedProfile("a"));
	assertNotSame(a, b);
	assertSame(ctx.getConnection(), a.getConnection());
	assertSame(ctx.getConnection(), b.getConnection());
	ExampleContext other = open();
	ConnectedProfile otherA = other.getConnectedProfile("a");
	assertNotSame(a, otherA);
	assertSame(other.getConnection(), otherA.getConnection());
	ctx.close();
	// Closing the context clears the connection of each profile it handed out, as
	// ConnectedProfile.close does.
	assertNull(a.getConnection());
	assertNull(b.getConnection());
    }

    @Test
    void savepoints() throws SQLException {
	ExampleContext ctx = open();
	ctx.setSavepoint("one", "first");
	ctx.setSavepoint("two", "second");
	assertEquals("first", ctx.getSavepoint("one"));
	// releaseSavepoint returns the stored value and removes that name only, so "two" stays.
	assertEquals("first", ctx.releaseSavepoint("one"));
	assertNull(ctx.getSavepoint("one"));
	assertEquals("second", ctx.getSavepoint("two"));
    }
}
