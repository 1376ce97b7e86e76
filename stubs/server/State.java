// Part of the server stand-in (stubs/server), which replaces the servers the app calls; see StandinServer.
package server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the server stand-in (stand-in for the app's back ends): the in-memory state that every
 * host answers from. Nothing is pre-made; tests and the start add to it through
 * {@link StandinServer}. All access holds this object's lock.
 */
final class State {
    static final String API = "https://api.service.example";
    static final String LOGIN = "https://login.mail.gallenor.ne.jp";
    static final String UPLOAD = "https://envelope.api.example";
    static final String SHOP = "https://service.example";
    static final long HOUR = 3_600_000L;
    static final long DAY = 24 * HOUR;

    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    // goo ID
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> tickets = new HashMap<>();      // current NGAUTH2 -> account
    final Map<String, Account> rotated = new HashMap<>();      // NGAUTH2 values that were replaced
    final Map<String, Account> partners = new HashMap<>();     // "google:<code>" -> account
    final Map<String, Account> apiKeys = new HashMap<>();      // X-Envelope-Api-Key -> account

    // Envelope API
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final List<JoinRequest> requests = new ArrayList<>();
    final List<News> news = new ArrayList<>();
    final List<Info> infos = new ArrayList<>();
    final Map<String, Object[]> weather = new HashMap<>();     // jiscode -> {tomorrow, url}
    final Map<Integer, String> prefectures = new LinkedHashMap<>();
    final List<City> cities = new ArrayList<>();
    final List<String> resasKeys = new ArrayList<>();
    String appForce = "1.0.0";
    String appAny = "1.2.41";

    // lights, purchases, contracts
    final Map<String, Item> lightCatalogue = new LinkedHashMap<>(); // serial -> item
    final Map<Integer, Light> lights = new LinkedHashMap<>();
    final Map<String, Purchase> purchases = new LinkedHashMap<>();
    final List<Contract> contracts = new ArrayList<>();

    // GPS
    final Map<String, Tag> tags = new LinkedHashMap<>();             // imei -> tag
    final List<Facility> facilities = new ArrayList<>();

    static final class Account {
        String gooid;
        String password;
        String gaId;
        boolean docomo;
        boolean serviceRegistered;
        String[] ticket;          // NGAUTH2, NGAUTHSSL, NGPID2, PKGID2, NGN4G (null unless docomo)
        boolean ticketExpired;
        String apiKey;
        User user;
    }

    static final class User {
        int id;
        Account account;
        Group group;
        String nickname;
        String icon;
        String region = "";
        String fcmToken;
        final Map<String, String> push = new LinkedHashMap<>(Map.of("4", "1", "5", "1"));
    }

    static final class Group {
        int id;
        final List<User> members = new ArrayList<>();
    }

    static final class JoinRequest {
        User from;
        Group group;
        String passcode;
        long date;
        int status = -1;           // -1 pending, 0 rejected, 1 approved
    }

    static final class News {
        int id;
        String content;
        String url;
        String postDate;
    }

    static final class Info {
        String region;
        int type;
        String title;
        String description;
        String url;
    }

    static final class City {
        int prefCode;
        String code;
        String name;
        boolean bigCity;
    }

    /** A light in the catalogue: HL code, serial, bought first or free, AI or not. */
    static final class Item {
        String code;
        String serial;
        boolean needsPurchase;
        boolean ai;
    }

    static final class Light {
        int id;
        Item item;
        Group group;
        User owner;
        String icon;
        String roomName;
        String litOff;
        String leaveOn;
        String gender;
        String age;
        long registered;
        Long endDate;             // paid lights only
        final List<long[]> events = new ArrayList<>();   // {time, 1 on / 0 off}
    }

    /** A purchase page offer; kind "light", "tag" or "renew". */
    static final class Purchase {
        String id;
        String kind;
        String key;               // serial or imei
        User buyer;
        int state;                // 0 offered, 1 paid, 2 cancelled
        long paidAt;
        boolean applied;

        String url() {
            return SHOP + "/purchase/" + id;
        }
    }

    static final class Contract {
        boolean gps;
        String key;               // serial or imei
        User user;
        String applicationId;     // Shopify entries only
        long startAt;
        Long endAt;
        int status = 1;
    }

    static final class Tag {
        String imei;
        boolean needsPurchase;
        User binder;
        long bindTime;
        String name;
        byte[] photo;
        int photoVersion;
        int interval = 180;
        int battery = 100;
        boolean sos;
        final List<double[]> fixes = new ArrayList<>();    // {time, lat, lng, battery}
        final List<Geofence> geofences = new ArrayList<>();
        final List<Note> notes = new ArrayList<>();
    }

    static final class Geofence {
        long id;
        String name;
        int radius;
        int categoryId;
        double lat;
        double lng;
        int userId;
        long createTime;
        Boolean inside;
    }

    static final class Note {
        long id;
        String listType;
        String title;
        String content;
        long time;
        double lat;
        double lng;
        int battery;
        boolean read;
        String spot;              // GEO_IN / GEO_OUT: the spot's name
    }

    static final class Facility {
        String name;
        String kana;
        String zipcode;
        String addressCode;
        String address;
        String iconType;
        String categoryCode;
        String categoryName;
        double lat;
        double lon;
    }

    long now() {
        return System.currentTimeMillis();
    }

    int id() {
        return nextId++;
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    static long yearAfter(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(Calendar.YEAR, 1);
        return c.getTimeInMillis();
    }

    static long parse(String pattern, String text) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            return f.parse(text).getTime();
        } catch (Exception e) {
            throw Http.fail(400, 400, "日付の形式が正しくありません: " + text);
        }
    }

    // ---- goo ID tickets and API keys ----

    Account createAccount(String gooid, String password) {
        Account a = new Account();
        a.gooid = gooid;
        a.password = password;
        a.gaId = token(8);
        accounts.put(gooid, a);
        return a;
    }

    /** A new ticket for the account; the one it replaces can no longer be refreshed. */
    String[] issueTicket(Account a) {
        if (a.ticket != null) {
            tickets.remove(a.ticket[0]);
            rotated.put(a.ticket[0], a);
        }
        a.ticket = new String[]{token(16), token(16), token(8), token(8), a.docomo ? token(8) : null};
        a.ticketExpired = false;
        tickets.put(a.ticket[0], a);
        return a.ticket;
    }

    /** The account whose current, unexpired ticket the request's NGAUTH2 cookie carries. */
    Account byTicket(Http.Req r) {
        Account a = tickets.get(r.cookies.get("NGAUTH2"));
        return a == null || a.ticketExpired ? null : a;
    }

    /** The user of the X-Envelope-Api-Key header: 401 when the key is absent or stale. */
    User keyUser(Http.Req r) {
        Account a = apiKeys.get(r.header("X-Envelope-Api-Key"));
        if (a == null) throw Http.fail(401, 1003, "Access Tokenの有効期限が切れています。");
        if (a.user == null) throw Http.fail(403, 1016, "指定したユーザが存在していません。");
        String uid = r.p("user_id");
        if (uid != null && !uid.isEmpty() && !uid.equals(String.valueOf(a.user.id))) {
            throw Http.fail(403, 1014, "アクセス権限がありません。");
        }
        return a.user;
    }

    /** The path's user id must be the key's user. */
    User self(Http.Req r, String uid) {
        User u = keyUser(r);
        if (!uid.equals(String.valueOf(u.id))) throw Http.fail(403, 1014, "アクセス権限がありません。");
        return u;
    }

    // ---- shared lookups ----

    /** Whether the user registered a light or bound a tag (the right to invite, and to stay put). */
    boolean hasDevice(User u) {
        for (Light l : lights.values()) if (l.owner == u) return true;
        for (Tag t : tags.values()) if (t.binder == u) return true;
        return false;
    }

    /** The buyer's paid purchase of this light or tag, or a Shopify contract for it. */
    boolean paid(User u, String key) {
        for (Purchase p : purchases.values()) {
            if (p.buyer == u && p.key.equals(key) && p.state == 1 && !p.kind.equals("renew")) return true;
        }
        for (Contract c : contracts) if (c.user == u && c.key.equals(key) && c.applicationId != null) return true;
        return false;
    }

    /** The pending offer for this buyer and key, made once and reused. */
    Purchase offer(User u, String kind, String key) {
        for (Purchase p : purchases.values()) {
            if (p.buyer == u && p.key.equals(key) && p.kind.equals(kind) && p.state == 0) return p;
        }
        Purchase p = new Purchase();
        p.id = "G" + id() + token(3);
        p.kind = kind;
        p.key = key;
        p.buyer = u;
        purchases.put(p.id, p);
        return p;
    }

    Light light(User u, String lightId) {
        for (Light l : lights.values()) {
            if (String.valueOf(l.id).equals(lightId) && l.group == u.group) return l;
        }
        throw Http.fail(404, 404, "指定したでんきゅうが見つかりません。");
    }

    Light lightBySerial(User u, String serial) {
        for (Light l : lights.values()) {
            if (l.item.serial.equals(serial) && l.group == u.group) return l;
        }
        throw Http.fail(404, 404, "指定したでんきゅうが見つかりません。");
    }
}
