/*
 * Tests ConnectionContextImpl's loading of properties and type maps. A relative resource name
 * resolves beside the given class and a leading slash makes it absolute. A name with no resource
 * gives null from loadProps but ExceptionInInitializerError from loadTypeMap, as does a map naming
 * a class that cannot be loaded.
 */
package sqlj.runtime.ref;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import example.ExampleContext;

class LoadTest {

    @Test
    void loadProps() {
	assertEquals("X", ConnectionContextImpl.loadProps(ExampleContext.class,
	    "typemap.properties").getProperty("POINT.x"));
	// String.class lives in java.lang, so only the absolute name reaches
	// example/typemap.properties.
	assertEquals("X", ConnectionContextImpl.loadProps(String.class,
	    "/example/typemap.properties").getProperty("POINT.x"));
	assertNull(ConnectionContextImpl.loadProps(ExampleContext.class, "missing.properties"));
    }

    @Test
    void typeMapOfContext() throws SQLException {
	// Plain entries map SQL type names to Class objects, while POINT maps to a nested Map of
	// attribute names.
	Map m = new ExampleContext(DriverManager.getConnection("jdbc:h2:mem:")).getTypeMap();
	assertEquals(BigDecimal.class, m.get("MONEY"));
	assertEquals(StringBuffer.class, m.get("ADDRESS"));
	assertEquals(Properties.class, m.get("SETTINGS"));
	assertEquals("X", ((Map) m.get("POINT")).get("x"));
	assertEquals("Y", ((Map) m.get("POINT")).get("y"));
    }

    @Test
    void laterTypeMapOverrides() {
	// Several names are separated by a space; override.properties is read after
	// typemap.properties, so its POINT.x replaces "X" while POINT.y keeps "Y".
	Map point = (Map) ConnectionContextImpl.loadTypeMap(ExampleContext.class,
	    "typemap.properties override.properties").get("POINT");
	assertEquals("X_COORD", point.get("x"));
	assertEquals("Y", point.get("y"));
    }

    @Test
    void missingMapOrUnknownClassFails() {
	try {
	    ConnectionContextImpl.loadTypeMap(ExampleContext.class, "missing.properties");
	    fail();
	}
	catch (ExceptionInInitializerError e) {
	}
	try {
	    ConnectionContextImpl.loadTypeMap(ExampleContext.class, "badclass.properties");
	    fail();
	}
	catch (ExceptionInInitializerError e) {
	}
    }
}
