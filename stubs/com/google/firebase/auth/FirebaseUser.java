// Stand-in for Firebase Auth's FirebaseUser: the account the stand-in server returned at sign-in.
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class FirebaseUser {

    private final JsonObject json;

    FirebaseUser(JsonObject json) {
        this.json = json;
    }

    public String getEmail() {
        return field("email");
    }

    public String getDisplayName() {
        return field("displayName");
    }

    public Uri getPhotoUrl() {
        String url = field("photoUrl");
        return url == null || url.isEmpty() ? null : Uri.parse(url);
    }

    /** The server issues the ID token at sign-in; it has no separate refresh call. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored: the sign-in token comes back unchanged, unlike Firebase, which
        // fetches a new token when forced or expired.
        return Tasks.forResult(new GetTokenResult(field("idToken")));
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        JsonObject body = new JsonObject();
        body.addProperty("uid", field("uid"));
        body.addProperty("email", credential.email);
        body.addProperty("password", credential.password);
        return FirebaseAuth.getInstance().signIn("accounts/link", body);
    }

    private String field(String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
