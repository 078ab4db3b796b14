package sqlj.runtime.ref;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import oracle.jdbc.OracleConnection;
import oracle.sqlj.runtime.sqlmonitor.SQLMonitor;

import sqlj.runtime.ConnectionContext;
import sqlj.runtime.ExecutionContext;
import sqlj.runtime.RuntimeContext;
import sqlj.runtime.error.RuntimeRefErrors;
import sqlj.runtime.profile.ConnectedProfile;
import sqlj.runtime.profile.Loader;

/**
 * This class implements the sqlj.runtime.ConnectionContext interface.
 * It receives a JDBC connection and holds profiles for this connection.
 */
public abstract class ConnectionContextImpl implements ConnectionContext {

    private ExecutionContext m_execCtx;
    private Hashtable m_savepoints;
    
    // True if JDBC driver implements explicit statement cache
    private static boolean m_hasStatementCache=false;

    // Reference to OracleConnection, if available
    private OracleConnection m_oconn;
    // Statement cache size if explicit statement cache available:
    // -1 if cache not enabled, -9 if exception
    public static int STMT_CACHE_NOT_ENABLED=-1;
    public static int STMT_CACHE_EXCEPTION=-9;
    private SQLException m_stmtCacheException;
    
    // Default statement cache size:
    private static int m_default_stmt_cache_size = 5;

    static 
    {
      // Detect if the JDBC driver offers explicit statement caching
      try
      {
        // If there is an explicit statement cache, the JDBC driver
        // implements the getStatementCacheSize method, and thus 
        // getMethod returns a non-null value.
        Method getStmtCacheMethod = 
         OracleConnection.class.getMethod("getStatementCacheSize");
        // getMethod throws instead of returning null, so the flag is set only when the method
        // exists.
        if (getStmtCacheMethod != null)
          m_hasStatementCache=true;
      }
      catch (Exception e) // Ignore if any error
      {
      }
    }
    
    /**
     * Shared by all contexts. It goes up once per constructed context and down at its first close
     * call, and SQLMonitor.dump runs each time it falls to zero.
     */
    private static int m_noOpenedContexts = 0;
    
    private boolean m_isClosed = false;
    private Connection m_conn;
    private Connection m_wrappedconn;
    private ProfileGroup.ConnectedGroup m_connProfiles;
    private ProfileGroup m_profileGroup;

    /**
     * Creates a connection context, bound to the data source.
     *
     * @param profileGroup The profile group active in the context.
     *
     * @param dsName The name of the DataSource object.
     *
     * @exception SQLException Any SQL exception.
     */
    protected ConnectionContextImpl(ProfileGroup profileGroup, String dsName)
        throws SQLException
    {
	Connection conn = getDataSourceConnection(dsName, null, null);
	initConnectionContext(profileGroup, conn, false);
    }

    /**
     * Creates a connection context, bound to the data source.
     *
     * @param profileGroup The profile group active in the context.
     *
     * @param dsName The name of the DataSource object.
     *
     * @param user The user parameter.
     *
     * @param password The password parameter.
     *
     * @exception SQLException Any SQL exception.
     */
    protected ConnectionContextImpl(ProfileGroup profileGroup, String dsName,
				    String user, String password)
        throws SQLException
    {
	Connection conn = getDataSourceConnection(dsName, user, password);
	initConnectionContext(profileGroup, conn, false);
    }

    /**
     * Creates a connection context, bound to the connection.
     *
     * @param profileGroup The profile group active in the context.
     *
     * @param url The URL parameter used to obtain a connection.
     *
     * @param user The user parameter used to obtain a connection.
     *
     * @param password The password parameter used to obtain a connection.
     *
     * @param setAutoCommitUnspecified The auto-commit mode to set on
     *                                 the connection.
     *
     * @exception SQLException Any SQL exception.
     */
    protected ConnectionContextImpl(ProfileGroup profileGroup, 
				    String url, String user, String password, 
                                    boolean setAutoCommitUnspecified)
        throws SQLException
    {
	Connection conn = DriverManager.getConnection(url, user, password);
	// Only connections opened here pass true, which allows the default statement cache size to be
	// applied.
	conn = initAutoCommit(conn, setAutoCommitUnspecified);
	initConnectionContext(profileGroup, conn, true);
    }

