// Part of the server stand-in (stubs/server), which replaces the servers the app calls; see StandinServer.
package server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Part of the server stand-in (stand-in for the Envelope API at api.service.example): account
 * registration and API keys, profiles, region and information, groups and invitations, news,
 * push settings, the app version and the weather call (XML). The light calls are in
 * {@link LightHost}, on the same host.
 */
final class EnvelopeHost {
    private final State s;
    final Http.Router router = new Http.Router();

    EnvelopeHost(State s, LightHost lights) {
        this.s = s;
        router.on("POST", "/v1/users/goo/store", this::store)
                .on("POST", "/v1/user/envelope_api_key", this::apiKey)
                .on("PUT", "/v1/users/{uid}/fcm", r -> {
                    s.self(r, r.args[0]).fcmToken = r.p("fcm_token");
                    return Http.ok(Map.of());
                })
                .on("GET", "/v1/users/{uid}/profile", this::profile)
                .on("PUT", "/v1/users/{uid}/profile", r -> {
                    State.User u = s.self(r, r.args[0]);
                    u.nickname = r.p("nickname");
                    u.icon = r.p("icon");
                    return Http.ok(Map.of());
                })
                .on("GET", "/v1/users/{uid}/region", r -> Http.ok(Http.obj("region_code", s.self(r, r.args[0]).region)))
                .on("PUT", "/v1/users/{uid}/region", this::putRegion)
                .on("GET", "/v1/users/{uid}/information", this::information)
                .on("GET", "/v1/appli_version", r -> Http.ok(Http.obj("android", Http.obj("force", s.appForce, "any", s.appAny))))
                .on("GET", "/v1/groups/{gid}/users", this::members)
                .on("POST", "/v1/users/{uid}/edit_group", this::editGroup)
                .on("POST", "/v1/users/{uid}/is_group_editable_user", this::editable)
                .on("GET", "/v1/invitations/url/{gid}", this::invitationUrl)
                .on("POST", "/v1/invitations/request/send", this::requestSend)
                .on("POST", "/v1/invitations/request/cancel", this::requestCancel)
                .on("GET", "/v1/invitations/request/list", this::requestList)
                .on("GET", "/v1/invitations/request/check", this::requestCheck)
                .on("POST", "/v1/invitations/request/approve", this::requestApprove)
                .on("POST", "/v1/news/list", this::newsList)
                .on("POST", "/v1/news/top", this::newsTop)
                .on("POST", "/v1/push_notification_config/list", r -> {
                    List<Object> configs = new ArrayList<>();
                    s.keyUser(r).push.forEach((type, status) -> configs.add(Http.obj("type", type, "status", status)));
                    return Http.ok(Http.obj("configs", configs));
                })
                .on("POST", "/v1/push_notification_config/modify", this::pushModify)
                .on("GET", "/v1/goo/weather", this::weather)
                .on("GET", "/invitation/{token}", r -> Http.page("招待", "<p>アプリでグループに参加してください。</p>"));
        lights.routes(router);
    }

    /** Registers the goo ID of the ticket cookies as a user with a group of its own, once. */
    private Http.Resp store(Http.Req r) {
        State.Account a = s.byTicket(r);
        if (a == null) throw Http.fail(401, 1013, "ログインしていません。");
        if (a.user == null) {
            State.Group g = new State.Group();
            g.id = s.id();
            s.groups.put(g.id, g);
            State.User u = new State.User();
            u.id = s.id();
            u.account = a;
            u.group = g;
            g.members.add(u);
            s.users.put(u.id, u);
            a.user = u;
        }
        return Http.ok(Http.obj("id", a.user.id, "group_id", a.user.group.id, "goo_id", a.gooid));
    }

    /** The key for the goo ID of the ticket cookies; a key stays the same until it is made stale. */
    private Http.Resp apiKey(Http.Req r) {
        State.Account a = s.byTicket(r);
        if (a == null) throw Http.fail(401, 1013, "ログインしていません。");
        if (a.apiKey == null) {
            a.apiKey = s.token(16);
            s.apiKeys.put(a.apiKey, a);
        }
        return Http.ok(Http.obj("token", a.apiKey));
    }

    private Http.Resp profile(Http.Req r) {
        s.keyUser(r);
        State.User u = s.users.get(Integer.valueOf(r.args[0]));
        if (u == null) throw Http.fail(404, 1016, "指定したユーザが存在していません。");
        return Http.ok(Http.obj("id", u.id, "group_id", u.group.id, "icon", u.icon, "nickname", u.nickname, "goo_id", u.account.gooid));
    }

