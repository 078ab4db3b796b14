/*
 * Stand-in for the vendor JDBC driver's connection interface, with only
 * the statement cache members that the runtime calls. The real driver
 * supplies it in use; this file is left out of the jar.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {

    int getStatementCacheSize() throws SQLException;

    void setStatementCacheSize(int size) throws SQLException;

    boolean getExplicitCachingEnabled() throws SQLException;

    void setExplicitCachingEnabled(boolean enabled) throws SQLException;

    int getStmtCacheSize();

    void setStmtCacheSize(int size) throws SQLException;
}