    /**
     * Creates a connection context, bound to the connection.
     *
     * @param profileGroup The profile group active in the context.
     *
     * @param url The URL parameter used to obtain a connection.
     *
     * @param properties The properties parameter used to obtain a connection.
     *
     * @param setAutoCommitUnspecified The auto-commit mode to set on
     *                                 the connection.
     *
     * @exception SQLException Any SQL exception.
     */
    protected ConnectionContextImpl(ProfileGroup profileGroup, 
				    String url, Properties properties, 
                                    boolean setAutoCommitUnspecified)
        throws SQLException
    {
	Connection conn = DriverManager.getConnection(url, properties);
	conn = initAutoCommit(conn, setAutoCommitUnspecified);
	initConnectionContext(profileGroup, conn, true);
    }

    /**
     * Creates a connection context, bound to the connection.
     *
     * @param profileGroup The profile group active in the context.
     *
     * @param url The URL parameter used to obtain a connection.
     *
     * @param setAutoCommitUnspecified The auto-commit mode to set on
     *                                 the connection.
     *
     * @exception SQLException Any SQL exception.
     */
    protected ConnectionContextImpl(ProfileGroup profileGroup, 
				    String url, boolean setAutoCommitUnspecified)
        throws SQLException
    {
	Connection conn = DriverManager.getConnection(url);
	conn = initAutoCommit(conn, setAutoCommitUnspecified);
	initConnectionContext(profileGroup, conn, true);
    }

    /**
     * Creates a connection context, bound to the connection.
     *
     * @param profileGroup The profile group active in the context.
     *
     * @param connection The connection to bind this context to.
     *
     * @exception SQLException Any SQL exception.
     */
    protected ConnectionContextImpl(ProfileGroup profileGroup, 
				    Connection connection)
        throws SQLException
    {
	initConnectionContext(profileGroup, connection, false);
    }

    private ConnectionContextImpl(ProfileGroup profileGroup,
				  Connection c, boolean setAutoCommitUnspecified)
	throws SQLException
    {
	// The returned connection is the same object, so ignoring it is harmless.
	initAutoCommit(c, setAutoCommitUnspecified);
	initConnectionContext(profileGroup, c, false);
    }

    /**
     * Creates a connection context, bound to the connection of the given
     * connection context.
     *
     * @param profileGroup The profile group active in the context.
     *
     * @param connctxt The connection context whose connection is used.
     *
     * @exception SQLException Any SQL exception.
     */
    protected ConnectionContextImpl(ProfileGroup profileGroup, 
				    ConnectionContext connctxt)
        throws SQLException
    {
	// A null context gives a null connection, which initConnectionContext rejects.
	Connection c = connctxt == null ? null : connctxt.getConnection();
	initConnectionContext(profileGroup, c, false);
    }

    public void close() throws SQLException {
	close(true);
    }

    /**
     * With releaseResources false the JDBC connection stays open, for example when it is shared
     * with another context.
     */
    public void close(boolean releaseResources)
        throws SQLException
    {
	// A context already closed is not counted down again.
	boolean wasClosed = m_isClosed;
	m_isClosed = true;
	// With no live connection, only the profiles and execution context are closed. The count
	// is updated before the raise call.
	if (m_conn == null || m_conn.isClosed()) {
	    if (m_connProfiles != null) {
		m_connProfiles.close();
            }
	    if (m_execCtx != null) {
		m_execCtx.close();
            }
	    if (!wasClosed && --m_noOpenedContexts == 0) {
		SQLMonitor.dump();
            }
	    if (releaseResources && m_conn != null) {
		RuntimeRefErrors.raise_CLOSED_CONNECTION();
            }
	}
	else {
            try {
		if (m_connProfiles != null) {
		    m_connProfiles.close();
                }
		if (m_execCtx != null) {
		    m_execCtx.close();
                }
            } finally {
		// In a finally block, so the connection is closed even if closing the profiles or
		// execution context throws. When a wrapper was unwrapped, the wrapper passed in is closed,
		// not the native connection.
		if (releaseResources && m_conn != null) {
                    if(m_wrappedconn != null) {
		        m_wrappedconn.close();
                    }
                    else {
		        m_conn.close();
                    }
                }
            }
            // Skipped if the close above throws.
            if (!wasClosed && --m_noOpenedContexts == 0) {
                SQLMonitor.dump();
            }
        }
    }

    public ConnectedProfile getConnectedProfile(Object key)
    throws SQLException {
	if (m_connProfiles == null) {
	    // The group is bound on first use and then dropped, so later calls use only
	    // m_connProfiles.
	    m_connProfiles = m_profileGroup.addConnection(this);
	    m_profileGroup = null;
	}
	return m_connProfiles.getProfile(key);
    }

    public Connection getConnection() {
	return m_conn;
    }

