// Stand-in for Cloud Firestore's DocumentReference: one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String parent;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String parent, String id) {
        this.firestore = firestore;
        this.parent = parent;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(firestore, parent + "/" + id + "/" + name);
    }

    /** Replaces the whole document with data. */
    public Task<Void> set(Map<String, ?> data) {
        // Writes at once and returns a completed task, unlike Firestore, whose task completes once
        // the backend accepts the write.
        FirebaseFirestore.write(parent, id, data);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        FirebaseFirestore.write(parent, id, null);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(this, FirebaseFirestore.read(parent, id)));
    }
}
