// Part of the server stand-in (stubs/server), which replaces the servers the app calls; see StandinServer.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the server stand-in (stand-in for the GPS API at gps-api.example and the upload host
 * envelope.api.example): tags bound to users, their names and photos, locations and tracks,
 * SOS, notifications, device configs, spots (geofences) and disaster facilities. Success
 * answers carry "code": 0, with the payload in "data" where the client unwraps it.
 */
final class GpsHost {
    private final State s;
    final Http.Router router = new Http.Router();
    final Http.Router upload = new Http.Router();

    GpsHost(State s) {
        this.s = s;
        router.on("GET", "/v1/gps/userdevice/device_list", r -> {
                    State.User u = s.keyUser(r);
                    List<Object> list = new ArrayList<>();
                    for (State.Tag t : s.tags.values()) if (visible(u, t)) list.add(location(u, t));
                    return data(list);
                })
                .on("GET", "/v1/gps/location/latest", r -> {
                    State.User u = s.keyUser(r);
                    return data(location(u, tag(u, r)));
                })
                .on("GET", "/v1/gps/location/historical_track", this::track)
                .on("GET", "/v1/gps/message/sos/search", this::sosSearch)
                .on("GET", "/v1/gps/sos/latest", this::sosLatest)
                .on("POST", "/v1/gps/device/config/stopsos", r -> {
                    tag(s.keyUser(r), r).sos = false;
                    return data(null);
                })
                .on("GET", "/v1/gps/device/config", r -> {
                    State.Tag t = tag(s.keyUser(r), r);
                    return data(Http.obj("imei", t.imei, "name", t.name, "interval", t.interval, "appEnable", 1,
                            "priority", t.interval == 90 ? 1 : 0, "imageUrl", imageUrl(t), "autoapn", 1, "mode", 0,
                            "sleeptime", "", "sleeptimeVersion", 1, "domainVersion", 1, "apnVersion", 1,
                            "intervalVersion", 1, "geofenceVersion", t.geofences.size(), "geofences", geofences(t), "apns", List.of()));
                })
                .on("POST", "/v1/gps/device/config/interval/set", r -> {
                    State.Tag t = tag(s.keyUser(r), r);
                    String interval = r.p("interval");
                    if (!"90".equals(interval) && !"180".equals(interval)) throw Http.fail(400, 400, "位置情報の取得間隔が正しくありません。");
                    t.interval = Integer.parseInt(interval);
                    return data(Http.obj("imei", t.imei, "interval", t.interval));
                })
                .on("POST", "/v1/gps/userdevice/unbind", this::unbind)
                .on("GET", "/v1/gps/isActivable", this::isActivable)
                .on("GET", "/v1/geofence/message", this::messages)
                .on("GET", "/v1/geofence/list", r -> {
                    State.Tag t = tag(s.keyUser(r), r);
                    return Http.ok(Http.obj("code", 0, "geofence_list", geofences(t)));
                })
                .on("POST", "/v1/geofence/add", r -> saveGeofence(r, false))
                .on("POST", "/v1/geofence/update", r -> saveGeofence(r, true))
                .on("DELETE", "/v1/geofence/delete", r -> {
                    State.Tag t = tag(s.keyUser(r), r);
                    if (!t.geofences.removeIf(g -> String.valueOf(g.id).equals(r.p("id")))) throw Http.fail(404, 404, "スポットが見つかりません。");
                    return data(null);
                })
                .on("GET", "/v1/bousai_center/list", this::facilities)
                .on("POST", "/v1/users/logout", r -> {
                    State.User u = s.keyUser(r);
                    if (u.fcmToken != null && u.fcmToken.equals(r.p("fcm_token"))) u.fcmToken = null;
                    s.apiKeys.remove(u.account.apiKey);
                    u.account.apiKey = null;
                    return data(null);
                });
        upload.on("POST", "/v1/gps/userdevice/add", r -> uploadDevice(r, true))
                .on("POST", "/v1/gps/userdevice/update", r -> uploadDevice(r, false))
                .on("GET", "/v1/gps/userdevice/avatar/{imei}/{file}", r -> {
                    State.Tag t = s.tags.get(r.args[0]);
                    if (t == null || t.photo == null) return Http.error(404, 404, "Not Found");
                    return new Http.Resp(200, "image/png", t.photo);
                });
    }

    private static Http.Resp data(Object data) {
        return Http.ok(Http.obj("code", 0, "data", data));
    }

    static boolean visible(State.User u, State.Tag t) {
        return t.binder != null && t.binder.group == u.group;
    }

