// Part of the server stand-in (stubs/server), which replaces the servers the app calls; see StandinServer.
package server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Part of the server stand-in (stand-in for the light calls of the Envelope API at
 * api.service.example): activation and purchase offers, registration and edits, the timeline,
 * history and day history computed from the switch events, renewals, the weekly AI (ADL)
 * report, rights and Shopify contracts.
 */
final class LightHost {
    static final String SVCID = "hellolight";
    static final String STR_CD = "gallenor";
    /** The app's DateFormats pattern for updated, start_at, end_at and renew_at. */
    static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private final State s;

    LightHost(State s) {
        this.s = s;
    }

    void routes(Http.Router router) {
        router.on("POST", "/v1/hello_light/isActivable", this::isActivable)
                .on("POST", "/v1/hello_light/add", this::add)
                .on("POST", "/v1/hello_light/list", r -> {
                    State.User u = s.keyUser(r);
                    List<Object> list = new ArrayList<>();
                    for (State.Light l : s.lights.values()) if (l.group == u.group) list.add(light(l));
                    return Http.ok(Http.obj("light_list", list));
                })
                .on("POST", "/v1/hello_light/home", this::home)
                .on("POST", "/v1/hello_light/history", this::history)
                .on("POST", "/v1/hello_light/day_history", this::dayHistory)
                .on("POST", "/v1/hello_light/add_kouken", this::addKouken)
                .on("GET", "/v1/adl_report/lightup_history", this::adlReport)
                .on("POST", "/v1/hello_light/light_ai_setting", this::aiSetting)
                .on("POST", "/v1/goo_rights/list", this::rights)
                .on("POST", "/v1/shopify/right_delete", this::shopifyDelete);
    }

    private State.Item item(String code, String serial) {
        State.Item it = serial == null ? null : s.lightCatalogue.get(serial);
        if (it == null || !it.code.equals(code)) throw Http.fail(400, 400, "HLコードまたはシリアル番号が正しくありません。");
        for (State.Light l : s.lights.values()) {
            if (l.item == it) throw Http.fail(409, 409, "このでんきゅうは既に登録されています。");
        }
        return it;
    }

    /** result "0": may be registered; "2": must be bought first, with the purchase page offer. */
    private Http.Resp isActivable(Http.Req r) {
        State.User u = s.keyUser(r);
        State.Item it = item(r.p("hellolight_code"), r.p("serial_no"));
        Map<String, Object> m = Http.obj("result", "0", "adl_report", it.ai);
        if (it.needsPurchase && !s.paid(u, it.serial)) {
            State.Purchase p = s.offer(u, "light", it.serial);
            m.putAll(Http.obj("result", "2", "url", p.url(), "svcid", SVCID, "str_cd", STR_CD, "gds_id", p.id,
                    "success_url", p.url() + "/success", "failure_url", p.url() + "/failure"));
        }
        return Http.ok(m);
    }

    /** Everything in the query string. With light_id: an edit; without: a new registration. */
    private Http.Resp add(Http.Req r) {
        State.User u = s.keyUser(r);
        String icon = r.p("icon");
        int litOff = EnvelopeHost.parseInt(r.p("lit_off_notification_time"), -1);
        int leaveOn = EnvelopeHost.parseInt(r.p("leave_on_notification_time"), -1);
        String gender = r.p("gender");
        String age = r.p("age");
        if (icon == null || !icon.matches("[12349]") || litOff < 0 || litOff > 23 || leaveOn < 3 || leaveOn > 24
                || (gender != null && !gender.matches("[12]"))
                || (age != null && (EnvelopeHost.parseInt(age, 0) < 20 || EnvelopeHost.parseInt(age, 0) > 150))) {
            throw Http.fail(400, 400, "入力内容が正しくありません。");
        }
        String lightId = r.p("light_id");
        State.Light l;
        if (lightId != null && !lightId.isEmpty()) {
            l = s.light(u, lightId);
        } else {
            State.Item it = item(r.p("hellolight_code"), r.p("serial_no"));
            State.Purchase bought = null;
            String gds = r.p("gds_id");
            if (gds != null) {
                bought = s.purchases.get(gds);
                if (bought == null || bought.buyer != u || !bought.key.equals(it.serial) || bought.state != 1) {
                    throw Http.fail(400, 400, "購入情報が正しくありません。");
                }
            }
            if (it.needsPurchase && !s.paid(u, it.serial)) throw Http.fail(400, 400, "購入が完了していません。");
            if (it.needsPurchase && bought == null) {
                for (State.Purchase p : s.purchases.values()) {
                    if (p.buyer == u && p.key.equals(it.serial) && p.kind.equals("light") && p.state == 1) bought = p;
                }
            }
            l = new State.Light();
            l.id = s.id();
            l.item = it;
            l.group = u.group;
            l.owner = u;
            l.registered = s.now();
            if (bought != null) l.endDate = State.yearAfter(bought.paidAt);
            s.lights.put(l.id, l);
        }
        l.icon = icon;
        l.roomName = r.p("room_name");
        l.litOff = String.valueOf(litOff);
        l.leaveOn = String.valueOf(leaveOn);
        if (gender != null) l.gender = gender;
        if (age != null) l.age = age;
        return Http.ok(Http.obj("light_id", String.valueOf(l.id)));
    }

