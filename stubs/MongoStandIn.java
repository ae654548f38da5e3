/*
 * Stand-in for a MongoDB server: none can be had on these machines. The database work is handed on to
 * mongo-java-server's in-memory backend; this file adds the SCRAM-SHA-1 sign-in (saslStart, saslContinue)
 * that it lacks, for the one user and password it is given, through scram_sasl.
 */
import com.bolyartech.scram_sasl.common.ScramUtils;
import com.bolyartech.scram_sasl.server.ScramSaslServerProcessor;
import com.bolyartech.scram_sasl.server.ScramSha1SaslServerProcessor;
import com.bolyartech.scram_sasl.server.UserData;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MongoStandIn extends MemoryBackend {

    private final String user;
    private final UserData userData;
    private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();

    public MongoStandIn(String user, String password) throws Exception {
        this.user = user;
        //MongoDB's SCRAM-SHA-1 signs in with the hex MD5 of "user:mongo:password"
        byte[] md5 = MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8));
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        ScramUtils.NewPasswordStringData data = ScramUtils.byteArrayToStringData(
                ScramUtils.newPassword(String.format("%032x", new BigInteger(1, md5)), salt, 4096, "SHA-1", "HmacSHA1"));
        userData = new UserData(data.salt, data.iterations, data.serverKey, data.storedKey);
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        if (command.equals("saslStart")) {
            conversations.put(channel, new Conversation());
        } else if (!command.equals("saslContinue")) {
            // Commands other than the sign-in run with no check that the connection signed in,
            // unlike MongoDB with access control on, which refuses them as unauthorized.
            return super.handleCommand(channel, databaseName, command, query);
        }
        Conversation conversation = conversations.get(channel);
        conversation.reply = null;
        try {
            conversation.processor.onMessage(new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            conversation.failed = true;
        }
        //the user data is handed over only once onMessage has returned: from inside the loader it is overwritten
        String userName = conversation.userName;
        conversation.userName = null;
        if (user.equals(userName)) {
            conversation.processor.onUserDataLoaded(userData);
        }
        if (conversation.failed || conversation.reply == null) {
            conversations.remove(channel);
            return new Document("ok", 0).append("code", 18).append("errmsg", "Authentication failed.");
        }
        return new Document("conversationId", 1)
                .append("done", conversation.processor.isEnded())
                .append("payload", new BinData(conversation.reply.getBytes(StandardCharsets.UTF_8)))
                .append("ok", 1);
    }

    /**
     * One sign-in on one connection; the processor calls back synchronously
     */
    private static class Conversation implements ScramSaslServerProcessor.Listener {
        String userName;
        String reply;
        boolean failed;
        final ScramSha1SaslServerProcessor processor = new ScramSha1SaslServerProcessor(1, this,
                (name, id, processor) -> userName = name, (id, message) -> reply = message);

        public void onSuccess(long id) {}

        public void onFailure(long id) {
            failed = true;
        }
    }
}
