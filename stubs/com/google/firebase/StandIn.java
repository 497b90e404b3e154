// Stand-in helper shared by the Firebase stand-ins (not a Firebase class): the context given to
// FirebaseApp, JSON over HTTP to the stand-in server named by the string resource
// firebase_stub_url, and Tasks that do their work on a background thread.
package com.google.firebase;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandIn {

    static volatile Context context;

    private static final Gson GSON = new Gson();

    /**
     * Daemon threads, so queued or running requests never keep the JVM from exiting.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "firebase-stand-in");
        t.setDaemon(true);
        return t;
    });

    private StandIn() {
    }

    public static Context context() {
        Context c = context;
        if (c == null) throw new IllegalStateException("FirebaseApp.initializeApp(Context) was not called");
        return c;
    }

    /** Runs work on a background thread; the task completes there with its result or exception. */
    public static <T> Task<T> background(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        WORKERS.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /** Sends body (or nothing, when null) to firebase_stub_url + path; a 4xx/5xx throws its "error". */
    public static JsonObject request(String method, String path, JsonObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // getErrorStream can give null; read then returns an empty string, so json becomes an
            // empty object.
            String text = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            JsonObject json = text.trim().isEmpty() ? new JsonObject() : GSON.fromJson(text, JsonObject.class);
            if (code >= 400) {
                JsonElement error = json.get("error");
                // An error body without a non-null "error" field, such as a 500 with an empty
                // body, throws "HTTP 500".
                throw new Exception(error != null && !error.isJsonNull() ? error.getAsString() : "HTTP " + code);
            }
            return json;
        } finally {
            conn.disconnect();
        }
    }

    private static String baseUrl() {
        Context c = context();
        // getIdentifier returns 0 when no resource matches, hence the check below.
        int id = c.getResources().getIdentifier("firebase_stub_url", "string", c.getPackageName());
        if (id == 0) throw new IllegalStateException("string resource firebase_stub_url is missing");
        return c.getString(id);
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
