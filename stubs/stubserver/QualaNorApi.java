/*
 * Stand-in for the QualaNor backend (own code, written from the app's callers in services/QualaNor.kt
 * and the models): its REST API under /v1/, with the Firebase Auth account store, Remote Config values,
 * the Feedly feeds and the Goodreads library it serves. All state is in memory, loaded from seed.json
 * (field names as the seed spells them); StubServer routes requests here under one lock.
 */
package stubserver;

import com.google.gson.*;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.StubServer.*;

final class QualaNorApi {
  static class Genre { int id; String name, image; }
  static class Badge { int id; String name, description, icon; }
  static class Author { int id; String first_name, last_name; }
  static class Book {
    int id, pages;
    String title, description, pub_date, cover_photo, edition, average_rating, affiliate_link;
    List<Integer> genres = new ArrayList<>(), authors = new ArrayList<>();
  }
  static class User {
    int id, age;
    String email, first_name, last_name, bio, photo, gender, roles, username, fcm_token, password;
    boolean onboarding_completed;
    List<Integer> genres = new ArrayList<>(), bookbadges = new ArrayList<>();
    Map<String, String> social_media = new HashMap<>();
  }
  static class Shelf { int id, user; String type, title, description; List<Integer> books = new ArrayList<>(); }
  static class Review { int id, user, book; String review; Double rating; }
  static class Endorsement { int id, user, book, badge; }
  static class Follow { int user, followed; String at; }
  static class Discussion { int id; Integer book; String type = "book", description; boolean is_enabled; List<Integer> members = new ArrayList<>(); }
  static class Post { int id, discussion, user, parent; String message, type, updated_at; boolean inactive; }
  static class Like { int id, post, user; }
  static class Note { int id, user_id; Integer push_id; String title, description, avatar, section, type, created_at; }
  static class Achievement { int id, goal, is_active = 1; String title, image, image_unlock, message, type; List<Integer> books = new ArrayList<>(); }
  static class Poll { int id; List<Integer> trending = new ArrayList<>(); }
  static class Feed { String id, title, visualUrl, contentType, website; }
  static class FeedCollection { String id, label; List<Feed> feeds = new ArrayList<>(); }
  static class Entry { String id, feed, title, content, summary, url, visual; long published; }
  /** A book of the Goodreads stand-in's catalogue; one with a shelf is in the connected account's library. */
  static class GrBook { int grId, pages; String title, author, description, pub_date, shelf; }
  static class GrAuth {
    int id, user_id;
    String auth_state = "none", auth_access_token = "", auth_token_secret = "", auth_source = "GOODREADS", authorization_url = "", auth_user_id = "";
    transient boolean authorized;
  }
  static class Account { String uid, email, password; }

  static final List<String> SHELF_TYPES = List.of("read", "TBR", "reading", "not for me", "recommended");
  static final List<String> SHELF_TITLES = List.of("Read", "To Be Read", "Reading", "Not for me", "Recommended");
  static final Map<String, String> GOODREADS_SHELVES = Map.of("read", "read", "to-read", "TBR", "currently-reading", "reading");
  static final List<String> HOME_LISTS = List.of("live", "joined", "profile", "following", "community");
  static final List<String> SOCIAL = List.of("instagram", "youtube", "twitter", "website");

  // Seed data and state; Gson fills these from seed.json.
  List<Genre> genres = new ArrayList<>();
  List<Badge> badges = new ArrayList<>();
  List<Author> authors = new ArrayList<>();
  List<Book> books = new ArrayList<>();
  List<User> users = new ArrayList<>();
  List<Shelf> shelves = new ArrayList<>(), curated = new ArrayList<>(), recommended = new ArrayList<>();
  List<Review> reviews = new ArrayList<>();
  List<Endorsement> endorsements = new ArrayList<>();
  List<Follow> follows = new ArrayList<>();
  List<Discussion> discussions = new ArrayList<>();
  List<Post> posts = new ArrayList<>();
  List<Like> likes = new ArrayList<>();
  List<Note> notifications = new ArrayList<>();
  List<Achievement> achievements = new ArrayList<>();
  List<FeedCollection> feedlyCollections = new ArrayList<>();
  List<Entry> feedlyEntries = new ArrayList<>();
  List<GrBook> goodreadsBooks = new ArrayList<>();
  List<GrAuth> goodreadsAuth = new ArrayList<>();
  String goodreadsUser;
  Poll poll = new Poll();
  Map<String, Integer> progress = new HashMap<>(), challenges = new HashMap<>();
  Map<Integer, List<Integer>> votes = new HashMap<>();
  Map<String, String> remoteConfig = new LinkedHashMap<>(), listTitles = new HashMap<>();
  Map<String, List<String>> recommendedTitles = new HashMap<>();

  transient String base;
  transient int next = 1000;
  transient List<Account> accounts = new ArrayList<>();
  transient Map<String, String> customTokens = new HashMap<>(), idTokens = new HashMap<>(), signups = new HashMap<>();
  transient Map<String, Long> added = new HashMap<>();
  transient Map<String, byte[]> uploads = new HashMap<>();
  transient List<Object[]> routes = new ArrayList<>();
  transient SecureRandom random = new SecureRandom();

  static QualaNorApi load(String json, String base) {
    QualaNorApi a = GSON.fromJson(json, QualaNorApi.class);
    a.base = base;
    long now = System.currentTimeMillis();
    for (User u : a.users) a.accounts.add(account("uid" + u.id, u.email, u.password));
    for (Shelf s : a.shelves) {
      a.label(s, null, null);
      for (int b : s.books) a.added.put(s.id + ":" + b, now);
    }
    for (Follow f : a.follows) if (f.at == null) f.at = iso(now);
    a.routes();
    return a;
  }

  // ---- lookups ----

  static <T> T first(Collection<T> c, Predicate<T> p) { return c.stream().filter(p).findFirst().orElse(null); }

  static <T> T find(Collection<T> c, Predicate<T> p, String what) {
    T t = first(c, p);
    if (t == null) throw fail(404, what + " not found");
    return t;
  }

  static <T> List<T> where(Collection<T> c, Predicate<T> p) { return c.stream().filter(p).collect(Collectors.toList()); }

  static <T, R> List<R> map(Collection<T> c, Function<T, R> f) { return c.stream().map(f).collect(Collectors.toList()); }

  Book book(int id) { return find(books, b -> b.id == id, "Book " + id); }
  User user(int id) { return find(users, u -> u.id == id, "User " + id); }
  Genre genre(int id) { return find(genres, g -> g.id == id, "Genre " + id); }
  Badge badge(int id) { return find(badges, b -> b.id == id, "Badge " + id); }
  Author author(int id) { return find(authors, a -> a.id == id, "Author " + id); }
  Discussion discussion(int id) { return find(discussions, d -> d.id == id, "Discussion " + id); }
  Post post(int id) { return find(posts, p -> p.id == id && !p.inactive, "Post " + id); }
  User userByEmail(String email) { return first(users, u -> u.email.equalsIgnoreCase(email)); }
  Account accountByEmail(String email) { return first(accounts, a -> a.email.equalsIgnoreCase(email)); }
  Account accountById(String uid) { return first(accounts, a -> a.uid.equals(uid)); }
  Discussion clubOf(int book) { return first(discussions, d -> Objects.equals(d.book, book)); }
  int next() { return ++next; }