    /** The request's imei, bound within the user's group (else 400 code 3002). */
    private State.Tag tag(State.User u, Http.Req r) {
        State.Tag t = s.tags.get(r.p("imei"));
        if (t == null || !visible(u, t)) throw Http.fail(400, 3002, "指定したデバイスが存在していません。");
        return t;
    }

    static String imageUrl(State.Tag t) {
        return t.photo == null ? "" : State.UPLOAD + "/v1/gps/userdevice/avatar/" + t.imei + "/" + t.photoVersion + ".png";
    }

    /** A GooLocation: the last fix, or no gpsTime (and 0,0) before the first one. */
    private Map<String, Object> location(State.User u, State.Tag t) {
        double[] fix = t.fixes.isEmpty() ? null : t.fixes.get(t.fixes.size() - 1);
        boolean master = t.binder == u;
        int unread = 0;
        for (State.Note n : t.notes) if (!n.read) unread++;
        return Http.obj("imei", t.imei, "name", t.name, "imageUrl", imageUrl(t), "signal", 4, "battery", t.battery,
                "sensor", 0, "longitude", fix == null ? 0.0 : fix[2], "latitude", fix == null ? 0.0 : fix[1], "speed", 0,
                "status", 1, "urgentStatus", t.sos ? 1 : 0, "deviceTime", fix == null ? t.bindTime : (long) fix[0],
                "isMaster", master ? 1 : 0, "unreadSize", unread, "bindTime", t.bindTime,
                "gpsStartTime", t.fixes.isEmpty() ? null : (long) t.fixes.get(0)[0], "chargingStatus", 0,
                "gpsTime", fix == null ? null : (long) fix[0], "permissionLevel", master ? 1 : 2, "accuracy", 10,
                "remove_hidden_flg", !master);
    }

