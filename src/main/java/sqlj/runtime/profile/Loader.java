package sqlj.runtime.profile;

import java.io.InputStream;

/**
 * Loads classes and resources through one class loader.
 */
public class Loader {

    private ClassLoader m_loader;

    /**
     * @param loader The class loader to load through.
     */
    public Loader(ClassLoader loader) {
	m_loader = loader;
    }

    /**
     * @return the class of the given name.
     *
     * @exception ClassNotFoundException if the class cannot be found.
     */
    public Class loadClass(String className) throws ClassNotFoundException {
	return m_loader.loadClass(className);
    }

    /**
     * @return the resource of the given name, or null if there is none.
     */
    public InputStream getResourceAsStream(String name) {
	return m_loader.getResourceAsStream(name);
    }
}
