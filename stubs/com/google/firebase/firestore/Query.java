// Stand-in for Cloud Firestore's Query: equality filters, ordering, limit and a start-after
// cursor, evaluated against the in-memory store of the FirebaseFirestore stand-in.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> filters;   // {field, stored value}
    private final List<Object[]> orders;    // {field, Direction}
    private final long limit;               // < 0: no limit
    private final Object[] startAfter;      // null: no cursor

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<>(), new ArrayList<>(), -1, null);
    }

    private Query(FirebaseFirestore firestore, String path, List<Object[]> filters, List<Object[]> orders,
                  long limit, Object[] startAfter) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, FirebaseFirestore.normalize(value)});
        return new Query(firestore, path, f, orders, limit, startAfter);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> o = new ArrayList<>(orders);
        o.add(new Object[]{field, direction});
        return new Query(firestore, path, filters, o, limit, startAfter);
    }

    public Query limit(long limit) {
        // A limit of 0 here returns no documents and a negative one lifts the limit, whereas
        // Firestore throws for any limit that is not positive.
        return new Query(firestore, path, filters, orders, limit, startAfter);
    }

    public Query startAfter(Object... fieldValues) {
        Object[] cursor = new Object[fieldValues.length];
        for (int i = 0; i < cursor.length; i++) cursor[i] = FirebaseFirestore.normalize(fieldValues[i]);
        return new Query(firestore, path, filters, orders, limit, cursor);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> docs = run();
        List<DocumentChange> changes = new ArrayList<>();
        for (QueryDocumentSnapshot d : docs) changes.add(new DocumentChange(d, DocumentChange.Type.ADDED));
        return Tasks.forResult(new QuerySnapshot(docs, changes));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return FirebaseFirestore.listen(this, listener);
    }

    /** The matching documents: filtered, sorted (then by id), after the cursor, limited. */
    List<QueryDocumentSnapshot> run() {
        List<Map.Entry<String, Map<String, Object>>> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : FirebaseFirestore.documents(path)) {
            if (matches(row.getValue())) rows.add(row);
        }
        Comparator<Map.Entry<String, Map<String, Object>>> order = (a, b) -> {
            int c = compareOrdered(a.getValue(), orders.size(), i -> b.getValue().get(field(i)));
            if (c != 0) return c;
            boolean descending = !orders.isEmpty() && orders.get(orders.size() - 1)[1] == Direction.DESCENDING;
            return descending ? b.getKey().compareTo(a.getKey()) : a.getKey().compareTo(b.getKey());
        };
        rows.sort(order);
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : rows) {
            if (limit >= 0 && out.size() >= limit) break;
            if (startAfter != null && compareOrdered(row.getValue(),
                    Math.min(startAfter.length, orders.size()), i -> startAfter[i]) <= 0) continue;
            DocumentReference ref = new DocumentReference(firestore, path, row.getKey());
            out.add(new QueryDocumentSnapshot(ref, row.getValue()));
        }
        return out;
    }

    private interface Other {
        Object value(int orderIndex);
    }

    /** Compares a document with another value set over the first n orderBy fields, per direction. */
    private int compareOrdered(Map<String, Object> doc, int n, Other other) {
        for (int i = 0; i < n; i++) {
            int c = compare(doc.get(field(i)), other.value(i));
            if (orders.get(i)[1] == Direction.DESCENDING) c = -c;
            if (c != 0) return c;
        }
        return 0;
    }

    private String field(int orderIndex) {
        return (String) orders.get(orderIndex)[0];
    }

    private boolean matches(Map<String, Object> doc) {
        for (Object[] f : filters) {
            if (!doc.containsKey((String) f[0]) || compare(doc.get((String) f[0]), f[1]) != 0) return false;
        }
        for (Object[] o : orders) {
            if (!doc.containsKey((String) o[0])) return false;
        }
        return true;
    }

    /** Orders values as Firestore does across types: null, booleans, numbers, times, strings, others. */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 0: return 0;
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // Double.compare puts NaN after every number, whereas Firestore sorts NaN before
                // all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3: return ((Timestamp) a).compareTo((Timestamp) b);
            case 4: return ((String) a).compareTo((String) b);
            // Values of any other type are ordered here by their string form, whereas Firestore
            // orders bytes, references, geo points, arrays and maps by type and then by content.
            default: return a.equals(b) ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