    private static Map<String, Object> light(State.Light l) {
        return Http.obj("light_id", String.valueOf(l.id), "room_name", l.roomName, "icon", l.icon,
                "hellolight_code", l.item.code, "serial_no", l.item.serial,
                "lit_off_notification_time", l.litOff, "leave_on_notification_time", l.leaveOn,
                "gender", l.gender, "age", l.age, "adl_report", l.item.ai);
    }

    /** Each light with its latest entry (status 0 until there is one) and, when paid, its renewal offer. */
    private Http.Resp home(Http.Req r) {
        State.User u = s.keyUser(r);
        long now = s.now();
        List<Object> list = new ArrayList<>();
        for (State.Light l : s.lights.values()) {
            if (l.group != u.group) continue;
            Map<String, Object> m = light(l);
            List<Object[]> entries = entries(l, now);
            m.put("history_list", List.of(entries.isEmpty()
                    ? Http.obj("updated", State.format(TIME, l.registered), "status", 0, "message", "まだ情報がありません。")
                    : entry(entries.get(0))));
            if (l.endDate != null) {
                State.Purchase renew = s.offer(u, "renew", l.item.serial);
                m.putAll(Http.obj("end_date", State.format("yyyy-MM-dd", l.endDate), "url", renew.url(),
                        "success_url", renew.url() + "/success", "failure_url", renew.url() + "/failure", "gds_id", renew.id));
            }
            m.put("adl_report_has_data", count(l, now - 7 * State.DAY, now) > 0);
            list.add(m);
        }
        return Http.ok(Http.obj("light_list", list));
    }

    private static Map<String, Object> entry(Object[] e) {
        return Http.obj("updated", State.format(TIME, (Long) e[0]), "status", e[1], "message", e[2]);
    }

    /** Twenty entries a page, newest first; an empty page ends the list. */
    private Http.Resp history(Http.Req r) {
        State.User u = s.keyUser(r);
        State.Light l = s.light(u, r.p("light_id"));
        int page = EnvelopeHost.parseInt(r.p("page"), 0);
        List<Object[]> entries = entries(l, s.now());
        List<Object> list = new ArrayList<>();
        for (int i = page * 20; i >= 0 && i < entries.size() && i < page * 20 + 20; i++) {
            Map<String, Object> m = light(l);
            m.putAll(entry(entries.get(i)));
            m.put("status", String.valueOf(entries.get(i)[1]));
            list.add(m);
        }
        return Http.ok(Http.obj("history_list", list));
    }

    /** The day's switch-ons (status "1"), after a "2" at 00:00 when it was still on from the day before. */
    private Http.Resp dayHistory(Http.Req r) {
        State.User u = s.keyUser(r);
        State.Light l = s.light(u, r.p("light_id"));
        long from = State.parse("yyyy-MM-dd", r.p("date"));
        List<Object> list = new ArrayList<>();
        if (on(l, from)) list.add(Http.obj("light_id", String.valueOf(l.id), "updated", State.format(TIME, from), "status", "2"));
        for (long[] e : l.events) {
            if (e[1] == 1 && e[0] >= from && e[0] < from + State.DAY) {
                list.add(Http.obj("light_id", String.valueOf(l.id), "updated", State.format(TIME, e[0]), "status", "1"));
            }
        }
        return Http.ok(Http.obj("history_list", list));
    }

    /** After the renewal page: a paid renewal offer adds a year to the end date, once. */
    private Http.Resp addKouken(Http.Req r) {
        State.User u = s.keyUser(r);
        State.Light l = s.lightBySerial(u, r.p("serial_no"));
        State.Purchase p = s.purchases.get(r.p("gds_id"));
        if (p != null && p.kind.equals("renew") && p.key.equals(l.item.serial) && p.state == 1 && !p.applied && l.endDate != null) {
            p.applied = true;
            l.endDate = State.yearAfter(Math.max(l.endDate, s.now()));
        }
        return Http.ok(Http.obj("end_date", l.endDate == null ? null : State.format("yyyy-MM-dd", l.endDate)));
    }

    // ---- history computed from the switch events ----

