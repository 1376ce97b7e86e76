// Part of the server stand-in (stubs/server), which replaces the servers the app calls; see StandinServer.
package server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for every server the app calls: one in-process HTTPS server on 127.0.0.1:443 that
 * answers the Envelope API (api.service.example), the GPS API (gps-api.example), the upload host
 * (envelope.api.example), the goo ID host (login.mail.gallenor.ne.jp), the region list
 * (opendata.resas-portal.go.jp) and the pages the app opens in WebViews. The JVM reaches it
 * through -Djdk.net.hosts.file=stubs/server/hosts and trusts it through
 * stubs/server/standin-trust.p12. The state is in memory; nothing is pre-made: tests and the
 * start add accounts, catalogue items, places, facilities and news with the methods below.
 */
public final class StandinServer implements AutoCloseable {
    private static final char[] PASSWORD = "changeit".toCharArray();

    final State s = new State();
    private final GpsHost gps = new GpsHost(s);
    private final Map<String, Http.Router> hosts = new HashMap<>();
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "standin-server");
        t.setDaemon(true);
        return t;
    });
    private volatile CountDownLatch held = new CountDownLatch(0);

    /** Starts it; the keystore is -Dstandin.keystore or stubs/server/standin.p12 under the working directory. */
    public static StandinServer start() {
        try {
            return new StandinServer();
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in did not start", e);
        }
    }

    private StandinServer() throws Exception {
        PagesHost pages = new PagesHost(s);
        hosts.put("api.service.example", new EnvelopeHost(s, new LightHost(s)).router);
        hosts.put("gps-api.example", gps.router);
        hosts.put("envelope.api.example", gps.upload);
        hosts.put("login.mail.gallenor.ne.jp", new GooIdHost(s).router);
        hosts.put("opendata.resas-portal.go.jp", pages.resas);
        hosts.put("service.example", pages.shop);
        for (String h : new String[]{"s3-ap-northeast-1.amazonaws.com", "assets.example", "terms.example", "static.example"}) {
            hosts.put(h, pages.statics);
        }
        warmUpSunJsse();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/server/standin.p12"))) {
            ks.load(in, PASSWORD);
        }
        // The server side keeps to the JDK's own TLS, whatever provider Robolectric puts first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            try {
                Http.Req r = Http.read(ex);
                Http.Router router = hosts.get(r.host);
                Http.Resp resp;
                synchronized (s) {
                    try {
                        resp = router == null ? Http.error(404, 404, "unknown host " + r.host) : router.route(r);
                    } catch (Http.Fail f) {
                        resp = f.resp;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        resp = Http.error(400, 400, "パラメータが正しくありません。");
                    }
                }
                held.await();
                Http.write(ex, resp);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    /**
     * With Conscrypt first in the provider list (Robolectric's default), SunJSSE's first server
     * handshake fails to set up its EC tables and the server thread dies; set them up once with
     * Conscrypt out of the list.
     */
    private static synchronized void warmUpSunJsse() throws Exception {
        Provider conscrypt = Security.getProvider("Conscrypt");
        int pos = 0;
        if (conscrypt != null) {
            Provider[] all = Security.getProviders();
            for (int i = 0; i < all.length; i++) if (all[i] == conscrypt) pos = i + 1;
            Security.removeProvider("Conscrypt");
        }
        try {
            SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
            c.init(null, null, null);
            c.createSSLEngine().getSupportedCipherSuites();
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, pos);
        }
    }

    /**
     * A slow network: the answers to requests from now on wait until the returned latch is
     * counted down (the server's state changes as before).
     */
    public CountDownLatch holdAnswers() {
        held = new CountDownLatch(1);
        return held;
    }

    @Override
    public void close() {
        held.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    State.Account account(String gooid) {
        State.Account a = s.accounts.get(gooid);
        if (a == null) throw new IllegalArgumentException("no goo ID " + gooid);
        return a;
    }

    State.User user(State.Account a) {
        if (a.user == null) throw new IllegalArgumentException("goo ID " + a.gooid + " has not registered (users/goo/store)");
        return a.user;
    }

    // ---- seeding ----

    /** A goo ID account that can sign in with this password. */
    public void addAccount(String gooid, String password) {
        synchronized (s) {
            s.createAccount(gooid, password);
        }
    }

    /** Links a partner credential (provider "google": ServerAuthCode, "facebook": AccessToken) to a goo ID. */
    public void linkPartner(String gooid, String provider, String credential) {
        synchronized (s) {
            s.partners.put(provider + ":" + credential, account(gooid));
        }
    }

    /** A light in the catalogue (HL code, serial); needsPurchase: registrable only after the purchase page; ai: an AI (ADL) light. */
    public void addLight(String code, String serial, boolean needsPurchase, boolean ai) {
        synchronized (s) {
            State.Item it = new State.Item();
            it.code = code;
            it.serial = serial;
            it.needsPurchase = needsPurchase;
            it.ai = ai;
            s.lightCatalogue.put(serial, it);
        }
    }

    /** A GPS tag in the IMEI catalogue (the last six digits of its QR code). */
    public void addTag(String imei, boolean needsPurchase) {
        synchronized (s) {
            State.Tag t = new State.Tag();
            t.imei = imei;
            t.needsPurchase = needsPurchase;
            s.tags.put(imei, t);
        }
    }

    /** The tag was bound by the user before (as the app's add step does), with this name. */
    public void bindTag(String gooid, String imei, String name) {
        synchronized (s) {
            State.Tag t = s.tags.get(imei);
            if (t == null || t.binder != null) throw new IllegalArgumentException("tag " + imei + " is not free");
            t.binder = user(account(gooid));
            t.bindTime = s.now();
            t.name = name;
        }
    }

    /** A spot of a bound tag, set by its owner before; returns its id. */
    public long addSpot(String imei, String name, int categoryId, int radius, double lat, double lng) {
        synchronized (s) {
            State.Tag t = tag(imei);
            State.Geofence g = new State.Geofence();
            g.id = s.id();
            g.userId = t.binder.id;
            g.createTime = s.now();
            g.name = name;
            g.categoryId = categoryId;
            g.radius = radius;
            g.lat = lat;
            g.lng = lng;
            t.geofences.add(g);
            return g.id;
        }
    }

    public void addPrefecture(int prefCode, String name) {
        synchronized (s) {
            s.prefectures.put(prefCode, name);
        }
    }

    public void addCity(int prefCode, String cityCode, String name, boolean bigCity) {
        synchronized (s) {
            State.City c = new State.City();
            c.prefCode = prefCode;
            c.code = cityCode;
            c.name = name;
            c.bigCity = bigCity;
            s.cities.add(c);
        }
    }

    /** An X-API-KEY that the region list accepts. */
    public void addResasKey(String key) {
        synchronized (s) {
            s.resasKeys.add(key);
        }
    }

    /** A disaster facility; iconType e.g. got_help_img_evacuation. */
    public void addFacility(String name, String kana, String zipcode, String addressCode, String address, String iconType,
                            String categoryCode, String categoryName, double lat, double lon) {
        synchronized (s) {
            State.Facility f = new State.Facility();
            f.name = name;
            f.kana = kana;
            f.zipcode = zipcode;
            f.addressCode = addressCode;
            f.address = address;
            f.iconType = iconType;
            f.categoryCode = categoryCode;
            f.categoryName = categoryName;
            f.lat = lat;
            f.lon = lon;
            s.facilities.add(f);
        }
    }

    /** A news item (newest = added last); returns its id. */
    public int addNews(String content, String url, String postDate) {
        synchronized (s) {
            State.News n = new State.News();
            n.id = s.id();
            n.content = content;
            n.url = url;
            n.postDate = postDate;
            s.news.add(n);
            return n.id;
        }
    }

    /** Information for a region code (a prefecture's entry also reaches its cities). */
    public void addInformation(String regionCode, int type, String title, String description, String url) {
        synchronized (s) {
            State.Info i = new State.Info();
            i.region = regionCode;
            i.type = type;
            i.title = title;
            i.description = description;
            i.url = url;
            s.infos.add(i);
        }
    }

    /** Tomorrow's weather code and forecast URL for a jiscode (/v1/goo/weather). */
    public void setWeather(String jiscode, int tomorrow, String url) {
        synchronized (s) {
            s.weather.put(jiscode, new Object[]{tomorrow, url});
        }
    }

    /** The versions /v1/appli_version reports (default force 1.0.0, any 1.2.41). */
    public void setAppVersion(String force, String any) {
        synchronized (s) {
            s.appForce = force;
            s.appAny = any;
        }
    }

    /**
     * A catalogue light that the user registered earlier (as /v1/hello_light/add leaves it); one that
     * needs purchase must have been bought before (test code only) and runs a year from then.
     * Returns its light_id.
     */
    public String registerLight(String gooid, String serial, String icon, String roomName, int litOff, int leaveOn) {
        synchronized (s) {
            State.User u = user(account(gooid));
            State.Light l = new State.Light();
            l.id = s.id();
            l.item = s.lightCatalogue.get(serial);
            l.group = u.group;
            l.owner = u;
            l.registered = s.now();
            l.icon = icon;
            l.roomName = roomName;
            l.litOff = String.valueOf(litOff);
            l.leaveOn = String.valueOf(leaveOn);
            if (l.item.needsPurchase) {
                if (!s.paid(u, serial)) throw new IllegalStateException(serial + " was not bought");
                for (State.Purchase p : s.purchases.values()) if (p.state == 1 && serial.equals(p.key)) l.endDate = State.yearAfter(p.paidAt);
            }
            s.lights.put(l.id, l);
            return String.valueOf(l.id);
        }
    }

    // ---- control: sessions, devices ----

    /** Signs the account in as the login page would; returns the ticket cookies (NGAUTH2, NGAUTHSSL, NGPID2, PKGID2[, NGN4G]). */
    public Map<String, String> login(String gooid) {
        synchronized (s) {
            return GooIdHost.cookieMap(s.issueTicket(account(gooid)));
        }
    }

    /** The user's API key goes stale: the next call gets 401. */
    public void invalidateApiKey(String gooid) {
        synchronized (s) {
            State.Account a = account(gooid);
            s.apiKeys.remove(a.apiKey);
            a.apiKey = null;
        }
    }

    /** The current ticket expires: the Envelope API refuses it (401), the refresh API still rotates it. */
    public void expireTicket(String gooid) {
        synchronized (s) {
            account(gooid).ticketExpired = true;
        }
    }

    /** The current ticket is revoked: the refresh API answers invalid_ticket. */
    public void revokeTicket(String gooid) {
        synchronized (s) {
            State.Account a = account(gooid);
            if (a.ticket != null) {
                s.tickets.remove(a.ticket[0]);
                s.rotated.put(a.ticket[0], a);
            }
        }
    }

    /** A registered light reports being switched on or off at this time (epoch ms). */
    public void lightSwitched(String serial, boolean on, long time) {
        synchronized (s) {
            for (State.Light l : s.lights.values()) {
                if (l.item.serial.equals(serial)) {
                    l.events.add(new long[]{time, on ? 1 : 0});
                    l.events.sort((a, b) -> Long.compare(a[0], b[0]));
                    return;
                }
            }
            throw new IllegalArgumentException("light " + serial + " is not registered");
        }
    }

    /** The tag reports a fix (lat, lng, battery %, epoch ms); spots and low battery make notifications. */
    public void tagReport(String imei, double lat, double lng, int battery, long time) {
        synchronized (s) {
            gps.report(tag(imei), lat, lng, battery, time, false);
        }
    }

    /** The tag's SOS button: a fix, the SOS state on, an SOS message. */
    public void tagSos(String imei, double lat, double lng, long time) {
        synchronized (s) {
            State.Tag t = tag(imei);
            gps.report(t, lat, lng, t.battery, time, true);
        }
    }

    /** The tag's owner removes it on another phone: it is unbound with its data. */
    public void releaseTag(String imei) {
        synchronized (s) {
            GpsHost.release(tag(imei));
        }
    }

    private State.Tag tag(String imei) {
        State.Tag t = s.tags.get(imei);
        if (t == null || t.binder == null) throw new IllegalArgumentException("tag " + imei + " is not bound");
        return t;
    }

    // ---- what the stand-in holds (for tests) ----

    /** id, group_id, goo_id, nickname, icon, region, fcm_token, push (type → "1"/"0"), members (ids); null before users/goo/store. */
    public Map<String, Object> user(String gooid) {
        synchronized (s) {
            State.User u = account(gooid).user;
            if (u == null) return null;
            List<Object> members = new ArrayList<>();
            for (State.User m : u.group.members) members.add(m.id);
            return Http.obj("id", u.id, "group_id", u.group.id, "goo_id", gooid, "nickname", u.nickname, "icon", u.icon,
                    "region", u.region, "fcm_token", u.fcmToken, "push", new HashMap<>(u.push), "members", members);
        }
    }

    /** The lights registered in the user's group: light_id, serial_no, hellolight_code, room_name, icon, times, gender, age, end_date, events. */
    public List<Map<String, Object>> lights(String gooid) {
        synchronized (s) {
            State.User u = user(account(gooid));
            List<Map<String, Object>> list = new ArrayList<>();
            for (State.Light l : s.lights.values()) {
                if (l.group != u.group) continue;
                list.add(Http.obj("light_id", String.valueOf(l.id), "serial_no", l.item.serial, "hellolight_code", l.item.code,
                        "room_name", l.roomName, "icon", l.icon, "lit_off_notification_time", l.litOff,
                        "leave_on_notification_time", l.leaveOn, "gender", l.gender, "age", l.age,
                        "end_date", l.endDate == null ? null : State.format("yyyy-MM-dd", l.endDate), "events", l.events.size()));
            }
            return list;
        }
    }

    /** The tags bound in the user's group: imei, name, imageUrl, interval, sos, master (bound by this user), geofences, fixes, unread (messages). */
    public List<Map<String, Object>> tags(String gooid) {
        synchronized (s) {
            State.User u = user(account(gooid));
            List<Map<String, Object>> list = new ArrayList<>();
            for (State.Tag t : s.tags.values()) {
                if (!GpsHost.visible(u, t)) continue;
                List<Object> spots = new ArrayList<>();
                for (State.Geofence g : t.geofences) {
                    spots.add(Http.obj("id", g.id, "name", g.name, "radius", g.radius, "categoryId", g.categoryId, "lat", g.lat, "lng", g.lng));
                }
                int unread = 0;
                for (State.Note n : t.notes) if (!n.read) unread++;
                list.add(Http.obj("imei", t.imei, "name", t.name, "imageUrl", GpsHost.imageUrl(t), "interval", t.interval,
                        "sos", t.sos, "master", t.binder == u, "geofences", spots, "fixes", t.fixes.size(), "unread", unread));
            }
            return list;
        }
    }

    /** Join requests from the user or to the user's group: from (goo ID), group_id, passcode, status (-1, 0, 1). */
    public List<Map<String, Object>> joinRequests(String gooid) {
        synchronized (s) {
            State.User u = user(account(gooid));
            List<Map<String, Object>> list = new ArrayList<>();
            for (State.JoinRequest q : s.requests) {
                if (q.from == u || q.group == u.group) {
                    list.add(Http.obj("from", q.from.account.gooid, "group_id", q.group.id, "passcode", q.passcode, "status", q.status));
                }
            }
            return list;
        }
    }

    /** The user's purchases (kind light/tag/renew, key, state 0 offered / 1 paid / 2 cancelled, gds_id) and Shopify contracts (kind shopify). */
    public List<Map<String, Object>> purchases(String gooid) {
        synchronized (s) {
            State.User u = user(account(gooid));
            List<Map<String, Object>> list = new ArrayList<>();
            for (State.Purchase p : s.purchases.values()) {
                if (p.buyer == u) list.add(Http.obj("kind", p.kind, "key", p.key, "state", p.state, "gds_id", p.id, "url", p.url()));
            }
            for (State.Contract c : s.contracts) {
                if (c.user == u) list.add(Http.obj("kind", "shopify", "key", c.key, "state", c.status, "application_id", c.applicationId));
            }
            return list;
        }
    }
}
