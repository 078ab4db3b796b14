/*
 * Stand-in for the application server's connection helper: it hands out
 * the connection a wrapper holds. Left out of the jar.
 */
package com.ibm.ws.rsadapter.jdbc;

import java.sql.Connection;

public class WSJdbcUtil {

    public static Connection getNativeConnection(WSJdbcConnection conn) {
	return conn.getDelegate();
    }
}