    private Http.Resp track(Http.Req r) {
        State.User u = s.keyUser(r);
        State.Tag t = tag(u, r);
        long from = State.parse("yyyyMMddHHmm", r.p("startTime"));
        long to = State.parse("yyyyMMddHHmm", r.p("endTime")) + 59_999;
        int size = Math.max(1, EnvelopeHost.parseInt(r.p("pageSize"), 500));
        int page = Math.max(1, EnvelopeHost.parseInt(r.p("pageNum"), 1));
        List<double[]> fixes = new ArrayList<>();
        for (double[] f : t.fixes) if (f[0] >= from && f[0] <= to) fixes.add(f);
        int pages = (fixes.size() + size - 1) / size;
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * size; i < fixes.size() && i < page * size; i++) {
            double[] f = fixes.get(i);
            list.add(Http.obj("imei", t.imei, "name", t.name, "latitude", f[1], "longitude", f[2], "battery", (int) f[3],
                    "gpsTime", (long) f[0], "deviceTime", (long) f[0], "accuracy", 10, "speed", 0));
        }
        return data(Http.obj("list", list, "total", fixes.size(), "pageNum", page, "pageSize", size, "pages", pages,
                "hasPreviousPage", page > 1, "hasNextPage", page < pages, "nextPage", page < pages ? page + 1 : 0,
                "prePage", page - 1));
    }

    private static Map<String, Object> sos(State.Tag t, State.Note n) {
        return Http.obj("groupId", t.binder.group.id, "title", n.title, "content", n.content, "longitude", n.lng,
                "latitude", n.lat, "sequenceId", String.valueOf(n.id), "gpsTime", n.time, "createTime", n.time, "imei", t.imei);
    }

    private Http.Resp sosSearch(Http.Req r) {
        State.Tag t = tag(s.keyUser(r), r);
        long from = State.parse("yyyy-MM-dd", r.p("date"));
        List<Object> list = new ArrayList<>();
        for (State.Note n : t.notes) {
            if (n.listType.equals("SOS") && n.time >= from && n.time < from + State.DAY) list.add(sos(t, n));
        }
        return data(list);
    }

    private Map<String, Object> note(State.Tag t, State.Note n, int unread) {
        return Http.obj("imei", t.imei, "id", n.id, "name", n.spot != null ? n.spot : t.name, "latitude", n.lat, "longitude", n.lng, "status", 1,
                "actionType", n.listType.equals("GEO_OUT") ? 2 : 1, "type", n.listType, "createTime", n.time,
                "sequenceId", String.valueOf(n.id), "readStatus", n.read ? 1 : 0, "listType", n.listType,
                "groupId", t.binder.group.id, "unreadSize", unread, "content", n.content, "gpsTime", n.time,
                "title", n.title, "battery", n.battery, "nthTime", 1);
    }

    /** The latest notification, and the latest SOS with stop 0 while it is on, 1 once stopped. */
    private Http.Resp sosLatest(Http.Req r) {
        State.Tag t = tag(s.keyUser(r), r);
        State.Note last = t.notes.isEmpty() ? null : t.notes.get(t.notes.size() - 1);
        State.Note sos = null;
        for (State.Note n : t.notes) if (n.listType.equals("SOS")) sos = n;
        return data(Http.obj("all", last == null ? null : note(t, last, 0),
                "sos", sos == null ? null : Http.obj("stop", t.sos ? 0 : 1, "content", sos.content, "createTime", sos.time,
                        "title", sos.title, "type", "SOS")));
    }

    /** Twenty a page, newest first, page from 1; the ones answered are marked read. */
    private Http.Resp messages(Http.Req r) {
        State.Tag t = tag(s.keyUser(r), r);
        int page = Math.max(1, EnvelopeHost.parseInt(r.p("page"), 1));
        int unread = 0;
        for (State.Note n : t.notes) if (!n.read) unread++;
        List<Object> list = new ArrayList<>();
        List<State.Note> shown = new ArrayList<>();
        for (int i = t.notes.size() - 1 - (page - 1) * 20; i >= 0 && shown.size() < 20; i--) {
            list.add(note(t, t.notes.get(i), unread));
            shown.add(t.notes.get(i));
        }
        for (State.Note n : shown) n.read = true;
        int last = Math.max(1, (t.notes.size() + 19) / 20);
        return Http.ok(Http.obj("code", 0, "message_list", Http.obj("list", list, "hasPreviousPage", page > 1,
                "hasNextPage", page < last, "currentPage", page, "lastPage", last, "total", t.notes.size())));
    }

    private List<Object> geofences(State.Tag t) {
        List<Object> list = new ArrayList<>();
        for (State.Geofence g : t.geofences) {
            list.add(Http.obj("imei", t.imei, "name", g.name, "id", g.id, "actionType", 0, "path", g.lng + "," + g.lat,
                    "geoType", 0, "radius", g.radius, "pushType", 0, "createTime", State.format("yyyy-MM-dd HH:mm:ss", g.createTime),
                    "user_id", g.userId, "categoryId", g.categoryId));
        }
        return list;
    }

    /** At most 10 spots a tag, radius 100–1000 m, category 1–12, path "lng,lat". */
    private Http.Resp saveGeofence(Http.Req r, boolean update) {
        State.User u = s.keyUser(r);
        State.Tag t = tag(u, r);
        int radius = EnvelopeHost.parseInt(r.p("radius"), -1);
        int category = EnvelopeHost.parseInt(r.p("categoryId"), -1);
        String[] path = String.valueOf(r.p("path")).split(",");
        if (radius < 100 || radius > 1000 || category < 1 || category > 12 || path.length != 2) {
            throw Http.fail(400, 400, "スポットの設定値が正しくありません。");
        }
        State.Geofence g = null;
        if (update) {
            for (State.Geofence x : t.geofences) if (String.valueOf(x.id).equals(r.p("id"))) g = x;
            if (g == null) throw Http.fail(404, 404, "スポットが見つかりません。");
        } else {
            if (t.geofences.size() >= 10) throw Http.fail(400, 3005, "登録できるスポットは10件までです。");
            g = new State.Geofence();
            g.id = s.id();
            g.userId = u.id;
            g.createTime = s.now();
            t.geofences.add(g);
        }
        try {
            g.lng = Double.parseDouble(path[0]);
            g.lat = Double.parseDouble(path[1]);
        } catch (NumberFormatException e) {
            throw Http.fail(400, 400, "スポットの位置が正しくありません。");
        }
        g.radius = radius;
        g.categoryId = category;
        g.name = r.p("name") != null ? r.p("name") : update ? g.name : null;
        g.inside = null;
        return data(Http.obj("id", g.id));
    }

    private Http.Resp unbind(Http.Req r) {
        State.User u = s.keyUser(r);
        State.Tag t = tag(u, r);
        if (t.binder != u) return Http.ok(Http.obj("code", 1014));
        release(t);
        return data(null);
    }

    /** Unbound: free for the next binder, without its name, photo, SOS, fixes, spots and messages. */
    static void release(State.Tag t) {
        t.binder = null;
        t.name = null;
        t.photo = null;
        t.sos = false;
        t.fixes.clear();
        t.geofences.clear();
        t.notes.clear();
    }

    /** 400 unknown imei, 409 bound; result 0 may be bound, 2 must be bought first. */
    private Http.Resp isActivable(Http.Req r) {
        State.User u = s.keyUser(r);
        State.Tag t = s.tags.get(r.p("imei"));
        if (t == null) throw Http.fail(400, 3002, "指定したデバイスが存在していません。");
        if (t.binder != null) throw Http.fail(409, 3001, "指定したデバイスは既に登録されています。");
        if (!t.needsPurchase || s.paid(u, t.imei)) return Http.ok(Http.obj("code", 0, "result", 0));
        State.Purchase p = s.offer(u, "tag", t.imei);
        return Http.ok(Http.obj("code", 0, "result", 2, "gds_id", p.id, "url", p.url(),
                "success_url", p.url() + "/success", "failure_url", p.url() + "/failure"));
    }

    private Http.Resp facilities(Http.Req r) {
        s.keyUser(r);
        List<Object> list = new ArrayList<>();
        String[] at = String.valueOf(r.p("location")).split(",");
        if (at.length == 2) {
            double lat = Double.parseDouble(at[0]);
            double lng = Double.parseDouble(at[1]);
            for (State.Facility f : s.facilities) {
                if (distance(lat, lng, f.lat, f.lon) > 5000) continue;
                list.add(Http.obj("name", f.name, "name_kana", f.kana, "zipcode", f.zipcode, "address_code", f.addressCode,
                        "address", f.address, "icon_type", f.iconType,
                        "categories", List.of(Http.obj("code", f.categoryCode, "name", f.categoryName)),
                        "location", Http.obj("lat", f.lat, "lon", f.lon)));
            }
        }
        return Http.ok(Http.obj("code", 0, "bousaicenter_list", list));
    }

    /** Multipart user_id, imei, name, gds_id, file (the avatar, kept and served back). */
    private Http.Resp uploadDevice(Http.Req r, boolean add) {
        State.User u = s.keyUser(r);
        State.Tag t = s.tags.get(r.p("imei"));
        String name = r.p("name");
        if (t == null) throw Http.fail(400, 3002, "指定したデバイスが存在していません。");
        if (name == null || name.isEmpty()) throw Http.fail(400, 400, "名前を入力してください。");
        if (add) {
            if (t.binder != null) throw Http.fail(409, 3001, "指定したデバイスは既に登録されています。");
            String gds = r.p("gds_id");
            State.Purchase p = gds == null ? null : s.purchases.get(gds);
            if (gds != null && (p == null || p.buyer != u || !p.key.equals(t.imei) || p.state != 1)) {
                throw Http.fail(400, 400, "購入情報が正しくありません。");
            }
            if (t.needsPurchase && !s.paid(u, t.imei)) throw Http.fail(400, 400, "購入が完了していません。");
            t.binder = u;
            t.bindTime = s.now();
            t.interval = 180;
        } else if (!visible(u, t)) {
            throw Http.fail(400, 3002, "指定したデバイスが存在していません。");
        }
        t.name = name;
        Http.Part file = r.parts.get("file");
        if (file != null && file.data.length > 0) {
            t.photo = file.data;
            t.photoVersion++;
        }
        return data(Http.obj("profileStatus", t.photo == null ? "0" : "1"));
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    // ---- the tag's reports (played by tests and the start) ----

    void report(State.Tag t, double lat, double lng, int battery, long time, boolean sos) {
        t.fixes.add(new double[]{time, lat, lng, battery});
        t.fixes.sort((a, b) -> Double.compare(a[0], b[0]));
        if (battery < 20 && t.battery >= 20) addNote(t, "LOWPOWER", "電池残量が少なくなりました", t.name + "の電池残量が" + battery + "%です。", lat, lng, time, battery);
        t.battery = battery;
        for (State.Geofence g : t.geofences) {
            boolean inside = distance(lat, lng, g.lat, g.lng) <= g.radius;
            String spot = g.name != null ? g.name : "スポット";
            if (g.inside != null && g.inside != inside) {
                addNote(t, inside ? "GEO_IN" : "GEO_OUT", inside ? spot + "に到着しました" : spot + "から出発しました",
                        t.name + (inside ? "が" + spot + "に到着しました。" : "が" + spot + "から出発しました。"), lat, lng, time, battery).spot = spot;
            }
            g.inside = inside;
        }
        if (sos) {
            t.sos = true;
            addNote(t, "SOS", "SOS", t.name + "からSOSが発信されました。", lat, lng, time, battery);
        }
    }

    private State.Note addNote(State.Tag t, String type, String title, String content, double lat, double lng, long time, int battery) {
        State.Note n = new State.Note();
        n.id = s.id();
        n.listType = type;
        n.title = title;
        n.content = content;
        n.lat = lat;
        n.lng = lng;
        n.time = time;
        n.battery = battery;
        t.notes.add(n);
        return n;
    }
}
