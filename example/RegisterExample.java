/*
 * The library's example: does a caller's part. Starts the MongoDB stand-in (stubs/MongoStandIn.java) on a
 * free port, lets Spring create and wire the register's beans, registers each JSON document given and
 * prints what each call returns, then every document of the collection.
 * Arguments: the document UUID, the collection name, then one or more JSON documents.
 */
import de.bwaldvogel.mongo.MongoServer;

import je.dvs.echo.Config.MongoConfiguration;
import je.dvs.echo.registerUpdate;

import org.bson.Document;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class RegisterExample {

    public static void main(String[] args) throws Exception {
        MongoServer server = new MongoServer(new MongoStandIn("registrar", "secret"));
        int port = server.bind().getPort();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("je.dvs.echo")) {
            registerUpdate register = context.getBean(registerUpdate.class);
            register.environment("register", "registrar", "secret", port);
            for (int i = 2; i < args.length; i++) {
                System.out.println("returned: " + register.updateRegister(args[i], args[0], args[1]).toJson());
                Thread.sleep(2); //register entries are ordered by a millisecond timestamp
            }
            MongoConfiguration configuration = context.getBean(MongoConfiguration.class);
            for (Document document : configuration.getDatabase().getCollection(args[1]).find()) {
                System.out.println("stored: " + document.toJson());
            }
            // Closed inside the try, so the client goes before the context closes and before
            // shutdownNow.
            configuration.getClient().close();
        } finally {
            // In finally, so the server stops even when a register call throws.
            server.shutdownNow();
        }
    }
}
