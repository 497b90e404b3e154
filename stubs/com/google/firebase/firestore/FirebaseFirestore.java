// Stand-in for Cloud Firestore: an in-memory document store kept per process, with queries and
// snapshot listeners whose events (ADDED / MODIFIED / REMOVED) are delivered on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Collection path -> (document id -> fields), in insertion order. Guarded by itself. */
    private static final Map<String, LinkedHashMap<String, Map<String, Object>>> STORE = new HashMap<>();
    private static final List<Registration> LISTENERS = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** Empties the store and drops every snapshot listener. */
    public static void reset() {
        synchronized (STORE) {
            STORE.clear();
            LISTENERS.clear();
        }
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    static Map<String, Object> read(String collection, String id) {
        synchronized (STORE) {
            LinkedHashMap<String, Map<String, Object>> docs = STORE.get(collection);
            return docs == null ? null : docs.get(id);
        }
    }

    /** A copy of every document of a collection, as (id, fields) entries. */
    static List<Map.Entry<String, Map<String, Object>>> documents(String collection) {
        synchronized (STORE) {
            LinkedHashMap<String, Map<String, Object>> docs = STORE.get(collection);
            return docs == null ? new ArrayList<>() : new ArrayList<>(new LinkedHashMap<>(docs).entrySet());
        }
    }

    /** Stores the document (null deletes it) and tells the listeners of its collection. */
    @SuppressWarnings("unchecked")
    static void write(String collection, String id, Map<String, ?> data) {
        List<Registration> toNotify = new ArrayList<>();
        // Documents live only in this process's memory and each write applies at once, unlike
        // Firestore, which keeps them on its backend and syncs writes in the background.
        synchronized (STORE) {
            LinkedHashMap<String, Map<String, Object>> docs = STORE.get(collection);
            if (docs == null) STORE.put(collection, docs = new LinkedHashMap<>());
            if (data == null) docs.remove(id);
            else docs.put(id, (Map<String, Object>) normalize(data));
            for (Registration r : LISTENERS) if (r.query.path.equals(collection)) toNotify.add(r);
        }
        for (Registration r : toNotify) post(r);
    }

    static ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        Registration r = new Registration(query, listener);
        synchronized (STORE) {
            LISTENERS.add(r);
        }
        post(r);
        return r;
    }

    private static void post(Registration r) {
        new Handler(Looper.getMainLooper()).post(r::dispatch);
    }

    /** Stored form of a value: whole numbers as Long, Float as Double, Date as Timestamp. */
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(normalize(item));
            return list;
        }
        return value;
    }

    private static final class Registration implements ListenerRegistration {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        /** The documents of the last event (id -> document), null before the first event. */
        Map<String, QueryDocumentSnapshot> last;

        Registration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        @Override
        public void remove() {
            synchronized (STORE) {
                LISTENERS.remove(this);
            }
        }

        void dispatch() {
            synchronized (STORE) {
                if (!LISTENERS.contains(this)) return;
            }
            List<QueryDocumentSnapshot> docs = query.run();
            Map<String, QueryDocumentSnapshot> current = new LinkedHashMap<>();
            for (QueryDocumentSnapshot d : docs) current.put(d.getId(), d);
            List<DocumentChange> changes = new ArrayList<>();
            if (last != null) {
                for (QueryDocumentSnapshot old : last.values()) {
                    if (!current.containsKey(old.getId())) changes.add(new DocumentChange(old, DocumentChange.Type.REMOVED));
                }
            }
            for (QueryDocumentSnapshot d : docs) {
                QueryDocumentSnapshot old = last == null ? null : last.get(d.getId());
                if (old == null) changes.add(new DocumentChange(d, DocumentChange.Type.ADDED));
                else if (!old.getData().equals(d.getData())) changes.add(new DocumentChange(d, DocumentChange.Type.MODIFIED));
            }
            if (last != null && changes.isEmpty()) return;
            last = current;
            // The error argument is always null since the in-memory store cannot fail, whereas
            // Firestore passes a FirebaseFirestoreException when a listen fails, as on a denied
            // permission.
            listener.onEvent(new QuerySnapshot(docs, changes), null);
        }
    }
}
