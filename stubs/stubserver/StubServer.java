/*
 * Stand-in server for everything the app talks to outside itself (own code, written from the app's
 * callers): the QualaNor REST API under /v1/ and /api/analytics (see QualaNorApi), Firebase Remote
 * Config and the account side of Firebase Auth under /firebase/, the analytics endpoint under
 * /mixpanel/, the two Feedly endpoints under /feedly/v3/, the Goodreads sign-in page, and plain
 * solid-colour placeholder PNGs under /img/. Data is kept in memory, seeded from /stubserver/seed.json
 * on the class path; reset() reloads it. Listens on localhost only.
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
  /** The app's API key (string resource qualanor_api_key); every /v1/ call must send it as x-api-key. */
  public static final String API_KEY = System.getProperty("stubserver.apiKey", "dev-api-key");
  /** The secret that signs users/firebaseCreate requests; the app reads it as Remote Config auth_secret_key. */
  public static final String AUTH_SECRET = System.getProperty("stubserver.authSecret", "dev-auth-secret");

  static final Gson GSON = new Gson();
  private static final Object LOCK = new Object();
  private static final List<JsonObject> PUSHES = Collections.synchronizedList(new ArrayList<>());
  private static final List<JsonObject> ANALYTICS = Collections.synchronizedList(new ArrayList<>());
  private static final List<JsonObject> MIXPANEL = Collections.synchronizedList(new ArrayList<>());
  private static final List<String> PASSWORD_RESETS = Collections.synchronizedList(new ArrayList<>());
  private static HttpServer server;
  private static int port = 18080;
  static QualaNorApi api;

  private StubServer() {}

  public static void main(String[] args) throws InterruptedException {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    System.out.println("Stand-in server listening on " + base());
    new CountDownLatch(1).await();
  }

  /** Starts listening on localhost (port 0 picks a free one) with fresh seed data; does nothing if running. */
  public static synchronized void start(int listenPort) {
    if (server != null) return;
    try {
      server = HttpServer.create(new InetSocketAddress("localhost", listenPort), 0);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    port = server.getAddress().getPort();
    reset();
    server.createContext("/", StubServer::handle);
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stubserver");
      t.setDaemon(true);
      return t;
    }));
    server.start();
  }

  public static synchronized void stop() {
    if (server != null) server.stop(0);
    server = null;
  }

  /** Reloads the seed data and forgets everything recorded. */
  public static void reset() {
    try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/seed.json")) {
      String seed = new String(in.readAllBytes(), UTF_8).replace("$BASE/", base());
      synchronized (LOCK) {
        api = QualaNorApi.load(seed, base());
        for (List<?> l : List.of(PUSHES, ANALYTICS, MIXPANEL, PASSWORD_RESETS)) l.clear();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static int port() { return port; }

  /** Root URL of the server, e.g. http://localhost:18080/ */
  public static String base() { return "http://localhost:" + port + "/"; }

  /** Changes a Remote Config value until the next reset(). */
  public static void setRemoteConfig(String key, String value) {
    synchronized (LOCK) { api.remoteConfig.put(key, value); }
  }

  /** Pushes asked for through broadcast/chat: discussionId, userId, title, message, recipients, tokens. */
  public static List<JsonObject> pushes() { return copy(PUSHES); }

  /** Bodies posted to /api/analytics. */
  public static List<JsonObject> analytics() { return copy(ANALYTICS); }

  /** Bodies put to /mixpanel/analytics, each with the x-api-key it came with under "apiKey". */
  public static List<JsonObject> mixpanel() { return copy(MIXPANEL); }

  /** Emails that a password-reset mail was sent to. */
  public static List<String> passwordResets() { return copy(PASSWORD_RESETS); }

  static void recordPush(JsonObject push) { PUSHES.add(push); }

  static void recordPasswordReset(String email) { PASSWORD_RESETS.add(email); }

  private static <T> List<T> copy(List<T> l) {
    synchronized (l) { return new ArrayList<>(l); }
  }

  private static Object route(Req r) {
    String p = r.path;
    if (p.startsWith("/v1/") || p.equals("/api/analytics")) {
      if (!API_KEY.equals(r.header("x-api-key"))) throw fail(401, "Invalid API key");
      if (p.startsWith("/v1/")) return api.handle(r, p.substring(4));
      ANALYTICS.add(r.json());
      return new Raw(200, "text/plain", "OK".getBytes(UTF_8), null);
    }
    if (p.equals("/mixpanel/analytics") && r.is("PUT")) {
      JsonObject o = r.json();
      o.addProperty("apiKey", r.header("x-api-key"));
      MIXPANEL.add(o);
      return new JsonObject();
    }
    if (p.startsWith("/feedly/v3/")) return api.feedly(r, p.substring(11));
    if (p.equals("/firebase/remoteconfig")) return api.remoteConfig;
    if (p.startsWith("/firebase/accounts/")) return api.account(p.substring(19), r.json());
    if (p.equals("/goodreads/oauth/authorize")) return api.goodreadsAuthorize(r);
    if (p.startsWith("/img/")) return image(p.substring(5).split("/"));
    throw fail(404, "No such endpoint: " + r.method + " " + p);
  }

  private static void handle(HttpExchange ex) throws IOException {
    Raw out;
    try {
      Req r = new Req(ex);
      Object res;
      synchronized (LOCK) { res = route(r); }
      out = res instanceof Raw ? (Raw) res : json(200, res);
    } catch (HttpError e) {
      out = json(e.code, e.body);
    } catch (RuntimeException e) { // malformed bodies land here
      e.printStackTrace();
      out = json(400, msg("Bad request: " + e));
    }
    ex.getResponseHeaders().set("Content-Type", out.type);
    ex.getResponseHeaders().set("Cache-Control", "no-store");
    if (out.location != null) ex.getResponseHeaders().set("Location", out.location);
    ex.sendResponseHeaders(out.code, out.body.length == 0 ? -1 : out.body.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(out.body); }
  }

  static final class Req {
    final HttpExchange ex;
    final String method, path;
    final byte[] body;
    final Map<String, String> query = new HashMap<>();
    String[] params;

    Req(HttpExchange ex) throws IOException {
      this.ex = ex;
      method = ex.getRequestMethod();
      path = ex.getRequestURI().getRawPath();
      body = ex.getRequestBody().readAllBytes();
      String q = ex.getRequestURI().getRawQuery();
      if (q != null) for (String kv : q.split("&")) {
        String[] p = kv.split("=", 2);
        query.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
      }
    }

    boolean is(String m) { return method.equals(m); }
    String header(String name) { return ex.getRequestHeaders().getFirst(name); }
    String q(String k) { return query.get(k); }
    int qi(String k, int def) { return query.containsKey(k) ? Integer.parseInt(query.get(k)) : def; }
    String s(int n) { return params[n]; }

    int i(int n) {
      if (!params[n].matches("-?\\d+")) throw fail(404, "Not found: " + params[n]);
      return Integer.parseInt(params[n]);
    }

    JsonObject json() {
      String s = new String(body, UTF_8).trim();
      return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    boolean multipart() { return String.valueOf(header("Content-Type")).startsWith("multipart/"); }

    /** Parts of a multipart/form-data body by name (bytes as sent); a part's file name is under "name.filename". */
    Map<String, String> parts() {
      String boundary = "--" + header("Content-Type").replaceAll(".*boundary=\"?([^\";]+).*", "$1");
      Map<String, String> parts = new HashMap<>();
      for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
        int h = part.indexOf("\r\n\r\n");
        Matcher m = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?").matcher(h < 0 ? "" : part.substring(0, h));
        if (!m.find()) continue;
        parts.put(m.group(1), part.substring(h + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0)));
        if (m.group(2) != null) parts.put(m.group(1) + ".filename", m.group(2));
      }
      return parts;
    }
  }

  static final class HttpError extends RuntimeException {
    final int code;
    final Object body;

    HttpError(int code, Object body) { super(code + ": " + body); this.code = code; this.body = body; }
  }

  /** A response as bytes: text, a page, an image or a redirect. */
  static final class Raw {
    final int code;
    final String type, location;
    final byte[] body;

    Raw(int code, String type, byte[] body, String location) { this.code = code; this.type = type; this.body = body; this.location = location; }
  }

  static Raw json(int code, Object o) { return new Raw(code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(UTF_8), null); }

  static JsonObject msg(String message) { return obj("message", message); }

  static HttpError fail(int code, String message) { return new HttpError(code, msg(message)); }

  /** A JSON object from name/value pairs; the values go through Gson. */
  static JsonObject obj(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2)
      o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
    return o;
  }

  /** /img/{cover|photo|icon}/{rrggbb}.png: a solid colour; /img/upload/{name}: an uploaded photo. */
  private static Raw image(String[] seg) {
    if (seg.length == 2 && seg[0].equals("upload") && api.uploads.containsKey(seg[1]))
      return new Raw(200, seg[1].endsWith(".png") ? "image/png" : "image/jpeg", api.uploads.get(seg[1]), null);
    int size = seg.length != 2 || !seg[1].matches("[0-9a-fA-F]{6}\\.png") ? 0 : List.of("", "icon", "photo", "cover").indexOf(seg[0]);
    if (size < 1) throw fail(404, "No such image");
    return new Raw(200, "image/png", png(16 + 16 * size, size == 3 ? 90 : 16 + 16 * size, Integer.parseInt(seg[1].substring(0, 6), 16)), null);
  }

  static byte[] png(int w, int h, int rgb) {
    byte[] raw = new byte[h * (1 + 3 * w)];
    for (int i = 0; i < raw.length; i++) {
      int x = i % (1 + 3 * w);
      raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
    }
    try {
      ByteArrayOutputStream z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
      try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw); }
      out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
      chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
      chunk(out, "IDAT", z.toByteArray());
      chunk(out, "IEND", new byte[0]);
      return out.toByteArray();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
    CRC32 crc = new CRC32();
    crc.update(type.getBytes(ISO_8859_1));
    crc.update(data);
    out.write(ByteBuffer.allocate(8 + data.length).putInt(data.length).put(type.getBytes(ISO_8859_1)).put(data).array());
    out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
  }
}
