/*
 * Holds MongoDB connection settings supplied through setters and opens one authenticated client
 * from them. Database, user, password, host and port must all be set before connect(), which reads
 * them through the protected getters; getDatabase() then works on the client that connect() or
 * setClient() stored. The mongo() bean builds a separate client from fixed values and ignores
 * these fields.
 */
package je.dvs.echo.Config;

import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * Configuration for the mongodb
 */
@Component
public class MongoConfiguration {

    private String database;
    private String user;
    private String password;
    private String host;
    private Integer port;

    private MongoClient client;

    public MongoConfiguration() throws Exception {}

    public void connect () throws Exception{

        List<ServerAddress> seeds = new ArrayList<ServerAddress>();
        seeds.add(new ServerAddress(getMongoHost(), getMongoPort()));

        List<MongoCredential> credentials = new ArrayList<MongoCredential>();
        // The user is authenticated against the configured database with SCRAM-SHA-1; a null
        // password fails here on toCharArray().
        credentials.add (MongoCredential.createScramSha1Credential(
                getMongoUser(),
                getMongoDb(),
                getMongoPassword().toCharArray()));

        client = new MongoClient(seeds, credentials);

        //make sure we can get the address
        try {
            // Asks the client for its server address so that an unreachable server fails here. On
            // failure the client is closed, and the original exception is rethrown unless
            // assertions are enabled.
            client.getAddress();
        } catch (Exception e) {
            client.close();
            assert(false) : e.getLocalizedMessage();
            throw e;
        }
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setClient(MongoClient client) {
        this.client = client;
    }

    public MongoClient getClient() {
        return client;
    }

    public MongoDatabase getDatabase () {
        // Throws NullPointerException if no client has been connected or set.
        return client.getDatabase(getMongoDb());
    }

    protected String getMongoDb() {
        return this.database;
    }

    protected String getMongoUser() {
        return this.user;
    }

    protected String getMongoPassword() {
        return this.password;
    }

    protected String getMongoHost() {
        return this.host;
    }

    /**
     * Unboxing a port that was never set throws NullPointerException.
     */
    protected int getMongoPort() {
        return this.port;
    }

    public @Bean
    MongoClient mongo() throws Exception {
        return new MongoClient("localhost", 27017);
    }
}
