// Stand-in for Cloud Firestore's ListenerRegistration: the handle addSnapshotListener returns.
// remove() stops its listener; FirebaseFirestore.reset() drops every listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
