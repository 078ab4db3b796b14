/*
 * Stand-in for the vendor JDBC driver and its database: it takes
 * jdbc:oracle: URLs and opens the rest of the URL on H2
 * (jdbc:oracle:mem:demo opens jdbc:h2:mem:demo). Its connections keep the
 * statement cache settings but cache nothing. Left out of the jar.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.dbcp2.DelegatingConnection;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:";

    static {
	try {
	    DriverManager.registerDriver(new OracleDriver());
	}
	catch (SQLException e) {
	    throw new ExceptionInInitializerError(e);
	}
    }

    public Connection connect(String url, Properties info) throws SQLException {
	if (!acceptsURL(url))
	    return null;
	String h2url = "jdbc:h2:" + url.substring(PREFIX.length());
	return new CachingConnection(new org.h2.Driver().connect(h2url, info));
    }

    public boolean acceptsURL(String url) {
	return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
	return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
	return 1;
    }

    public int getMinorVersion() {
	return 0;
    }

    public boolean jdbcCompliant() {
	return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
	throw new SQLFeatureNotSupportedException();
    }

    /**
     * An H2 connection that keeps whether explicit caching is on and the
     * cache size, and refuses those calls once closed.
     */
    static class CachingConnection extends DelegatingConnection
	implements OracleConnection {

	private boolean m_explicit = false;
	private int m_size = 0;

	CachingConnection(Connection conn) {
	    super(conn);
	}

	private void checkNotClosed() throws SQLException {
	    if (isClosed())
		throw new SQLException("connection is closed");
	}

	public int getStatementCacheSize() throws SQLException {
	    checkNotClosed();
	    return m_size;
	}

	public void setStatementCacheSize(int size) throws SQLException {
	    checkNotClosed();
	    m_size = size;
	}

	public boolean getExplicitCachingEnabled() throws SQLException {
	    checkNotClosed();
	    return m_explicit;
	}

	public void setExplicitCachingEnabled(boolean enabled)
	    throws SQLException {
	    checkNotClosed();
	    m_explicit = enabled;
	}

	public int getStmtCacheSize() {
	    return m_size;
	}

	public void setStmtCacheSize(int size) throws SQLException {
	    setStatementCacheSize(size);
	}
    }
}
