import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoTimeoutException;
import com.mongodb.client.model.Sorts;

import de.bwaldvogel.mongo.MongoServer;

import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import je.dvs.echo.Config.MongoConfiguration;
import je.dvs.echo.registerUpdate;

import org.bson.Document;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The register's jobs, through a Spring context built as a caller builds it, against the MongoDB stand-in
 */
class RegisterUpdateTest {

    /**
     * Stored entries carry this string as a UUID under docUUID, so the assertions compare against
     * UUID.fromString(ID).
     */
    static final String ID = "123e4567-e89b-12d3-a456-426614174000";

    static MongoServer server;
    static AnnotationConfigApplicationContext context;
    static registerUpdate register;

    @BeforeAll
    static void connect() throws Exception {
        server = new MongoServer(new MongoStandIn("registrar", "secret"));
        int port = server.bind().getPort();
        context = new AnnotationConfigApplicationContext("je.dvs.echo");
        register = context.getBean(registerUpdate.class);
        register.environment("register", "registrar", "secret", port);
    }

    @AfterAll
    static void close() {
        // The client is closed before the context, and the server goes down last, after everything
        // that talks to it.
        context.getBean(MongoConfiguration.class).getClient().close();
        context.close();
        server.shutdownNow();
    }

    @Test
    void storesParentThenDifferencesThenMergedEntries() throws Exception {
        register.updateRegister("{\"name\":\"Ann\",\"age\":30}", ID, "people");
        // Without the pause, two entries could share a millisecond timestamp, and the ascending
        // sort below would not reliably give their order.
        Thread.sleep(2); //register entries are ordered by a millisecond timestamp
        register.updateRegister("{\"name\":\"Ann\",\"age\":31}", ID, "people");
        Thread.sleep(2);
        // The assertions on the third entry expect age to stay 31 while city is added, so a null
        // value here does not clear a stored one.
        register.updateRegister("{\"age\":null,\"city\":\"Oslo\"}", ID, "people");

        List<Document> stored = context.getBean(MongoConfiguration.class).getDatabase().getCollection("people")
                .find().sort(Sorts.ascending("timestamp")).into(new ArrayList<>());
        // The first call stores the whole document as the parent; each later call stores a
        // separate entry that points back to it through _parentid.
        assertEquals(3, stored.size());
        Document parent = stored.get(0);
        assertEquals(Set.of("_id", "name", "age", "docUUID", "timestamp"), parent.keySet());
        assertEquals(UUID.fromString(ID), parent.get("docUUID"));

        Document differences = stored.get(1);
        // Only age appears, because name is "Ann" in both the first and second calls.
        assertEquals(Set.of("_id", "age", "docUUID", "timestamp", "_parentid"), differences.keySet());
        assertEquals(31, differences.get("age"));
        assertEquals(parent.get("_id"), differences.get("_parentid"));
        assertEquals(UUID.fromString(ID), differences.get("docUUID"));

        Document merged = stored.get(2);
        assertEquals(Set.of("_id", "age", "city", "docUUID", "timestamp", "_parentid"), merged.keySet());
        assertEquals(31, merged.get("age"));
        assertEquals("Oslo", merged.get("city"));
        assertEquals(parent.get("_id"), merged.get("_parentid"));
    }

    @Test
    void rejectsMissingDocumentIdAndUpdatesWithoutValues() {
        assertEquals("Document ID is missing.", assertThrows(AssertionError.class,
                () -> register.updateRegister("{\"age\":30}", "", "people")).getMessage());
        // An update whose only value is null counts as having no values, so it is rejected.
        assertEquals("There are no values to update!", assertThrows(AssertionError.class,
                () -> register.updateRegister("{\"age\":null}", ID, "people")).getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void objectIsEmptyUntilOneValueIsSet() {
        JSONObject object = new JSONObject();
        object.put("name", null);
        // A key mapped to null does not count as a value, so the object is still empty here.
        assertTrue(register.isObjectEmpty(object));
        object.put("age", 31);
        assertFalse(register.isObjectEmpty(object));
    }

    @Test
    void connectFailsWhenTheServerIsUnreachableWithAssertionsDisabled() throws Exception {
        int closedPort;
        // The socket is opened only to get a free port and is closed at once, so nothing listens
        // there when connect runs.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        //a loader of its own, so that MongoConfiguration runs with assertions disabled, as it does by default
        URL classes = MongoConfiguration.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, MongoConfiguration.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only MongoConfiguration is defined by this loader, through findClass; every
                // other class comes from the parent, so the driver types match the test's.
                return name.equals(MongoConfiguration.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
            }
        }) {
            // This is set before loadClass, so the class is defined with assertions disabled.
            loader.setDefaultAssertionStatus(false);
            Class<?> type = loader.loadClass(MongoConfiguration.class.getName());
            Object configuration = type.getConstructor().newInstance();
            type.getMethod("setDatabase", String.class).invoke(configuration, "register");
            type.getMethod("setUser", String.class).invoke(configuration, "registrar");
            type.getMethod("setPassword", String.class).invoke(configuration, "secret");
            type.getMethod("setPort", Integer.class).invoke(configuration, closedPort);
            // Reflection wraps whatever connect throws in InvocationTargetException; its cause is
            // the driver's timeout, because no server answers on the closed port.
            InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                    () -> type.getMethod("connect").invoke(configuration));
            assertInstanceOf(MongoTimeoutException.class, thrown.getCause());
        }
    }
}