    /**
     * Uses reflection so that javax.naming and javax.sql are needed only at run time. Any failure,
     * including lookup or getConnection, is reported through raise_NULL_DATASOURCE naming dsName.
     * A null user selects the no-argument getConnection, and pwd is then unused.
     */
    private static Connection getDataSourceConnection(String dsName, 
						      String user, String pwd)
	throws SQLException
    {
	try {
	    Class ctxClass = Class.forName("javax.naming.Context");
	    Class dsClass = Class.forName("javax.sql.DataSource");
	    Class initialCtxClass = Class.forName("javax.naming.InitialContext");
	    Object ctx = initialCtxClass.newInstance();
	    Method lookupMethod = ctxClass.getMethod("lookup",
		      new Class[] {String.class});
	    Object o = lookupMethod.invoke(ctx, new Object[] {dsName});
	    Method getConnMethod =
		user == null ? dsClass.getMethod("getConnection", new Class[0])
		: dsClass.getMethod("getConnection",
		      new Class[] {String.class, String.class});
	    return (Connection) 
		(user == null ? getConnMethod.invoke(o, new Object[0])
		 : getConnMethod.invoke(o, new Object[] {user, pwd}));
	}
	catch (Exception e) {
	    RuntimeRefErrors.raise_NULL_DATASOURCE(dsName, e.toString());
	    return null;
        }
    }

    public static int getDefaultStmtCacheSize() {
        return m_default_stmt_cache_size;
    }

    public ExecutionContext getExecutionContext() {
	return m_execCtx;
    }

    public OracleConnection getOracleConnection() {
        if (m_oconn == null) {
            throw new IllegalArgumentException("SQLJ programs translated with the option -codegen=oracle must be run under Oracle JDBC 9.0.0 or higher.  If the Oracle JDBC driver is wrapped, then the wrapper must implement all of the oracle.jdbc.OracleXxxx interfaces. Alternatively, you can translate SQLJ programs either with -codegen=iso.");
        }
        return m_oconn;
    }

    public Object getSavepoint(String savepointName) {
	return m_savepoints.get(savepointName);
    }

    public SQLException getStmtCacheException() {
        return m_stmtCacheException;    
    }
    
    /**
     * The stored exception is reset on every call, so getStmtCacheException reflects only the
     * latest call. Returns -1 when explicit caching is off and -9 after a SQLException. Drivers
     * without the explicit cache fall back to the implicit cache size.
     */
    public int getStmtCacheSize() {
        m_stmtCacheException=null;
        // If JDBC driver implements explicit statement cache use it!
        if (m_hasStatementCache)
        {            
            try
            {
                if (m_oconn.getExplicitCachingEnabled())
                    return m_oconn.getStatementCacheSize();
                else 
                    return STMT_CACHE_NOT_ENABLED;
            }
            catch (SQLException e)
            {
                m_stmtCacheException=e;
                return STMT_CACHE_EXCEPTION;
            }
        }
        // If not, use implicit caching
        else 
            return m_oconn.getStmtCacheSize();
    }

    public abstract Map getTypeMap()
	throws SQLException;

    static boolean hasStatementCache()    {
        return m_hasStatementCache;
    }
    
    /**
     * On failure the connection is closed and the original SQLException is rethrown, with any
     * close failure chained through setNextException. Otherwise the same connection is returned.
     */
    private static Connection initAutoCommit(Connection conn, 
                                             boolean unspecified)
        throws SQLException {
	try {
            conn.setAutoCommit(unspecified);
	}
	catch (SQLException e) {
	    // Close the connection on failure; the original exception is rethrown
	    try {
		try { 
		    if (!conn.isClosed()) {
			conn.close();
                    }
                }
		catch (SQLException closeEx) { e.setNextException(closeEx); }
	    }
	    catch (Throwable t) {
	    }
	    throw e;
	}
	return conn;
    }

