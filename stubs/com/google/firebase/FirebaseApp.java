// Stand-in for Firebase's FirebaseApp: keeps the application context that the other Firebase
// stand-ins use (SharedPreferences, resources, the stand-in server's URL).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        StandIn.context = app != null ? app : context;
        return new FirebaseApp();
    }
}