  /** The user whose Firebase ID token (handed out by the accounts endpoints) came as x-access-token. */
  User viewer(Req r) {
    Account a = accountById(idTokens.get(String.valueOf(r.header("x-access-token"))));
    return a == null ? null : userByEmail(a.email);
  }

  int viewerId(Req r) { User u = viewer(r); return u == null ? 0 : u.id; }

  User requireViewer(Req r) {
    User u = viewer(r);
    if (u == null) throw fail(401, "A valid x-access-token is required");
    return u;
  }

  List<Shelf> shelvesOf(int user) { return where(shelves, s -> s.user == user); }

  List<Integer> shelved(int user, String type) {
    Shelf s = first(shelves, x -> x.user == user && x.type.equals(type));
    return s == null ? List.of() : s.books;
  }

  /** Every book on the user's lists but "not for me". */
  Set<Integer> shelvedAll(int user) {
    Set<Integer> all = new LinkedHashSet<>();
    for (Shelf s : shelvesOf(user)) if (!s.type.equals("not for me")) all.addAll(s.books);
    return all;
  }

  Set<Integer> followingOf(int user) { return follows.stream().filter(f -> f.user == user).map(f -> f.followed).collect(Collectors.toSet()); }

  Review review(int user, int book, boolean create) {
    Review r = first(reviews, x -> x.user == user && x.book == book);
    if (r == null && create) {
      reviews.add(r = new Review());
      r.id = next(); r.user = user; r.book = book;
    }
    return r;
  }

  String rating(Book b) {
    List<Double> rs = map(where(reviews, r -> r.book == b.id && r.rating != null), r -> r.rating);
    return rs.isEmpty() ? b.average_rating : String.format(Locale.US, "%.2f", rs.stream().mapToDouble(d -> d).average().getAsDouble());
  }

  static String name(User u) { return (or(u.first_name) + " " + or(u.last_name)).trim(); }

  // ---- views, in the shapes of the app's models ----

  JsonObject userView(User u) {
    JsonObject o = GSON.toJsonTree(u).getAsJsonObject();
    o.remove("password");
    o.remove("fcm_token");
    o.add("genres", GSON.toJsonTree(map(u.genres, this::genre)));
    o.add("bookbadges", GSON.toJsonTree(map(u.bookbadges, this::badge)));
    JsonObject social = new JsonObject();
    for (String k : SOCIAL) social.addProperty(k, u.social_media.getOrDefault(k, ""));
    o.add("social_media", social);
    List<Integer> read = shelved(u.id, "read");
    o.addProperty("books_read", read.size());
    o.addProperty("pages_read", read.stream().mapToInt(b -> book(b).pages).sum());
    o.addProperty("books_count", shelvedAll(u.id).size());
    o.addProperty("following", followingOf(u.id).size());
    o.addProperty("followers", where(follows, f -> f.followed == u.id).size());
    return o;
  }

  JsonArray usersView(Collection<Integer> ids) {
    JsonArray a = new JsonArray();
    for (int id : ids) a.add(userView(user(id)));
    return a;
  }

  JsonObject apiUser(User u, boolean auth, String token) { return obj("auth", auth, "token", token, "user", userView(u)); }

  /** Newest followers first, as UserFollower (its text fields are not null). */
  List<JsonObject> followers(User u) {
    List<Follow> l = where(follows, f -> f.followed == u.id);
    l.sort(Comparator.comparing((Follow f) -> f.at).reversed());
    return map(l, f -> {
      JsonObject o = userView(user(f.user));
      for (String k : List.of("first_name", "last_name", "bio", "gender")) if (!o.has(k)) o.addProperty(k, "");
      o.addProperty("followed_date", f.at);
      return o;
    });
  }

  /** A book as the viewer sees it: book_status is the viewer's list for it, the discussion is its book club. */
  JsonObject bookView(Book b, int viewer, boolean withMembers) {
    JsonObject o = GSON.toJsonTree(b).getAsJsonObject();
    o.add("genres", GSON.toJsonTree(map(b.genres, this::genre)));
    o.add("authors", GSON.toJsonTree(map(b.authors, this::author)));
    o.addProperty("average_rating", rating(b));
    String status = null;
    for (Shelf s : shelvesOf(viewer)) if (s.books.contains(b.id) && (status == null || status.equals("recommended"))) status = s.type;
    o.addProperty("book_status", status);
    o.addProperty("recommended", shelved(viewer, "recommended").contains(b.id));
    Discussion d = clubOf(b.id);
    o.add("discussion", GSON.toJsonTree(d == null ? List.of() : List.of(obj("id", d.id, "user_follow", d.members.contains(viewer) ? 1 : 0))));
    if (withMembers) o.add("members", usersView(d == null ? List.of() : d.members));
    return o;
  }

  JsonArray booksView(Collection<Integer> ids, int viewer) {
    JsonArray a = new JsonArray();
    for (int id : ids) a.add(bookView(book(id), viewer, false));
    return a;
  }

  JsonObject listView(Shelf s, int viewer) {
    return obj("id", s.id, "title", s.title, "description", s.description, "type", s.type, "books", booksView(s.books, viewer));
  }

  List<JsonObject> listsView(List<Shelf> lists, int viewer) { return map(lists, s -> listView(s, viewer)); }

  JsonObject discussionList(String type, List<Discussion> ds, int viewer) {
    return obj("id", HOME_LISTS.indexOf(type) + 1, "title", listTitles.getOrDefault(type, type), "type", type, "discussions", map(ds, d ->
        obj("id", d.id, "description", d.description, "follow", d.members.contains(viewer), "is_enabled", d.is_enabled,
            "book", d.book == null ? null : bookView(book(d.book), viewer, false), "membersCount", d.members.size(),
            "members", map(d.members.subList(0, Math.min(5, d.members.size())), m -> obj("id", m, "photo", user(m).photo)))));
  }

  /** The book clubs of one home-feed section, best attended first. */
  List<Discussion> homeSection(User u, String type, Set<Integer> exclude) {
    Set<Integer> following = followingOf(u.id), mine = shelvedAll(u.id);
    Predicate<Discussion> in = type.equals("live") ? d -> d.is_enabled
        : type.equals("joined") ? d -> d.members.contains(u.id)
        : type.equals("profile") ? d -> mine.contains(d.book) || book(d.book).genres.stream().anyMatch(u.genres::contains)
        : type.equals("following") ? d -> d.members.stream().anyMatch(following::contains) : d -> true;
    List<Discussion> l = where(discussions, d -> d.book != null && !exclude.contains(d.book) && in.test(d));
    l.sort(Comparator.comparingInt((Discussion d) -> -d.members.size()).thenComparingInt(d -> d.id));
    return l;
  }

  JsonObject postView(Post p) {
    User a = user(p.user);
    JsonObject o = obj("id", p.id, "message", p.message, "user_id", a.id, "first_name", a.first_name, "last_name", a.last_name,
        "email", a.email, "photo", a.photo, "fcm_token", a.fcm_token, "updated_at", p.updated_at);
    if (p.parent != 0) return o;
    o.addProperty("type", p.type);
    o.addProperty("discussion_id", p.discussion);
    o.add("replies", GSON.toJsonTree(map(where(posts, x -> x.parent == p.id && !x.inactive), this::postView)));
    o.add("Likes", GSON.toJsonTree(map(where(likes, l -> l.post == p.id), l -> obj("id", l.id, "User", obj("id", l.user)))));
    return o;
  }

