// Stand-in for Cloud Firestore's ListenerRegistration: the handle addSnapshotListener returns.
// The app keeps none of these; FirebaseFirestore.reset() drops every listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
}