    // Called in constructors:
    private void initConnectionContext(ProfileGroup pg, Connection conn, boolean setDefaultCache)
	throws SQLException
    {
	if (conn == null)
	    RuntimeRefErrors.raise_NULL_CONNECTION();
	// defaults
	m_execCtx = new ExecutionContext();
	m_savepoints = new Hashtable();
        try {
            Class oracleConnection = Class.forName("oracle.jdbc.OracleConnection");
            
            // m_conn holds an Oracle connection where possible, and m_wrappedconn keeps the
            // wrapper that close must close.
            if (oracleConnection.isInstance(conn)) {
                m_conn = conn;
            }
            else {
                // WebSphere: unwrap to the native connection if it is an Oracle connection
                String connClassname = conn.getClass().getName();
                
                if (connClassname.startsWith("com.ibm")) {
                    try {
                        Class wbsphelper = Class.forName("com.ibm.ws.rsadapter.jdbc.WSJdbcUtil");
                        Class[] params = new Class[1];
                        params[0] = conn.getClass();
                        Method m = wbsphelper.getMethod("getNativeConnection", params);
                        Object[] args = new Object[1];
                        args[0] = conn;
                        Connection nativeconn = (Connection)m.invoke(null, args);
                        if (oracleConnection.isInstance(nativeconn)) {
                            m_conn = nativeconn;
                            m_wrappedconn = conn;
                        }
                        else {
                            m_conn = conn;
                        }
                    }
                    catch(Exception e1) {
                        // Not unwrapped: the connection is used as it is.
                        m_conn = conn;
                    }
                }
                else {
                    m_conn = conn;
                }
            }
        }
        catch(Exception ex) {
        }
	m_connProfiles = null;
	m_profileGroup = pg;
        // m_oconn stays null for non-Oracle connections, so getOracleConnection throws for them.
        if (m_conn instanceof OracleConnection) {
            m_oconn = (OracleConnection) m_conn;
            int stmtCacheSize = getStmtCacheSize();
                
        // A failure while reading the cache size aborts construction, and closes a connection this
        // context opened itself; a failure while setting it below is ignored.
        if (stmtCacheSize == STMT_CACHE_EXCEPTION) {
            if (setDefaultCache) {
                try { conn.close(); }
                catch (SQLException closeEx) { getStmtCacheException().setNextException(closeEx); }
            }
            throw getStmtCacheException();
        }
        
            // Braces are missing, so the inner if is the body of this one. The cache is raised to
            // the default only for connections this context opened itself, and only when caching
            // is off or smaller than the default. With a default of 5, a size of 3 becomes 5,
            // while a size of 10 is left alone.
            if (stmtCacheSize == STMT_CACHE_NOT_ENABLED || 
                stmtCacheSize < m_default_stmt_cache_size)
            if (setDefaultCache) {
                try {
                    setStmtCacheSize(m_default_stmt_cache_size);
                    }
                catch (SQLException e) {
                    // Ignore JDBC Exceptions when calling setStmtCacheSize
                    }
                }                
            }    
        // Incremented only after every step above succeeds, so a constructor that throws earlier
        // leaves the count unchanged.
        m_noOpenedContexts++;
    }

    public boolean isClosed() {
	return m_isClosed;
    }

    /**
     * A leading "/" makes the name relative to the loader root. Otherwise it is relative to the
     * package of codeClass, after stripping array types. For class a.b.C and name "m.properties"
     * the resource is "a/b/m.properties". Returns null for a null name, a missing resource or a
     * read error.
     */
    public static Properties loadProps(Class codeClass, String name) {
	if (name == null)
            return null;
	Loader loader =
	    RuntimeContext.getRuntime().getLoaderForClass(codeClass);
	if (name.startsWith("/"))
	    name = name.substring(1);
	else {
	    Class cl = codeClass;
	    while (cl.isArray())
		cl = cl.getComponentType();
	    String className = cl.getName();
	    int lastDot = className.lastIndexOf('.');
	    if (lastDot != -1) {
		String packageName = className.substring(0, lastDot + 1);
		name = packageName.replace('.', '/') + name;
	    }
	}
	InputStream in = loader.getResourceAsStream(name);
	if (in == null)
            return null;
	Properties props = new Properties();
	try {
	    props.load(in);
	    in.close();
	}
	catch (IOException e) {
	    try { in.close(); } catch (IOException closeEx) { }
            return null;
        }
	return props;
    }

