// Stand-in for Cloud Firestore's CollectionReference: a collection of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;
import java.util.Map;

public class CollectionReference extends Query {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(firestore, path, id);
    }

    /** Stores data as a new document with a generated 20-character id. */
    public Task<DocumentReference> add(Map<String, ?> data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        DocumentReference doc = document(id.toString());
        FirebaseFirestore.write(path, doc.getId(), data);
        return Tasks.forResult(doc);
    }
}
