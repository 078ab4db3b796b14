package sqlj.runtime;

import sqlj.runtime.profile.Loader;

/**
 * The runtime in which contexts load their classes and resources.
 */
public class RuntimeContext {

    private static RuntimeContext m_runtime = new RuntimeContext();

    /**
     * @return the one runtime.
     */
    public static RuntimeContext getRuntime() {
	return m_runtime;
    }

    /**
     * @param cl The class whose class loader is used.
     *
     * @return a loader over the class loader of cl, or over the system
     *         class loader where cl has none.
     */
    public Loader getLoaderForClass(Class cl) {
	ClassLoader loader = cl.getClassLoader();
	if (loader == null)
	    loader = ClassLoader.getSystemClassLoader();
	return new Loader(loader);
    }
}