    static Calendar midnight(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Where the light's record starts: its registration, or an earlier reported event. */
    static long since(State.Light l) {
        return l.events.isEmpty() ? l.registered : Math.min(l.registered, l.events.get(0)[0]);
    }

    static boolean on(State.Light l, long t) {
        boolean on = false;
        for (long[] e : l.events) if (e[0] <= t) on = e[1] == 1;
        return on;
    }

    static int count(State.Light l, long from, long to) {
        int n = 0;
        for (long[] e : l.events) if (e[1] == 1 && e[0] >= from && e[0] < to) n++;
        return n;
    }

    /**
     * Entries {time, status, message}, newest first: every day at the lit-off hour a check, 4 when
     * the light was on during the 24 hours before, else 1; and 2 when it stayed on for the
     * leave-on hours.
     */
    static List<Object[]> entries(State.Light l, long now) {
        List<Object[]> list = new ArrayList<>();
        int litOff = EnvelopeHost.parseInt(l.litOff, 8);
        long leaveOn = EnvelopeHost.parseInt(l.leaveOn, 3) * State.HOUR;
        long start = since(l);
        Calendar c = midnight(start);
        c.set(Calendar.HOUR_OF_DAY, litOff);
        for (; c.getTimeInMillis() <= now; c.add(Calendar.DAY_OF_MONTH, 1)) {
            long t = c.getTimeInMillis();
            if (t <= start) continue;
            boolean lit = on(l, t - State.DAY) || count(l, t - State.DAY, t + 1) > 0;
            list.add(new Object[]{t, lit ? 4 : 1, lit ? "24時間以内に点灯がありました。" : "24時間以上、点灯がありません。"});
        }
        for (int i = 0; i < l.events.size(); i++) {
            long[] e = l.events.get(i);
            if (e[1] != 1 || (i > 0 && l.events.get(i - 1)[1] == 1)) continue;
            long end = now;
            for (int j = i + 1; j < l.events.size(); j++) {
                if (l.events.get(j)[1] == 0) {
                    end = l.events.get(j)[0];
                    break;
                }
            }
            if (end - e[0] >= leaveOn && e[0] + leaveOn <= now) {
                list.add(new Object[]{e[0] + leaveOn, 2, "長時間、点灯したままです。"});
            }
        }
        list.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        return list;
    }

    // ---- ADL ----

    /** The week's counts: per day (with the half hours it was lit, "HH:mm") and per hour of day. */
    private Http.Resp adlReport(Http.Req r) {
        State.User u = s.keyUser(r);
        State.Light l = s.lightBySerial(u, r.p("serial_no"));
        long from = State.parse("yyyy/M/d", r.p("date_from"));
        long to = State.parse("yyyy/M/d", r.p("date_to")) + State.DAY;
        long now = s.now();
        List<Object> days = new ArrayList<>();
        List<Object> counts = new ArrayList<>();
        int[] hours = new int[24];
        Calendar c = Calendar.getInstance();
        for (long d = from; d < to && days.size() < 31; d += State.DAY) {
            List<String> lit = new ArrayList<>();
            for (int h = 0; h < 48; h++) {
                long a = d + h * State.HOUR / 2;
                if (a < now && (on(l, a) || count(l, a, a + State.HOUR / 2) > 0)) lit.add(String.format("%02d:%02d", h / 2, h % 2 * 30));
            }
            for (long[] e : l.events) {
                if (e[1] == 1 && e[0] >= d && e[0] < d + State.DAY) {
                    c.setTimeInMillis(e[0]);
                    hours[c.get(Calendar.HOUR_OF_DAY)]++;
                }
            }
            String day = State.format("yyyy-MM-dd", d);
            days.add(Http.obj("day", day, "list", lit));
            counts.add(Http.obj("day", day, "count", count(l, d, d + State.DAY)));
        }
        List<Object> perHour = new ArrayList<>();
        for (int h = 0; h < 24; h++) perHour.add(Http.obj("time", String.valueOf(h), "count", hours[h]));
        return Http.ok(Http.obj("adl_alert", alert(l, from, to), "lightup_list", days, "lightup_count_day", counts,
                "lightup_count_time", perHour, "has_items", count(l, from, to) > 0, "end_of_page", from <= since(l)));
    }

    /** The period's comment, compared with the period just before (beforeComment 1 more, 2 fewer, 3 about the same). */
    private Map<String, Object> alert(State.Light l, long from, long to) {
        int n = count(l, from, to);
        int before = count(l, from - (to - from), from);
        Map<String, Object> m = Http.obj("period_from", State.format("yyyy-MM-dd", from), "period_to", State.format("yyyy-MM-dd", to - State.DAY));
        if (n == 0) {
            m.put("no_result_txt", "この期間の点灯記録はありません。");
            return m;
        }
        String key = n > before * 1.2 ? "1" : n < before * 0.8 ? "2" : "3";
        m.put("comment", "この期間の点灯回数は" + n + "回でした。");
        m.put("result", key.equals("1") ? "点灯回数が増えました" : key.equals("2") ? "点灯回数が減りました" : "いつもどおりです");
        if (before > 0 || from > since(l)) {
            m.put("beforeComment", Http.obj("key", key, "text", "前の期間の点灯回数は" + before + "回でした。"));
        }
        return m;
    }

    private Http.Resp aiSetting(Http.Req r) {
        State.User u = s.keyUser(r);
        State.Light l = s.lightBySerial(u, r.p("serial_no"));
        String gender = r.p("gender");
        String age = r.p("age");
        if (gender == null || !gender.matches("[12]") || EnvelopeHost.parseInt(age, 0) < 20 || EnvelopeHost.parseInt(age, 0) > 150) {
            throw Http.fail(400, 400, "入力内容が正しくありません。");
        }
        l.gender = gender;
        l.age = age;
        long now = s.now();
        Map<String, Object> a = alert(l, now - 7 * State.DAY, now);
        return Http.ok(Http.obj("adl_alert", List.of(Http.obj("comment", a.getOrDefault("comment", a.get("no_result_txt")),
                "result", a.getOrDefault("result", "")))));
    }

    // ---- contracts ----

    private State.Light registered(State.User u, String serial) {
        for (State.Light l : s.lights.values()) if (l.group == u.group && l.item.serial.equals(serial)) return l;
        return null;
    }

    private Map<String, Object> lightRow(State.User u, String serial, String contract) {
        State.Light l = registered(u, serial);
        State.Item it = s.lightCatalogue.get(serial);
        return Http.obj("serial_no", serial, "light_id", l == null ? null : String.valueOf(l.id),
                "hellolight_code", it == null ? null : it.code, "icon", l == null ? null : Integer.valueOf(l.icon),
                "room_name", l == null ? null : l.roomName, "contract_name", contract);
    }

    private Map<String, Object> tagRow(String imei, String contract) {
        State.Tag t = s.tags.get(imei);
        return Http.obj("imei", imei, "avatar", t == null ? null : GpsHost.imageUrl(t), "contract_name", contract);
    }

    /** Rights from paid purchase pages, and Shopify subscriptions. */
    private Http.Resp rights(Http.Req r) {
        State.User u = s.keyUser(r);
        List<Object> rightLights = new ArrayList<>();
        List<Object> rightTags = new ArrayList<>();
        for (State.Purchase p : s.purchases.values()) {
            if (p.buyer != u || p.state != 1 || p.kind.equals("renew")) continue;
            Map<String, Object> m = p.kind.equals("light") ? lightRow(u, p.key, "でんきゅう 見守りプラン") : tagRow(p.key, "いまここ 見守りプラン");
            m.putAll(Http.obj("status", 1, "contract_status", "契約中", "start_at", State.format(TIME, p.paidAt)));
            (p.kind.equals("light") ? rightLights : rightTags).add(m);
        }
        List<Object> shopLights = new ArrayList<>();
        List<Object> shopTags = new ArrayList<>();
        Calendar next = midnight(s.now());
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        for (State.Contract c : s.contracts) {
            if (c.user != u) continue;
            Map<String, Object> m = c.gps ? tagRow(c.key, "いまここ 月額プラン") : lightRow(u, c.key, "でんきゅう 月額プラン");
            m.putAll(Http.obj("status", c.status, "contract_status", c.status == 1 ? "契約中" : "解約済み",
                    "application_id", c.applicationId, "start_at", State.format(TIME, c.startAt),
                    "end_at", c.endAt == null ? null : State.format(TIME, c.endAt),
                    "renew_at", c.status == 1 ? State.format(TIME, next.getTimeInMillis()) : null));
            (c.gps ? shopTags : shopLights).add(m);
        }
        return Http.ok(Http.obj("rights_list", Http.obj("hello_light_list", rightLights, "gps_list", rightTags),
                "shopify_list", Http.obj("hello_light_list", shopLights, "gps_list", shopTags),
                "success_url", State.SHOP + "/gbs/serviceUsageCondition/complete",
                "failure_url", State.SHOP + "/gbs/serviceUsageCondition/cancel"));
    }

    /** Deletes a Shopify entry of status 1 (a light by serial_no, a tag by imei): the list no longer shows it. */
    private Http.Resp shopifyDelete(Http.Req r) {
        State.User u = s.keyUser(r);
        String key = r.p("serial_no") != null ? r.p("serial_no") : r.p("imei");
        for (State.Contract c : s.contracts) {
            if (c.user != u || !c.applicationId.equals(r.p("application_id")) || !java.util.Objects.equals(c.key, key)) continue;
            if (c.status != 1) throw Http.fail(409, 409, "この契約は削除できません。");
            s.contracts.remove(c);
            return Http.ok(Map.of());
        }
        throw Http.fail(404, 404, "契約が見つかりません。");
    }
}
