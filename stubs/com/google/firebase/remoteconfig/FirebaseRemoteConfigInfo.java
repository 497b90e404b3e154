// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo: what ensureInitialized yields
// once the stand-in config is ready (the app reads nothing from it).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {

    FirebaseRemoteConfigInfo() {
    }
}
