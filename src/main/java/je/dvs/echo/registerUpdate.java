package je.dvs.echo;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Sorts;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import je.dvs.echo.Config.MongoConfiguration;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A register holds one root document per docUUID with no _parentid, plus timestamped child entries
 * pointing to the root's _id.
 */
@Component
public class registerUpdate {

    @Autowired MongoConfiguration configuration;

    final String PARENTIDNAME = "_parentid";
    final String ID = "_id";
    final String DOCUMENT_UUID = "docUUID";
    final String TIMESTAMP = "timestamp";

    /**
     * connect() also reads the host, so it must already be set on the configuration.
     */
    public void environment(String database, String user, String password, Integer port) throws Exception {
        configuration.setDatabase(database);
        configuration.setUser(user);
        configuration.setPassword(password);
        configuration.setPort(port);

        configuration.connect();
    }

    public void setConfiguration(MongoConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * @param documentJson JSON of the values to register
     * @param documentID UUID that is associated with all register documents that are equivalent
     * @param  collectionName name of the collection to write the registration to
     */
    @SuppressWarnings("unchecked")
    public Document updateRegister (String documentJson, String documentID, String collectionName) throws Exception {

        // Checked only with -ea. Without it, a null id fails at UUID.fromString, and a non-UUID
        // string throws IllegalArgumentException.
        assert(documentID!=null && !documentID.isEmpty()) : "Document ID is missing.";

        Document doc = Document.parse(documentJson);
        boolean isValidValueUpdate = false;
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            Object value = entry.getValue();
            // The string "null" in any case counts as no value.
            if (value != null && !value.toString().equalsIgnoreCase("null")) {
                isValidValueUpdate = true;
                break;
            }
        }

        assert(isValidValueUpdate) : "There are no values to update!";

        MongoCollection collection = configuration.getDatabase().getCollection(collectionName);

        BasicDBObject whereQuery = new BasicDBObject();
        whereQuery.put(DOCUMENT_UUID, UUID.fromString(documentID));
        // A null match finds documents whose _parentid is null or missing, so only roots are
        // returned.
        whereQuery.put(PARENTIDNAME, null);
        List<Document> documents = (List<Document>) collection.find(whereQuery).into(new ArrayList<Document>());

        if(documents.isEmpty()) {
            // The input is stored as the root, and the docUUID and timestamp added to it are
            // visible in the returned doc.
            addDocument(collection, DOCUMENT_UUID, doc, documentID);
        }
        else {
            assert(documents.size() == 1) : "Multiple documents have been found with id "+documentID;
            Document parent = documents.get(0);
            addToRegister (collection, updateRegisterDocument(collection, DOCUMENT_UUID, doc, parent));
        }

        // After an update, this is the caller's input, not the stored child entry.
        return doc;
    }

    @SuppressWarnings("unchecked")
    public Document addDocument (MongoCollection collection, String UUIDName, Document newdoc, String documentID) {
        ZonedDateTime dt = ZonedDateTime.now(ZoneOffset.UTC);
        newdoc.put(UUIDName, UUID.fromString(documentID));
        newdoc.put(TIMESTAMP, dt.toInstant().toEpochMilli());
        boolean added = addToRegister (collection, newdoc);
        assert added : "Unable to add to the register. Collection or document are null";
        return newdoc;
    }

    @SuppressWarnings("unchecked")
    public boolean isObjectEmpty(JSONObject obj) {
        Set s = obj.keySet();
        Iterator i = s.iterator();

        while(i.hasNext()) {
            String k = i.next().toString();
            if(obj.get(k) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the next register entry of a parent document from the differences to its latest entry
     * @param collection collection holding the register
     * @param UUIDName key of the UUID in the parent document
     * @param update new document values
     * @param parentdoc first document of the register
     * @return the new register entry
     */
    @SuppressWarnings("unchecked")
    public Document updateRegisterDocument (MongoCollection collection, String UUIDName, Document update, Document parentdoc) {
        ObjectId parentid = (ObjectId) parentdoc.get(ID);
        BasicDBObject whereQuery = new BasicDBObject();
        whereQuery.put(PARENTIDNAME, parentid);
        List<Document> documents = (List<Document>) collection.find(whereQuery).sort(Sorts.descending(TIMESTAMP)).into(new ArrayList<Document>());
        Document newdoc = null;

        ZonedDateTime dt = ZonedDateTime.now(ZoneOffset.UTC);

        // The first child holds only fields that differ from the root. Later children copy the
        // latest child and add new changes, so each holds all changes since the root.
        if(documents.size() == 0)
            newdoc = createDifferenceDoc(parentdoc, update, true);
        else {
            Document lastChild = documents.get(0); //latest date, holds previous data
            // Without this, the copy would carry the old _id and the insert would hit a duplicate
            // key.
            lastChild.remove(ID);

            //merge the update into the latest entry
            newdoc = createDifferenceDoc(lastChild, update, false);
        }

        // These overwrite the identity fields copied from the latest child.
        newdoc.put(DOCUMENT_UUID, parentdoc.get(UUIDName));
        newdoc.put(TIMESTAMP, dt.toInstant().toEpochMilli());
        newdoc.put(PARENTIDNAME, parentid);

        return newdoc;
    }


    /**
     *
     * @param merge previous document, seed the merged document with this using the updatedoc
     * @param updatedoc new document values, used to merge into the old
     * @param differenceOnly if true, just returns the differences of the update doc
     * @return the merged or difference document
     */
    private Document createDifferenceDoc (Document merge, Document updatedoc, boolean differenceOnly) {
        // The JSON round trip keeps the source document unmodified.
        Document newdoc = (!differenceOnly)? Document.parse(merge.toJson()) : new Document();

        //copy the update values that differ from the merge document
        for (Map.Entry<String, Object> entry : updatedoc.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            //assuming that if the updateDoc value is null, then it is not intended to edit that value
            if(value != null && !value.toString().equalsIgnoreCase("null")) {
                // For example, merge {a:1} with update {a:1,b:2} yields {b:2} in difference mode.
                if (Objects.equals(merge.get(key), value)) continue; //values are equivalent, don't include them

                if (merge.containsKey(key))
                    newdoc.put(key, value);
                else
                    newdoc.append(key, value);
            }
        }
        return newdoc;
    }

    /**
     * Returns false without inserting when either argument is null; insert errors propagate.
     */
    public boolean addToRegister (MongoCollection collection, Document doc) {
        if(collection!=null && doc != null) {
            collection.insertOne(doc);
            return true;
        }
        return false;
    }
}
