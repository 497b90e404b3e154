// Stand-in for Cloud Firestore's FirebaseFirestoreException: the error a snapshot listener may get.
// The in-memory store never fails, so it is not thrown.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
