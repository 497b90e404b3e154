// Stand-in for Firebase Auth: accounts live in the stand-in server (accounts/* under
// firebase_stub_url); the signed-in user is kept in SharedPreferences so it survives restarts.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.firebase.StandIn;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String USER_KEY = "user";

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        String json = prefs().getString(USER_KEY, null);
        return json == null ? null : new FirebaseUser(new Gson().fromJson(json, JsonObject.class));
    }

    public void signOut() {
        prefs().edit().remove(USER_KEY).commit();
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        return signIn("accounts/signInWithCustomToken", body);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        return signIn("accounts/signInWithPassword", body);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        return StandIn.background(() -> {
            StandIn.request("POST", "accounts/sendPasswordReset", body);
            return null;
        });
    }

    /** Posts body to path; the user the server answers with becomes the signed-in user. */
    Task<AuthResult> signIn(String path, JsonObject body) {
        return StandIn.background(() -> {
            // A rejected request fails the task with a plain Exception holding the server's error
            // text, unlike Firebase Auth, which fails with FirebaseAuthException subclasses.
            JsonObject user = StandIn.request("POST", path, body);
            prefs().edit().putString(USER_KEY, user.toString()).commit();
            return new AuthResult(new FirebaseUser(user));
        });
    }

    private static SharedPreferences prefs() {
        return StandIn.context().getSharedPreferences("firebase_auth_stand_in", Context.MODE_PRIVATE);
    }
}