  JsonObject reviewView(Review r) {
    return obj("id", r.id, "review", r.review, "star_rating", r.rating);
  }

  List<JsonObject> endorsementsView(int user, int book) {
    return map(where(endorsements, e -> e.user == user && e.book == book), e -> obj("id", e.id, "BookBadge", badge(e.badge)));
  }

  /** Progress counts read books ("reading"), read books of the achievement ("book"), or the user's own tick ("challenge"). */
  JsonObject achievementView(Achievement a, int user) {
    List<Integer> read = shelved(user, "read");
    int goal = a.goal == 0 ? Math.max(1, a.books.size()) : a.goal;
    int progress = "reading".equals(a.type) ? read.size() : "book".equals(a.type) ? (int) a.books.stream().filter(read::contains).count()
        : challenges.getOrDefault(user + ":" + a.id, 0) * goal;
    JsonObject o = GSON.toJsonTree(a).getAsJsonObject();
    o.addProperty("goal", goal);
    o.addProperty("progress", progress);
    o.addProperty("completed", progress >= goal ? 1 : 0);
    o.add("books", booksView(a.books, user));
    return o;
  }

  // ---- changes ----

  Shelf shelf(User u, String type, String title, String description) {
    if (!SHELF_TYPES.contains(type)) throw fail(400, "Unknown list type: " + type);
    Shelf s = first(shelves, x -> x.user == u.id && x.type.equals(type));
    if (s == null) {
      shelves.add(s = new Shelf());
      s.id = next(); s.user = u.id; s.type = type;
      label(s, title, description);
    }
    return s;
  }

  /** Gives a list the title and description that ListCreate uses for its type, unless they are set. */
  void label(Shelf s, String title, String description) {
    s.title = Objects.toString(title, Objects.toString(s.title, SHELF_TITLES.get(SHELF_TYPES.indexOf(s.type))));
    s.description = Objects.toString(description, Objects.toString(s.description, "user's " + s.title.toLowerCase() + " list"));
  }

  void shelve(Shelf s, int bookId) {
    if (s.books.contains(book(bookId).id)) return;
    s.books.add(bookId);
    added.put(s.id + ":" + bookId, System.currentTimeMillis());
  }

  void notify(int user, String title, String description, User from, String section, String type, int pushId) {
    Note n = new Note();
    n.id = next(); n.user_id = user; n.title = title; n.description = description; n.avatar = from.photo;
    n.section = section; n.type = type; n.push_id = pushId; n.created_at = iso(System.currentTimeMillis());
    notifications.add(n);
  }

  void endorse(User u, Book b, List<Integer> badgeIds) {
    for (int id : badgeIds) {
      if (first(endorsements, e -> e.user == u.id && e.book == b.id && e.badge == badge(id).id) != null) continue;
      Endorsement e = new Endorsement();
      e.id = next(); e.user = u.id; e.book = b.id; e.badge = id;
      endorsements.add(e);
    }
  }

  User createUser(String email, String first, String last, String photo, String gender, int age) {
    User u = new User();
    u.id = next(); u.email = email; u.first_name = first; u.last_name = last; u.gender = gender; u.age = age;
    u.photo = photo == null || photo.isEmpty() ? base + "img/photo/" + colour(email) + ".png" : photo;
    users.add(u);
    return u;
  }

  static Account account(String uid, String email, String password) {
    Account a = new Account();
    a.uid = uid; a.email = email; a.password = password;
    return a;
  }

  String customToken(User u) {
    Account a = accountByEmail(u.email);
    if (a == null) accounts.add(a = account("uid" + u.id, u.email, null));
    // Custom tokens here are random strings that never expire and can be used again and again,
    // whereas Firebase custom tokens are signed JWTs that expire after an hour.
    String t = "ct." + token(16);
    customTokens.put(t, a.uid);
    return t;
  }

  /** Finds a book by title or adds it (and its author) to the catalogue. */
  Book catalogue(String title, String author, int pages, String pubDate, String description) {
    Book b = first(books, x -> x.title.equalsIgnoreCase(title.trim()));
    if (b != null) return b;
    books.add(b = new Book());
    b.id = next(); b.title = title.trim(); b.pages = pages; b.pub_date = pubDate; b.description = description;
    b.cover_photo = base + "img/cover/" + colour(title) + ".png";
    if (author != null && !author.isBlank()) {
      String n = author.trim(), first = n.contains(" ") ? n.substring(0, n.lastIndexOf(' ')) : "", last = n.substring(n.lastIndexOf(' ') + 1);
      Author a = first(authors, x -> first.equalsIgnoreCase(x.first_name) && last.equalsIgnoreCase(x.last_name));
      if (a == null) {
        authors.add(a = new Author());
        a.id = next(); a.first_name = first; a.last_name = last;
      }
      b.authors.add(a.id);
    }
    return b;
  }

  /** Puts one imported book on the user's list for its Goodreads shelf, in the shape of BookImportResponse. */
  JsonObject importBook(User u, String title, String author, String shelf, int pages, String pubDate, String description) {
    int before = books.size();
    Book b = catalogue(title, author, pages, pubDate, description);
    String type = GOODREADS_SHELVES.get(or(shelf).trim().toLowerCase());
    if (type != null) shelve(shelf(u, type, null, null), b.id);
    return obj("book_title", b.title, "book_id", b.id, "is_new", books.size() > before, "status", type == null ? "skipped" : "success");
  }

  /** A GoodReadsImport summing up the imported books. */
  static JsonObject imported(List<JsonObject> results) {
    long done = results.stream().filter(o -> o.get("status").getAsString().equals("success")).count();
    return obj("title", "Import finished", "message", done + " of " + results.size() + " books added to your lists", "imported", done, "total", results.size());
  }

  void requireGoodreads(User u) {
    if (first(goodreadsAuth, x -> x.user_id == u.id && x.auth_state.equals("access")) == null)
      throw new HttpError(401, obj("title", "Goodreads is not connected", "message", "Connect your Goodreads account first", "imported", 0, "total", 0));
  }

