package sqlj.runtime.profile;

import java.sql.Connection;

/**
 * A profile bound to the connection of one connection context.
 */
public class ConnectedProfile {

    private Connection m_conn;

    /**
     * @param conn The connection the profile is bound to.
     */
    public ConnectedProfile(Connection conn) {
	m_conn = conn;
    }

    /**
     * @return the connection of this profile, or null once it is closed.
     */
    public Connection getConnection() {
	return m_conn;
    }

    /**
     * Releases the connection; the connection itself stays open.
     */
    public void close() {
	m_conn = null;
    }
}