    /**
     * typeMapName is a whitespace-separated list. Each entry is tried first as a ResourceBundle
     * and then as a properties file through loadProps, and later entries overwrite equal keys from
     * earlier ones.
     */
    public static Hashtable loadTypeMap(Class codeClass, String typeMapName) {
        Hashtable m = new Hashtable ();
        Loader loader =
            RuntimeContext.getRuntime().getLoaderForClass(codeClass);
        StringTokenizer tokens = new StringTokenizer(typeMapName);
	while (tokens.hasMoreElements()) {
	    String tmName = tokens.nextToken().trim();
	    ResourceBundle propResBundle = null;
	    Properties propResProperties = null;
	    try {
		propResBundle = ResourceBundle.getBundle(tmName);
	    }
	    catch (MissingResourceException e) {
		propResProperties = loadProps (codeClass, tmName);
		if (propResProperties == null) {
		    // Raised errors are rethrown wrapped in ExceptionInInitializerError
		    try {
			RuntimeRefErrors.raise_INVALID_TYPEMAP(tmName);
			return null;
		    }
		    catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		    }
		}
	    }
	    Enumeration keysEnum;
	    if (propResBundle == null)
		keysEnum = propResProperties.propertyNames();
	    else
		keysEnum = propResBundle.getKeys();

            while (keysEnum.hasMoreElements()) {
                String key = (String) keysEnum.nextElement();
		String val;
		if (propResBundle == null)
		    val = propResProperties.getProperty(key);
		else {
		    try {
			val = (String) propResBundle.getObject(key);
		    }
		    catch (Exception e) {
			try {
			    RuntimeRefErrors.raise_INVALID_TYPEMAP(tmName,
								   e.toString());
			    return null;
			}
			catch (Throwable t) {
			    throw new ExceptionInInitializerError(t);
			}
		    }
		}
		// "class.<java class>" keys map the SQL name in the value to the loaded class. A value
		// "STRUCT S.T" stores "S.T". The offsets 6, 8 and 11 are the lengths of the keywords,
		// which must begin the value. An empty value makes nextToken throw NoSuchElementException.
		if (key.startsWith("class.")) {
		    String className = key.substring(6);
		    Class cl;
		    try {
			cl = loader.loadClass(className);
		    }
		    catch (Exception e) {
			try {
			    RuntimeRefErrors.raise_INVALID_TYPEMAP(tmName,
								   e.toString());
			    return null;
			}
			catch (Throwable t) {
			    throw new ExceptionInInitializerError(t);
			}
		    }
		    StringTokenizer st = new StringTokenizer(val);
		    String typeKind = st.nextToken();
		    // Strip a leading type kind keyword from the SQL name
		    if (typeKind.equalsIgnoreCase("STRUCT"))
			val = val.substring(6).trim();
		    else if (typeKind.equalsIgnoreCase("DISTINCT"))
			val = val.substring(8).trim();
		    else if (typeKind.equalsIgnoreCase("JAVA_OBJECT"))
			val = val.substring(11).trim();
		    m.put(val, cl);
		}
		else {
		    // Other keys are "<sql type>.<attr>" and are grouped into one Hashtable per SQL type
		    // in the same map as the class entries. A key without a dot makes substring throw.
		    int dotPos = key.indexOf(".");
		    String sqlTypeName = key.substring(0, dotPos);
		    String attr = key.substring(dotPos + 1);
		    Hashtable sqlTypeMap =
			(Hashtable) m.get(sqlTypeName);
		    if (sqlTypeMap == null) {
			sqlTypeMap = new Hashtable();
			m.put(sqlTypeName, sqlTypeMap);
		    }
		    sqlTypeMap.put(attr, val);
		}
            }
        }
        return m;
    }

    public Object releaseSavepoint(String savepointName) {
	return m_savepoints.remove(savepointName);
    }

    /**
     * Affects only contexts constructed afterwards, where it is both the value applied and the
     * threshold compared against.
     */
    public static void setDefaultStmtCacheSize(int size) {
        m_default_stmt_cache_size = size;
    }

    /**
     * Hashtable rejects null keys and values, so a null name or hint throws NullPointerException.
     */
    public void setSavepoint(String savepointName, Object hint) {
	m_savepoints.put(savepointName, hint);
    }

    public void setStmtCacheSize(int size) 
    throws SQLException {
        int oldsize = getStmtCacheSize();
        
        if (oldsize == STMT_CACHE_EXCEPTION)
            throw getStmtCacheException();
        
        if (oldsize == STMT_CACHE_NOT_ENABLED)
        {
            // A size of zero or less leaves a disabled cache disabled. Explicit caching is
            // switched on before its size is set.
            if (size > 0) {    
                // If JDBC driver implements explicit statement cache use it!
                if (m_hasStatementCache)
                {
                    m_oconn.setExplicitCachingEnabled(true);
                    m_oconn.setStatementCacheSize(size);
                }
                else
                    m_oconn.setStmtCacheSize(size);
            }
        }
        else
        {
            // An equal size is not set again.
            if (oldsize != size) {    
                // If JDBC driver implements explicit statement cache use it!
                if (m_hasStatementCache)
                    m_oconn.setStatementCacheSize(size);
                else
                    m_oconn.setStmtCacheSize(size);
            }
        }
    }

}