  /** Builds one of the user's recommended lists afresh from the catalogue and the other readers' lists. */
  Shelf recommend(User u, String type) {
    Set<Integer> mine = shelvedAll(u.id);
    mine.addAll(shelved(u.id, "not for me"));
    List<Book> pick;
    if (type.equals("personalized")) {
      pick = where(books, b -> !mine.contains(b.id) && b.genres.stream().anyMatch(u.genres::contains));
      pick.sort(Comparator.comparingDouble(b -> -Double.parseDouble(Objects.toString(rating(b), "0"))));
    } else if (type.equals("communityreads")) {
      Set<Integer> circle = followingOf(u.id);
      if (circle.isEmpty()) circle = users.stream().map(x -> x.id).filter(id -> id != u.id).collect(Collectors.toSet());
      Map<Integer, Integer> count = new HashMap<>();
      for (int other : circle) for (int b : shelvedAll(other)) if (!mine.contains(b)) count.merge(b, 1, Integer::sum);
      pick = map(count.keySet(), this::book);
      pick.sort(Comparator.comparingInt((Book b) -> -count.get(b.id)).thenComparingInt(b -> b.id));
    } else if (type.equals("upcoming")) {
      String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
      pick = where(books, b -> b.pub_date != null && b.pub_date.compareTo(today) > 0 && !mine.contains(b.id));
      pick.sort(Comparator.comparing((Book b) -> b.pub_date));
    } else throw fail(400, "Unknown recommended list type: " + type);
    recommended.removeIf(s -> s.user == u.id && s.type.equals(type));
    Shelf s = new Shelf();
    List<String> titles = recommendedTitles.getOrDefault(type, List.of(type, ""));
    s.id = next(); s.user = u.id; s.type = type; s.title = titles.get(0); s.description = titles.get(1);
    s.books = map(pick.subList(0, Math.min(10, pick.size())), b -> b.id);
    recommended.add(s);
    return s;
  }

  /**
   * As ComPostEditFragment sends them: replyId is the post replied to (on /reply), postId the post or
   * reply being edited; empty ids create.
   */
  Object writePost(Req r, boolean reply) {
    Discussion d = discussion(r.i(0));
    JsonObject b = r.json();
    User u = user(integer(b, "userId"));
    String replyId = or(str(b, "replyId")), editId = or(str(b, "postId"));
    Post p;
    if (editId.matches("[1-9]\\d*")) p = post(Integer.parseInt(editId));
    else {
      Post parent = reply ? post(Integer.parseInt(replyId)) : null;
      posts.add(p = new Post());
      p.id = next(); p.discussion = d.id; p.user = u.id;
      if (parent != null) {
        p.parent = parent.id;
        if (parent.user != u.id) notify(parent.user, "New reply", name(u) + " replied to your post", u, "community", "post", parent.id);
      }
    }
    if (p.discussion != d.id) throw fail(404, "Post " + p.id + " is not in discussion " + d.id);
    p.message = str(b, "message");
    if (!reply) p.type = str(b, "type");
    p.updated_at = iso(System.currentTimeMillis());
    return postView(p);
  }

  // ---- small utilities ----

