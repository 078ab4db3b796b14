/*
 * Stand-in for the application server's pooled-connection wrapper: it
 * wraps another connection and closes it when closed. Left out of the jar.
 */
package com.ibm.ws.rsadapter.jdbc;

import java.sql.Connection;

import org.apache.commons.dbcp2.DelegatingConnection;

public class WSJdbcConnection extends DelegatingConnection {

    public WSJdbcConnection(Connection conn) {
	super(conn);
    }
}
