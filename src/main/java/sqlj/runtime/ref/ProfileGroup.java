package sqlj.runtime.ref;

import java.util.Enumeration;
import java.util.Hashtable;

import sqlj.runtime.ConnectionContext;
import sqlj.runtime.profile.ConnectedProfile;

/**
 * The profiles of one connection context class. A generated context
 * class keeps one group and passes it to its constructors.
 */
public class ProfileGroup {

    /**
     * Creates an empty profile group.
     */
    public ProfileGroup() {
    }

    /**
     * @return the profiles of this group connected to the given context.
     */
    public ConnectedGroup addConnection(ConnectionContext ctx) {
	return new ConnectedGroup(ctx);
    }

    /**
     * The profiles of a group connected to one context.
     */
    public static class ConnectedGroup {

	private ConnectionContext m_ctx;
	private Hashtable m_profiles = new Hashtable();

	ConnectedGroup(ConnectionContext ctx) {
	    m_ctx = ctx;
	}

	/**
	 * @return the profile of the given key, made over the context's
	 *         connection on first request.
	 */
	public ConnectedProfile getProfile(Object key) {
	    ConnectedProfile profile = (ConnectedProfile) m_profiles.get(key);
	    if (profile == null) {
		profile = new ConnectedProfile(m_ctx.getConnection());
		m_profiles.put(key, profile);
	    }
	    return profile;
	}

	/**
	 * Closes each profile made and forgets them.
	 */
	public void close() {
	    Enumeration e = m_profiles.elements();
	    while (e.hasMoreElements())
		((ConnectedProfile) e.nextElement()).close();
	    m_profiles.clear();
	}
    }
}