    /** A known prefecture code (2 digits) or city code (5 digits, or a short one padded to 2). */
    private Http.Resp putRegion(Http.Req r) {
        State.User u = s.self(r, r.args[0]);
        String code = r.p("region_code");
        boolean known = false;
        if (code != null && code.matches("\\d{2}") && s.prefectures.containsKey(Integer.valueOf(code))) known = true;
        for (State.City c : s.cities) {
            if (code != null && code.matches("\\d+") && Integer.parseInt(code) == Integer.parseInt(c.code)) known = true;
        }
        if (!known) throw Http.fail(400, 400, "地域コードが正しくありません。");
        u.region = code;
        return Http.ok(Map.of());
    }

    /** The information for the user's region: entries for it or for its prefecture. */
    private Http.Resp information(Http.Req r) {
        State.User u = s.self(r, r.args[0]);
        List<Object> list = new ArrayList<>();
        for (State.Info i : s.infos) {
            if (!u.region.isEmpty() && (u.region.equals(i.region) || (i.region.length() == 2 && u.region.startsWith(i.region)))) {
                list.add(Http.obj("type", i.type, "title", i.title, "description", i.description, "url", i.url));
            }
        }
        return Http.ok(Http.obj("informations", list));
    }

    private Http.Resp members(Http.Req r) {
        State.User me = s.keyUser(r);
        if (!String.valueOf(me.group.id).equals(r.args[0])) throw Http.fail(403, 1014, "アクセス権限がありません。");
        List<Object> list = new ArrayList<>();
        for (State.User u : me.group.members) list.add(Http.obj("id", u.id, "nickname", u.nickname, "icon", u.icon));
        return Http.ok(Http.obj("users", list));
    }

    /**
     * Sent without an API key: allowed only for a join request to that group that a member
     * approved. The request is used up.
     */
    private Http.Resp editGroup(Http.Req r) {
        State.User u = s.users.get(Integer.valueOf(r.args[0]));
        State.JoinRequest approved = null;
        for (State.JoinRequest q : s.requests) {
            if (u != null && q.from == u && q.status == 1 && String.valueOf(q.group.id).equals(r.p("group_id"))) approved = q;
        }
        if (approved == null) throw Http.fail(403, 1014, "グループへの参加が承認されていません。");
        s.requests.remove(approved);
        u.group.members.remove(u);
        u.group = approved.group;
        u.group.members.add(u);
        return Http.ok(Http.obj("id", u.id, "group_id", u.group.id));
    }

    /** 200 with an empty object when the user may switch to the group, else the error status that "errors" names. */
    private Http.Resp editable(Http.Req r) {
        State.User u = s.self(r, r.args[0]);
        if (String.valueOf(u.group.id).equals(r.p("group_id"))) {
            return Http.error(409, 409, "既に招待されたグループに所属しています。");
        }
        if (!s.groups.containsKey(Integer.valueOf(r.p("group_id")))) return Http.error(404, 404, "招待されたグループが見つかりません。");
        if (s.hasDevice(u)) return Http.error(400, 400, "デバイスを登録しているため、グループを変更できません。");
        return Http.ok(Map.of());
    }

    /**
     * …/invitation/<token>: token is Base64 of a text whose characters at even indexes spell the
     * group id (Utils.getGroupIdFromUrl); odd indexes are filler. 400 for a user without devices.
     */
    private Http.Resp invitationUrl(Http.Req r) {
        State.User u = s.keyUser(r);
        if (!String.valueOf(u.group.id).equals(r.args[0])) throw Http.fail(403, 1014, "アクセス権限がありません。");
        if (!s.hasDevice(u)) throw Http.fail(400, 400, "デバイスを登録しているユーザのみ招待可能です");
        StringBuilder text = new StringBuilder();
        String filler = s.token(8);
        String gid = String.valueOf(u.group.id);
        for (int i = 0; i < gid.length(); i++) text.append(gid.charAt(i)).append(filler.charAt(i % filler.length()));
        String token = Base64.getEncoder().encodeToString(text.toString().getBytes());
        return Http.ok(Http.obj("url", State.API + "/invitation/" + token));
    }

    private State.JoinRequest latestRequest(State.User u) {
        State.JoinRequest last = null;
        for (State.JoinRequest q : s.requests) if (q.from == u) last = q;
        return last;
    }