  static String iso(long t) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(t));
  }

  static String colour(String s) { return String.format("%06x", (s.hashCode() & 0x9f9f9f) + 0x303030); }

  String token(int bytes) {
    byte[] b = new byte[bytes];
    random.nextBytes(b);
    return hex(b);
  }

  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02x", x));
    return s.toString();
  }

  static String or(String s) { return s == null ? "" : s; }

  static String str(JsonObject o, String k) {
    JsonElement e = o.get(k);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  static int integer(JsonObject o, String k) {
    if (!o.has(k)) throw fail(400, k + " is required");
    return o.get(k).getAsInt();
  }

  static List<Integer> ints(JsonObject o, String k) {
    return o.has(k) ? map(GSON.fromJson(o.get(k), List.class), n -> ((Number) n).intValue()) : new ArrayList<>();
  }

  /** The named claim of an HS256 JWT made by jjwt's signWith(HS256, key bytes); 401 unless the signature holds. */
  static String jwtClaim(String jwt, String key, String claim) {
    String[] p = or(jwt).split("\\.");
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
      Base64.Decoder d = Base64.getUrlDecoder();
      if (p.length == 3 && MessageDigest.isEqual(mac.doFinal((p[0] + "." + p[1]).getBytes(UTF_8)), d.decode(p[2]))
          && "HS256".equals(str(GSON.fromJson(new String(d.decode(p[0]), UTF_8), JsonObject.class), "alg")))
        return str(GSON.fromJson(new String(d.decode(p[1]), UTF_8), JsonObject.class), claim);
    } catch (java.security.GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    throw new HttpError(401, obj("code", "auth/invalid-credential", "message", "Bad password token"));
  }

  static String sha512(String s) {
    try {
      return hex(MessageDigest.getInstance("SHA-512").digest(s.getBytes(UTF_8)));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  static List<List<String>> csv(String text) {
    List<List<String>> rows = new ArrayList<>();
    List<String> row = new ArrayList<>();
    StringBuilder f = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i <= text.length(); i++) {
      char c = i < text.length() ? text.charAt(i) : '\n';
      if (quoted && c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') f.append(text.charAt(++i));
      else if (c == '"') quoted = !quoted;
      else if (quoted || (c != ',' && c != '\n' && c != '\r')) f.append(c);
      else if (c != '\r') {
        row.add(f.toString());
        f.setLength(0);
        if (c == '\n') {
          if (row.size() > 1 || !row.get(0).isEmpty()) rows.add(row);
          row = new ArrayList<>();
        }
      }
    }
    return rows;
  }

  // ---- routing ----

  interface Handler { Object on(Req r); }

  void on(String method, String pattern, Handler h) { routes.add(new Object[] {method, pattern.split("/"), h}); }

  Object handle(Req r, String sub) {
    String[] seg = sub.split("/", -1);
    for (Object[] route : routes) {
      String[] pat = (String[]) route[1];
      if (!r.is((String) route[0]) || pat.length != seg.length) continue;
      List<String> params = new ArrayList<>();
      for (int i = 0; i < pat.length && params != null; i++) {
        String s = URLDecoder.decode(seg[i].replace("+", "%2B"), UTF_8);
        if (pat[i].equals("{}")) params.add(s);
        else if (!pat[i].equals(s)) params = null;
      }
      if (params == null) continue;
      r.params = params.toArray(new String[0]);
      return ((Handler) route[2]).on(r);
    }
    throw fail(404, "No such endpoint: " + r.method + " /v1/" + sub);
  }

  private void routes() {
    // Users
    on("GET", "users", r -> {
      String q = or(r.q("search")).trim().toLowerCase();
      return map(where(users, u -> (name(u) + " " + or(u.username) + " " + u.email).toLowerCase().contains(q)), this::userView);
    });
    on("GET", "users/id/{}", r -> { User u = user(r.i(0)); return apiUser(u, viewerId(r) == u.id, ""); });
    on("GET", "users/{}", r -> {
      User u = userByEmail(r.s(0));
      if (u == null) throw fail(404, "User " + r.s(0) + " not found");
      return apiUser(u, viewerId(r) == u.id, "");
    });
    on("POST", "users", r -> { // find or create; the token signs the app in to Firebase
      JsonObject b = r.json();
      String email = str(b, "email");
      if (email == null || !email.contains("@")) throw fail(400, "A valid email is required");
      User u = userByEmail(email);
      if (u == null) u = createUser(email, str(b, "firstName"), str(b, "lastName"), str(b, "photo"), str(b, "gender"), b.has("age") ? integer(b, "age") : 0);
      return apiUser(u, true, customToken(u));
    });
    on("PUT", "users/{}", r -> { // a map of fields; empty names (sent along with an FCM token) are left alone
      User u = user(r.i(0));
      JsonObject b = r.json();
      String username = str(b, "username");
      if (username != null && first(users, x -> x != u && username.equalsIgnoreCase(x.username)) != null)
        throw fail(409, "Username " + username + " is already taken");
      for (String k : b.keySet()) {
        String v = or(str(b, k));
        if (k.equals("username")) u.username = v;
        else if (k.equals("firstName") && !v.isEmpty()) u.first_name = v;
        else if (k.equals("lastName") && !v.isEmpty()) u.last_name = v;
        else if (k.equals("bio")) u.bio = v;
        else if (k.equals("gender")) u.gender = v;
        else if (k.equals("age")) u.age = Integer.parseInt(v);
        else if (k.equals("fcmToken")) u.fcm_token = v;
        else if (k.equals("onboarding_completed")) u.onboarding_completed = Boolean.parseBoolean(v);
        else if (SOCIAL.contains(k)) u.social_media.put(k, v);
      }
      return userView(u);
    });
    on("POST", "users/firebaseCreate", r -> {
      JsonObject b = r.json();
      String email = or(str(b, "email"));
      if (b.has("signature")) { // step 1: a signed request for an access token
        long ts = b.get("timestamp").getAsLong();
        if (!sha512(AUTH_SECRET + "||" + ts + "||" + email).equals(str(b, "signature")) || Math.abs(System.currentTimeMillis() - ts) > 600_000)
          throw new HttpError(401, obj("code", "auth/invalid-signature", "message", "Signature mismatch"));
        String token = token(32);
        signups.put(token, email);
        return obj("accessToken", token);
      }
      String token = or(str(b, "accessToken")); // step 2: the account, its password signed with that token
      if (!email.equalsIgnoreCase(signups.get(token)))
        throw new HttpError(401, obj("code", "auth/invalid-access-token", "message", "Unknown access token for " + email));
      String password = jwtClaim(str(b, "password"), token, "password");
      if (accountByEmail(email) != null) throw new HttpError(400, obj("code", "auth/uid-already-exists", "message", "An account already exists for " + email));
      if (password == null || password.length() < 6) throw new HttpError(400, obj("code", "auth/invalid-password", "message", "The password must have 6 characters or more"));
      signups.remove(token);
      User u = userByEmail(email);
      if (u == null) u = createUser(email, str(b, "firstName"), str(b, "lastName"), null, str(b, "gender"), 0);
      accounts.add(account("uid" + u.id, email, password));
      return apiUser(u, true, customToken(u));
    });
    on("GET", "users/{}/suggestedusers", r -> { // not yet followed, most genres in common first
      User u = user(r.i(0));
      Set<Integer> following = followingOf(u.id);
      List<User> l = where(users, x -> x.id != u.id && !following.contains(x.id));
      l.sort(Comparator.comparingLong((User x) -> -x.genres.stream().filter(u.genres::contains).count()).thenComparingInt(x -> x.id));
      return map(l.subList(0, Math.min(10, l.size())), this::userView);
    });
    on("POST", "users/{}/photo", r -> {
      User u = user(r.i(0));
      Map<String, String> parts = r.parts();
      if (!parts.containsKey("file")) throw fail(400, "The file part is missing");
      String name = u.id + "-" + next() + (or(parts.get("file.filename")).toLowerCase().endsWith(".png") ? ".png" : ".jpg");
      uploads.put(name, parts.get("file").getBytes(ISO_8859_1));
      u.photo = base + "img/upload/" + name;
      return userView(u);
    });

    // Lists of books
    on("GET", "users/{}/userbooklists", r -> {
      User u = user(r.i(0));
      return listsView(shelvesOf(u.id), r.q("loggedUser") == null ? u.id : user(r.qi("loggedUser", 0)).id);
    });
    on("PUT", "users/{}/userbooklists", r -> {
      User u = user(r.i(0));
      JsonObject b = r.json();
      Shelf s = shelf(u, or(str(b, "type")), str(b, "title"), str(b, "description"));
      for (int id : ints(b, "books")) shelve(s, id);
      return listView(s, u.id);
    });
    on("DELETE", "userbooklists/{}/books/{}", r -> {
      int listId = r.i(0), bookId = r.i(1);
      Shelf s = find(shelves, x -> x.id == listId, "List " + listId);
      if (!s.books.remove((Integer) bookId)) throw fail(404, "Book " + bookId + " is not in list " + listId);
      return listView(s, s.user);
    });
    on("GET", "users/{}/recommendedbooklists", r -> { User u = user(r.i(0)); return listsView(where(recommended, s -> s.user == u.id), u.id); });
    on("PUT", "recommendedbooklists/{}", r -> {
      JsonObject b = r.json();
      User u = user(integer(b, "userId"));
      if (!u.email.equalsIgnoreCase(str(b, "email"))) throw fail(403, "The email is not the user's");
      return listView(recommend(u, r.s(0)), u.id);
    });
    on("GET", "curatedlists/{}", r -> listsView(curated, user(r.i(0)).id));
    on("GET", "curatedlists/{}/show", r -> { int id = r.i(0); return listView(find(curated, s -> s.id == id, "List " + id), viewerId(r)); });
    on("GET", "books/common", r -> {
      User a = user(r.qi("user1", 0)), b = user(r.qi("user2", 0));
      Set<Integer> common = shelvedAll(a.id);
      common.retainAll(shelvedAll(b.id));
      return booksView(common, a.id);
    });

    // Books, genres, badges
    on("GET", "books", r -> { // type author, title or genre matches that alone; none matches titles and authors
      String q = or(r.q("search")).trim().toLowerCase(), type = or(r.q("type"));
      if (q.isEmpty()) return List.of();
      return booksView(map(where(books, b -> {
        boolean title = b.title.toLowerCase().contains(q);
        boolean author = b.authors.stream().map(this::author).anyMatch(a -> (a.first_name + " " + a.last_name).toLowerCase().contains(q));
        boolean genre = b.genres.stream().map(this::genre).anyMatch(g -> g.name.toLowerCase().contains(q));
        return type.equals("author") ? author : type.equals("title") ? title : type.equals("genre") ? genre : title || author;
      }), b -> b.id), viewerId(r));
    });
    on("GET", "books/{}/users/{}", r -> { Book b = book(r.i(0)); return bookView(b, user(r.i(1)).id, true); });
    on("GET", "books/authors/{}", r -> { Author a = author(r.i(0)); return booksView(map(where(books, b -> b.authors.contains(a.id)), b -> b.id), viewerId(r)); });
    on("GET", "books/genres/{}", r -> { Genre g = genre(r.i(0)); return booksView(map(where(books, b -> b.genres.contains(g.id)), b -> b.id), viewerId(r)); });
    on("GET", "books/{}/readers", r -> {
      Book b = book(r.i(0));
      return map(where(users, u -> shelved(u.id, "reading").contains(b.id) || shelved(u.id, "read").contains(b.id)), this::userView);
    });
    on("POST", "books/scrapebook", r -> { // a Goodreads book page, looked up in the Goodreads stand-in's catalogue
      JsonObject b = r.json();
      Matcher m = Pattern.compile("goodreads\\.com/book/show/(\\d+)").matcher(or(str(b, "url")));
      if (!"goodreads".equals(str(b, "source")) || !m.find()) throw fail(400, "Not a Goodreads book link");
      GrBook g = find(goodreadsBooks, x -> x.grId == Integer.parseInt(m.group(1)), "Goodreads book " + m.group(1));
      return bookView(catalogue(g.title, g.author, g.pages, g.pub_date, g.description), viewerId(r), false);
    });
    on("GET", "genres", r -> r.q("userId") == null ? genres : obj("genres", genres, "userGenres", map(user(r.qi("userId", 0)).genres, this::genre)));
    on("POST", "users/{}/genres", r -> {
      User u = user(r.i(0));
      for (int g : ints(r.json(), "genres")) if (!u.genres.contains(genre(g).id)) u.genres.add(g);
      return map(u.genres, this::genre);
    });
    on("DELETE", "users/{}/genres", r -> { User u = user(r.i(0)); u.genres.removeAll(ints(r.json(), "genres")); return map(u.genres, this::genre); });
    on("GET", "badges", r -> badges);
    on("POST", "users/{}/bookbadges", r -> {
      User u = user(r.i(0));
      for (int b : ints(r.json(), "bookbadges")) if (!u.bookbadges.contains(badge(b).id)) u.bookbadges.add(b);
      return map(u.bookbadges, this::badge);
    });
    on("DELETE", "users/{}/bookbadges", r -> { User u = user(r.i(0)); u.bookbadges.removeAll(ints(r.json(), "bookbadges")); return map(u.bookbadges, this::badge); });
    on("GET", "books/{}/bookbadges", r -> { // how many readers endorsed the book with each badge
      Book b = book(r.i(0));
      Map<Integer, Integer> count = new HashMap<>();
      for (Endorsement e : where(endorsements, e -> e.book == b.id)) count.merge(e.badge, 1, Integer::sum);
      List<Integer> ids = new ArrayList<>(count.keySet());
      ids.sort(Comparator.comparingInt((Integer id) -> -count.get(id)).thenComparingInt(id -> id));
      return map(ids, id -> obj("count", count.get(id), "BookBadge", badge(id)));
    });

    // Reading progress, ratings, reviews, endorsements
    on("GET", "users/{}/readingprogress/{}", r -> obj("progress", progress.getOrDefault(user(r.i(0)).id + ":" + book(r.i(1)).id, 0)));
    on("PUT", "users/{}/readingprogress/{}", r -> {
      int p = integer(r.json(), "progress");
      progress.put(user(r.i(0)).id + ":" + book(r.i(1)).id, p);
      return obj("progress", p);
    });
    on("PUT", "users/{}/book/{}", r -> { // a review: text, star rating and endorsements, each when given
      User u = user(r.i(0));
      Book b = book(r.i(1));
      JsonObject body = r.json();
      Review rv = review(u.id, b.id, true);
      String text = str(body, "review");
      if (text != null && !text.isEmpty()) rv.review = text;
      if (body.has("scoreId") && body.get("scoreId").getAsDouble() >= 0.5) rv.rating = body.get("scoreId").getAsDouble();
      endorse(u, b, ints(body, "endorsements"));
      return obj("review", reviewView(rv), "User", userView(u));
    });
    on("GET", "books/{}/reviews", r -> {
      Book b = book(r.i(0));
      List<Review> l = where(reviews, x -> x.book == b.id && (!or(x.review).isEmpty() || x.rating != null));
      l.sort(Comparator.comparingInt((Review x) -> -x.id));
      return map(l, x -> { JsonObject o = reviewView(x); o.add("User", userView(user(x.user))); return o; });
    });
    on("GET", "reviews/{}/books/{}", r -> {
      User u = user(r.i(0));
      Review rv = review(u.id, book(r.i(1)).id, false);
      return obj("review", rv == null ? null : reviewView(rv), "User", userView(u));
    });
    on("GET", "users/{}/bookendorsements/{}", r -> endorsementsView(user(r.i(0)).id, book(r.i(1)).id));

    // Follows and notifications
    on("POST", "usersfollowing", r -> {
      JsonObject b = r.json();
      User u = user(integer(b, "userId")), f = user(integer(b, "followedId"));
      if (u != f && first(follows, x -> x.user == u.id && x.followed == f.id) == null) {
        Follow x = new Follow();
        x.user = u.id; x.followed = f.id; x.at = iso(System.currentTimeMillis());
        follows.add(x);
        notify(f.id, "New follower", name(u) + " started following you", u, "profile", "follow", u.id);
      }
      return new JsonObject();
    });
    on("DELETE", "usersfollowing/{}/delete/{}", r -> {
      int u = user(r.i(0)).id, f = user(r.i(1)).id;
      if (!follows.removeIf(x -> x.user == u && x.followed == f)) throw fail(404, "User " + u + " does not follow " + f);
      return new JsonObject();
    });
    on("GET", "usersfollowing/{}/followers", r -> followers(user(r.i(0))));
    on("GET", "usersfollowing/{}/following", r -> { User u = user(r.i(0)); return usersView(map(where(follows, f -> f.user == u.id), f -> f.followed)); });
    on("GET", "notifications/{}", r -> {
      User u = user(r.i(0));
      List<Note> l = where(notifications, n -> n.user_id == u.id);
      l.sort(Comparator.comparingInt((Note n) -> -n.id));
      return l;
    });

    // Book clubs (discussions) and the community feed
    on("POST", "home/discussions/{}", r -> { // one page of one home section, leaving out the books in the body's exclude
      User u = user(r.i(0));
      String type = r.q("listType");
      if (!HOME_LISTS.contains(type)) throw fail(400, "Unknown listType: " + type);
      int per = Math.max(1, r.qi("perPage", 10));
      List<Discussion> l = homeSection(u, type, new HashSet<>(ints(r.json(), "exclude")));
      int from = Math.min(l.size(), (Math.max(1, r.qi("page", 1)) - 1) * per);
      return discussionList(type, l.subList(from, Math.min(l.size(), from + per)), u.id);
    });
    on("GET", "discussions/{}", r -> map(where(discussions, d -> d.type.equals(r.s(0))), d -> {
      List<Post> top = where(posts, p -> p.discussion == d.id && p.parent == 0 && !p.inactive);
      top.sort(Comparator.comparingInt((Post p) -> -p.id));
      return obj("id", d.id, "description", d.description, "type", d.type, "Posts", map(top, this::postView));
    }));
    on("GET", "discussions/{}/members", r -> usersView(discussion(r.i(0)).members));
    on("POST", "discussions/{}/follow", r -> {
      Discussion d = discussion(r.i(0));
      User u = user(integer(r.json(), "userId"));
      if (!d.members.contains(u.id)) d.members.add(u.id);
      return new JsonObject();
    });
    on("DELETE", "discussions/{}/unfollow/{}", r -> {
      Discussion d = discussion(r.i(0));
      if (!d.members.remove((Integer) user(r.i(1)).id)) throw fail(404, "User " + r.s(1) + " is not in discussion " + d.id);
      return new JsonObject();
    });
    on("POST", "discussions/book/{}/user/{}", r -> { // the book's club, made on first use; its creator joins it
      Book b = book(r.i(0));
      User u = user(r.i(1));
      Discussion d = clubOf(b.id);
      if (d == null) {
        discussions.add(d = new Discussion());
        d.id = next(); d.book = b.id; d.description = "Book club for " + b.title;
      }
      if (!d.members.contains(u.id)) d.members.add(u.id);
      return obj("discussion_id", d.id);
    });
    on("GET", "post/{}", r -> postView(post(r.i(0))));
    on("PUT", "discussions/{}/post", r -> writePost(r, false));
    on("PUT", "discussions/{}/reply", r -> writePost(r, true));
    on("PUT", "discussions/{}/posts/{}", r -> { // hides a post or a reply
      Post p = post(r.i(1));
      if (p.discussion != discussion(r.i(0)).id) throw fail(404, "Post " + p.id + " is not in discussion " + r.s(0));
      p.inactive = true;
      return obj("id", p.id, "active", false);
    });
    on("PUT", "likes/like", r -> {
      JsonObject b = r.json();
      Post p = post(integer(b, "postId"));
      User u = user(integer(b, "userId"));
      Like l = first(likes, x -> x.post == p.id && x.user == u.id);
      if (l == null) {
        likes.add(l = new Like());
        l.id = next(); l.post = p.id; l.user = u.id;
        if (p.user != u.id) notify(p.user, "New like", name(u) + " liked your post", u, "community", "post", p.id);
      }
      return obj("id", l.id, "post_id", l.post, "user_id", l.user);
    });
    on("DELETE", "likes/{}", r -> {
      int id = r.i(0);
      likes.remove(find(likes, l -> l.id == id, "Like " + id));
      return new Raw(200, "text/plain", "deleted".getBytes(UTF_8), null);
    });
    on("POST", "broadcast/chat", r -> { // a push to the club's other members, recorded, and a notification each
      JsonObject b = r.json();
      Discussion d = discussion(integer(b, "discussionId"));
      User from = user(integer(b, "userId"));
      List<Integer> to = where(d.members, m -> m != from.id);
      for (int m : to) notify(m, str(b, "title"), str(b, "message"), from, "home", "discussion", d.id);
      recordPush(obj("discussionId", d.id, "userId", from.id, "title", str(b, "title"), "message", str(b, "message"), "recipients", to,
          "tokens", map(where(to, m -> user(m).fcm_token != null), m -> user(m).fcm_token)));
      return new JsonObject();
    });

    // Goodreads: the OAuth token exchange and the imports
    on("POST", "authentication/generateToken", r -> {
      JsonObject b = r.json();
      User u = user(integer(b, "userId"));
      String type = or(str(b, "authTokenType")), tok = str(b, "authAccessToken"), secret = str(b, "authTokenSecret");
      GrAuth a;
      if (type.equals("request")) {
        goodreadsAuth.add(a = new GrAuth());
        a.id = next(); a.user_id = u.id; a.auth_state = "request"; a.auth_access_token = token(16); a.auth_token_secret = token(16);
        a.authorization_url = base + "goodreads/oauth/authorize?oauth_token=" + a.auth_access_token;
        return a;
      }
      a = first(goodreadsAuth, x -> x.user_id == u.id && x.auth_state.equals("request") && x.auth_access_token.equals(tok) && x.auth_token_secret.equals(secret));
      if (!type.equals("access") || a == null || !a.authorized) throw fail(401, "The request token was not authorized");
      goodreadsAuth.removeIf(x -> x.user_id == u.id && x.auth_state.equals("access"));
      // Every user who connects gets the one seeded Goodreads account, whereas Goodreads would
      // link whichever account signed in.
      a.auth_state = "access"; a.auth_access_token = token(16); a.auth_token_secret = token(16); a.authorization_url = ""; a.auth_user_id = goodreadsUser;
      return a;
    });
    on("GET", "authentication/{}/goodreads", r -> {
      User u = user(r.i(0));
      GrAuth a = first(goodreadsAuth, x -> x.user_id == u.id && x.auth_state.equals("access"));
      if (a == null) (a = new GrAuth()).user_id = u.id;
      return a;
    });
    on("GET", "users/{}/source/goodreads/getbooktotal", r -> {
      User u = user(r.i(0));
      requireGoodreads(u);
      return obj("book_total", where(goodreadsBooks, g -> g.shelf != null).size());
    });
    on("POST", "users/{}/source/{}/importbooks", r -> { // a Goodreads CSV export, or the connected Goodreads library 
      User u = user(r.i(0));
      if (r.multipart()) {
        Map<String, String> parts = r.parts();
        List<List<String>> rows = csv(new String(or(parts.get("file")).getBytes(ISO_8859_1), UTF_8));
        List<String> head = rows.isEmpty() ? List.of() : map(rows.get(0), String::trim);
        int title = head.indexOf("Title"), author = head.indexOf("Author"), shelf = head.indexOf("Exclusive Shelf"), pages = head.indexOf("Number of Pages");
        if (title < 0) throw new HttpError(400, obj("title", "Import failed", "message", "The file has no Title column", "imported", 0, "total", 0));
        Function<List<String>, Function<Integer, String>> cell = row -> i -> i >= 0 && i < row.size() ? row.get(i).trim() : "";
        return imported(map(where(rows.subList(1, rows.size()), row -> !cell.apply(row).apply(title).isEmpty()), row -> {
          String p = cell.apply(row).apply(pages);
          return importBook(u, cell.apply(row).apply(title), cell.apply(row).apply(author), cell.apply(row).apply(shelf), p.matches("\\d+") ? Integer.parseInt(p) : 0, null, null);
        }));
      }
      if (!r.s(1).equals("goodreads")) throw fail(404, "Unknown source " + r.s(1));
      requireGoodreads(u);
      return imported(map(where(goodreadsBooks, g -> g.shelf != null), g -> importBook(u, g.title, g.author, g.shelf, g.pages, g.pub_date, g.description)));
    });

    // Achievements, the club poll, year in review
    on("GET", "achievements/{}", r -> { User u = user(r.i(0)); return map(where(achievements, a -> a.is_active == 1), a -> achievementView(a, u.id)); });
    on("PUT", "achievements/{}", r -> { // only challenges are ticked by hand
      User u = user(r.i(0));
      JsonObject b = r.json();
      int id = integer(b, "achievementId");
      Achievement a = find(achievements, x -> x.id == id, "Achievement " + id);
      if (!"challenge".equals(a.type)) throw fail(400, "Achievement " + id + " is not a challenge");
      challenges.put(u.id + ":" + a.id, integer(b, "completed") > 0 ? 1 : 0);
      return achievementView(a, u.id);
    });
    on("GET", "bookclubpoll/currentpoll", r -> obj("id", poll.id));
    on("POST", "bookclubpoll/{}/suggest", r -> { // one vote a reader, for up to three books
      User u = requireViewer(r);
      if (r.i(0) != poll.id) throw fail(404, "Poll " + r.s(0) + " is not open");
      List<Integer> ids = where(ints(r.json(), "bookIds"), id -> id != -1); // the app sends -1 for an empty slot
      for (int id : ids) book(id);
      if (ids.isEmpty() || ids.size() > 3) throw fail(400, "Pick one to three books");
      if (votes.containsKey(u.id)) throw fail(409, "You already voted in this poll");
      votes.put(u.id, ids);
      return obj("poll_id", poll.id, "bookIds", ids);
    });
    on("GET", "bookclubpoll/currentuservotes", r -> {
      User u = requireViewer(r);
      return map(votes.getOrDefault(u.id, List.of()), b -> obj("poll_id", poll.id, "user_id", u.id, "book_id", b));
    });
    on("GET", "bookclubs/trending", r -> { // the poll's books and the voted ones, most votes first
      Map<Integer, Integer> count = new HashMap<>();
      for (List<Integer> v : votes.values()) for (int b : v) count.merge(b, 1, Integer::sum);
      List<Integer> ids = new ArrayList<>(new LinkedHashSet<>(poll.trending));
      for (int b : count.keySet()) if (!ids.contains(b)) ids.add(b);
      List<Integer> order = new ArrayList<>(ids);
      ids.sort(Comparator.comparingInt((Integer b) -> -count.getOrDefault(b, 0)).thenComparingInt(order::indexOf));
      int viewer = viewerId(r);
      return map(ids, b -> obj("Book", bookView(book(b), viewer, false)));
    });
    on("GET", "yearinreview/{}/users/{}/authors", r -> { // authors of the books put on the user's lists that year, most books first
      int year = r.i(0);
      User u = user(r.i(1));
      Map<Integer, Set<Integer>> byAuthor = new LinkedHashMap<>();
      Map<Integer, String> listOf = new HashMap<>();
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      for (Shelf s : shelvesOf(u.id)) for (int b : s.books) {
        c.setTimeInMillis(added.getOrDefault(s.id + ":" + b, 0L));
        if (s.type.equals("not for me") || c.get(Calendar.YEAR) != year) continue;
        listOf.putIfAbsent(b, s.type);
        for (int a : book(b).authors) byAuthor.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
      }
      List<Integer> ids = new ArrayList<>(byAuthor.keySet());
      ids.sort(Comparator.comparingInt((Integer a) -> -byAuthor.get(a).size()));
      return map(ids.subList(0, Math.min(Math.max(0, r.qi("top", 10)), ids.size())), a -> {
        Author au = author(a);
        Book b = book(byAuthor.get(a).iterator().next());
        return obj("authors_count", byAuthor.get(a).size(), "author_id", a, "first_name", au.first_name, "last_name", au.last_name,
            "book_id", b.id, "list_type", listOf.get(b.id), "cover_photo", b.cover_photo);
      });
    });
  }

  // ---- Firebase Auth accounts: the app's FirebaseAuth stand-in calls these ----

  Object account(String op, JsonObject b) {
    String email = or(str(b, "email")), password = str(b, "password");
    Account a = op.equals("link") ? accountById(str(b, "uid")) : op.equals("signInWithCustomToken") ? accountById(customTokens.get(str(b, "token"))) : accountByEmail(email);
    if (a == null) throw new HttpError(400, obj("error", op.equals("link") ? "USER_NOT_FOUND" : op.equals("signInWithCustomToken") ? "INVALID_CUSTOM_TOKEN" : "EMAIL_NOT_FOUND"));
    switch (op) {
      case "signInWithPassword":
        if (a.password == null || !a.password.equals(password)) throw new HttpError(400, obj("error", "INVALID_PASSWORD"));
      case "signInWithCustomToken":
        return session(a);
      case "sendPasswordReset":
        recordPasswordReset(a.email);
        return new JsonObject();
      case "link":
        Account other = accountByEmail(email);
        if (!email.contains("@") || (other != null && other != a)) throw new HttpError(400, obj("error", "EMAIL_EXISTS"));
        if (a.password != null) throw new HttpError(400, obj("error", "PROVIDER_ALREADY_LINKED"));
        if (password == null || password.length() < 6) throw new HttpError(400, obj("error", "WEAK_PASSWORD"));
        a.email = email;
        a.password = password;
        return session(a);
      default:
        throw new HttpError(404, obj("error", "UNKNOWN_OPERATION"));
    }
  }

  JsonObject session(Account a) {
    // ID tokens here are random strings that stay valid for the life of the server, whereas
    // Firebase issues signed JWTs that expire after an hour.
    String t = "it." + token(16);
    idTokens.put(t, a.uid);
    User u = userByEmail(a.email);
    return obj("uid", a.uid, "email", a.email, "displayName", u == null ? null : name(u), "photoUrl", u == null ? null : u.photo, "idToken", t);
  }

  /** The Goodreads sign-in page at a request token's authorization_url; allowing redirects to the app's callback. */
  Raw goodreadsAuthorize(Req r) {
    String tok = or(r.q("oauth_token"));
    GrAuth a = find(goodreadsAuth, x -> x.auth_state.equals("request") && x.auth_access_token.equals(tok), "Request token");
    if (r.is("POST")) {
      // A POST alone authorizes the request token, whereas the real Goodreads page first has the
      // user sign in.
      a.authorized = true;
      return new Raw(302, "text/plain", new byte[0], base + "v1/authentication/goodreads/callback?authorize=1&oauth_token=" + tok);
    }
    String page = "<!DOCTYPE html><html><body><h3>Goodreads (stand-in)</h3><p>Let QualaNor read the shelves of " + goodreadsUser
        + "?</p><form method=\"post\" action=\"authorize?oauth_token=" + tok + "\"><button type=\"submit\">Allow access</button></form></body></html>";
    return new Raw(200, "text/html; charset=utf-8", page.getBytes(UTF_8), null);
  }

  // ---- Feedly: collections, and the entries of a feed or collection, newest first, paged by continuation ----

  Object feedly(Req r, String sub) {
    // Any non-blank token after "OAuth " passes, whereas Feedly accepts only tokens it has issued.
    if (!or(r.header("Authorization")).matches("OAuth \\S+")) throw new HttpError(401, obj("errorCode", 401, "errorMessage", "token required"));
    if (sub.equals("collections")) return feedlyCollections;
    String id = or(r.q("streamId")), cont = or(r.q("continuation"));
    FeedCollection c = first(feedlyCollections, x -> x.id.equals(id));
    List<Feed> feeds = c != null ? c.feeds : where(map(feedlyCollections, x -> x.feeds).stream().flatMap(List::stream).collect(Collectors.toList()), f -> f.id.equals(id));
    if (!sub.equals("streams/contents") || feeds.isEmpty()) throw new HttpError(404, obj("errorCode", 404, "errorMessage", "not found: " + id));
    List<Entry> all = where(feedlyEntries, e -> feeds.stream().anyMatch(f -> f.id.equals(e.feed)));
    all.sort(Comparator.comparingLong((Entry e) -> -e.published).thenComparing(e -> e.id));
    int from = cont.isEmpty() ? 0 : map(all, e -> e.id).indexOf(cont), to = Math.min(all.size(), from + Math.max(1, r.qi("count", 20)));
    if (from < 0) throw new HttpError(400, obj("errorCode", 400, "errorMessage", "invalid continuation"));
    return obj("id", id, "title", c != null ? c.label : feeds.get(0).title, "continuation", to < all.size() ? all.get(to).id : null, "items", map(all.subList(from, to), e -> {
      Feed f = first(feeds, x -> x.id.equals(e.feed));
      return obj("id", e.id, "title", e.title, "published", e.published, "content", obj("content", e.content),
          "summary", e.summary == null ? null : obj("content", e.summary), "origin", obj("streamId", f.id, "title", f.title, "htmlUrl", f.website),
          "alternate", List.of(obj("href", e.url, "type", "text/html")), "visual", e.visual == null ? null : obj("url", e.visual));
    }));
  }
}
