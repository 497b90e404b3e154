// Stand-in for Firebase Remote Config: defaults from the app's defaults XML
// (<defaultsMap><entry><key/><value/></entry></defaultsMap>), overridden by the values that
// fetchAndActivate reads from the stand-in server (GET {firebase_stub_url}remoteconfig).
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandIn;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private volatile Map<String, String> defaults = new HashMap<>();
    /**
     * Activated values live only in memory and are gone when the process ends, whereas Firebase
     * keeps them on disk for the next start.
     */
    private volatile Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** One instance per application context given to FirebaseApp. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Context context = StandIn.context();
        if (instance == null || instance.context != context) instance = new FirebaseRemoteConfig(context);
        return instance;
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        XmlResourceParser xml = context.getResources().getXml(resourceId);
        try {
            String tag = null, key = null, value = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xml.getName();
                    if ("entry".equals(tag)) key = value = null;
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = xml.getText();
                    else if ("value".equals(tag)) value = xml.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(xml.getName()) && key != null) parsed.put(key, value == null ? "" : value);
                    tag = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        } finally {
            xml.close();
        }
        defaults = parsed;
        return Tasks.forResult(null);
    }

    /** Completes with true when the fetched values differ from the ones active before. */
    public Task<Boolean> fetchAndActivate() {
        // Every call goes to the server, whereas Firebase reuses values fetched within the minimum
        // fetch interval.
        return StandIn.background(() -> {
            JsonObject json = StandIn.request("GET", "remoteconfig", null);
            Map<String, String> fetched = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                JsonElement v = e.getValue();
                fetched.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
            boolean changed = !fetched.equals(active);
            active = fetched;
            return changed;
        });
    }

    /**
     * Completes at once with an empty info, whereas Firebase's task waits until stored values are
     * loaded.
     */
    public Task<FirebaseRemoteConfigInfo> ensureInitialized() {
        return Tasks.forResult(new FirebaseRemoteConfigInfo());
    }

    public String getString(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }

    /** The active value, else the default, as a number; 0 when neither is one. */
    public long getLong(String key) {
        for (String value : new String[]{active.get(key), defaults.get(key)}) {
            if (value == null) continue;
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException ignored) {
                // try the next source
            }
        }
        return 0L;
    }
}