    private Http.Resp requestSend(Http.Req r) {
        State.User u = s.keyUser(r);
        State.Group g = s.groups.get(Integer.valueOf(r.p("group_id")));
        if (g == null) throw Http.fail(404, 404, "招待されたグループが見つかりません。");
        if (g == u.group) throw Http.fail(409, 409, "既に招待されたグループに所属しています。");
        State.JoinRequest last = latestRequest(u);
        if (last != null && last.status == -1) throw Http.fail(409, 409, "既に参加申請しています。");
        s.requests.removeIf(q -> q.from == u);
        State.JoinRequest q = new State.JoinRequest();
        q.from = u;
        q.group = g;
        q.passcode = s.digits(4);
        q.date = s.now();
        s.requests.add(q);
        return Http.ok(Http.obj("passcode", q.passcode));
    }

    private Http.Resp requestCancel(Http.Req r) {
        State.User u = s.keyUser(r);
        if (!s.requests.removeIf(q -> q.from == u && q.status == -1)) throw Http.fail(404, 404, "参加申請がありません。");
        return Http.ok(Map.of());
    }

    private Http.Resp requestList(Http.Req r) {
        State.User u = s.keyUser(r);
        List<Object> list = new ArrayList<>();
        for (State.JoinRequest q : s.requests) {
            if (q.group != u.group || q.status != -1) continue;
            list.add(Http.obj("from_user_id", String.valueOf(q.from.id), "icon", q.from.icon == null ? "" : q.from.icon,
                    "nickname", q.from.nickname == null ? "" : q.from.nickname,
                    "request_date", State.format("yyyy-MM-dd HH:mm:ss", q.date), "passcode", q.passcode));
        }
        return Http.ok(Http.obj("request_list", list));
    }

    private Http.Resp requestCheck(Http.Req r) {
        State.JoinRequest q = latestRequest(s.keyUser(r));
        if (q == null) throw Http.fail(404, 404, "参加申請がありません。");
        return Http.ok(Http.obj("status", q.status, "group_id", q.group.id, "passcode", q.passcode));
    }

    /** status "1" approves, anything else refuses a pending request to the approver's group. */
    private Http.Resp requestApprove(Http.Req r) {
        State.User u = s.keyUser(r);
        for (State.JoinRequest q : s.requests) {
            if (q.group == u.group && q.status == -1 && String.valueOf(q.from.id).equals(r.p("from_user_id"))) {
                q.status = "1".equals(r.p("status")) ? 1 : 0;
                return Http.ok(Map.of());
            }
        }
        throw Http.fail(404, 404, "参加申請がありません。");
    }

    private static Map<String, Object> news(State.News n) {
        return Http.obj("id", n.id, "content", n.content, "url", n.url, "post_date", n.postDate);
    }

    /** Ten a page, newest first; page_no counts from 0. */
    private Http.Resp newsList(Http.Req r) {
        s.keyUser(r);
        int page = parseInt(r.p("page_no"), 0);
        List<Object> list = new ArrayList<>();
        for (int i = s.news.size() - 1 - page * 10, n = 0; i >= 0 && n < 10; i--, n++) list.add(news(s.news.get(i)));
        return Http.ok(Http.obj("news_list", list));
    }

    private Http.Resp newsTop(Http.Req r) {
        s.keyUser(r);
        List<Object> list = new ArrayList<>();
        for (int i = s.news.size() - 1; i >= 0 && list.size() < 3; i--) list.add(news(s.news.get(i)));
        return Http.ok(Http.obj("news", list));
    }

    private Http.Resp pushModify(Http.Req r) {
        State.User u = s.keyUser(r);
        String type = r.p("type");
        String status = r.p("status");
        if (!u.push.containsKey(type) || !("0".equals(status) || "1".equals(status))) {
            throw Http.fail(400, 400, "設定値が正しくありません。");
        }
        u.push.put(type, status);
        return Http.ok(Http.obj("user_id", u.id, "type", type, "status", status));
    }

    /** XML; code 0001 with the forecast set for the jiscode, 0002 when there is none. */
    private Http.Resp weather(Http.Req r) {
        Object[] w = s.weather.get(r.p("jiscode"));
        String xml = w == null ? "<result><code>0002</code><data></data></result>"
                : "<result><code>0001</code><data><info><url>" + Http.esc((String) w[1]) + "</url></info>"
                + "<detail><primary><tommorow><weather>" + w[0] + "</weather></tommorow></primary></detail></data></result>";
        return new Http.Resp(200, "application/xml; charset=utf-8", xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static int parseInt(String v, int fallback) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
