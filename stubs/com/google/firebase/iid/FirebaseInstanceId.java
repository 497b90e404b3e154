// Stand-in for Firebase Instance ID: a random token made once per install and kept in
// SharedPreferences.
package com.google.firebase.iid;

import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandIn;
import java.math.BigInteger;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = StandIn.context().getSharedPreferences("firebase_iid_stand_in", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            // Made on the device, whereas Firebase Instance ID gets its token from a server
            // asynchronously.
            token = new BigInteger(256, new SecureRandom()).toString(36);
            prefs.edit().putString("token", token).commit();
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
