package com.ibm.example;

import java.sql.Connection;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * A connection of another com.ibm driver: no application server wrapper,
 * so the server's helper cannot unwrap it.
 */
public class OtherDriverConnection extends DelegatingConnection {

    public OtherDriverConnection(Connection conn) {
	super(conn);
    }
}
