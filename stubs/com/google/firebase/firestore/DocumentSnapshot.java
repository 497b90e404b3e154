// Stand-in for Cloud Firestore's DocumentSnapshot: the fields of a document when it was read.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference reference;
    private final Map<String, Object> data;   // null: the document does not exist

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }

    public String getString(String field) {
        return data == null ? null : (String) data.get(field);
    }

    public Timestamp getTimestamp(String field) {
        return data == null ? null : (Timestamp) data.get(field);
    }
}
