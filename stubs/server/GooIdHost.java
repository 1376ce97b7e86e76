// Part of the server stand-in (stubs/server), which replaces the servers the app calls; see StandinServer.
package server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Part of the server stand-in (stand-in for the goo ID host login.mail.gallenor.ne.jp, the URLs
 * that the SDK's ConfigManager names): login, register and service pages, the federated POSTs,
 * the complete page and the ticket refresh API. A ticket is the NGAUTH2 cookie value.
 */
final class GooIdHost {
    static final String COMPLETE = State.LOGIN + "/id/common/complete";
    private static final String[] NAMES = {"NGAUTH2", "NGAUTHSSL", "NGPID2", "PKGID2", "NGN4G"};

    private final State s;
    final Http.Router router = new Http.Router();

    GooIdHost(State s) {
        this.s = s;
        router.on("GET", "/id/login", r -> form(r, null, 200))
                .on("POST", "/id/login", r -> login(r, false))
                .on("GET", "/id/rp/login", r -> form(r, null, 200))
                .on("POST", "/id/rp/login", r -> login(r, false))
                .on("GET", "/id/register", r -> form(r, null, 200))
                .on("POST", "/id/register", r -> register(r, false))
                .on("GET", "/id/rp/register", r -> form(r, null, 200))
                .on("POST", "/id/rp/register", r -> register(r, true))
                .on("GET", "/id/service/register", this::serviceRegister)
                .on("POST", "/id/service/register", r -> login(r, true))
                .on("POST", "/id/federate/{provider}", this::federate)
                .on("POST", "/id/register/federate/{provider}", this::federate)
                .on("POST", "/id/service/federate/{provider}", this::federate)
                .on("GET", "/id/common/complete", this::complete)
                .on("GET", "/id/api/ticket/update", this::refresh)
                .on("GET", "/id/help/.*", r -> Http.page("goo ID ヘルプ", "<p>goo IDのヘルプです。</p>"))
                .on("GET", "/", r -> Http.page("goo ID", "<p><a href=\"/id/login\">ログイン</a></p>"));
    }

    private static String action(Http.Req r) {
        String provider = r.query.get("provider");
        String service = r.query.get("service");
        return r.path + (provider != null ? "?provider=" + provider : service != null ? "?service=" + service : "");
    }

    /** The login or register form (fields gooid, password), posting back to the same URL. */
    private Http.Resp form(Http.Req r, String error, int status) {
        boolean register = r.path.contains("register") && !r.path.startsWith("/id/service");
        String provider = r.query.get("provider");
        String title = (provider != null ? provider + " で" : "goo IDで") + (register ? "登録" : "ログイン");
        return Http.html(status,
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Http.esc(title) + "</title></head><body>"
                        + "<h1>" + Http.esc(title) + "</h1>"
                        + (error == null ? "" : "<p id=\"error\" class=\"error\">" + Http.esc(error) + "</p>")
                        + "<form method=\"post\" action=\"" + Http.esc(action(r)) + "\">"
                        + "<input type=\"text\" name=\"gooid\" value=\"" + Http.esc(r.p("gooid")) + "\">"
                        + "<input type=\"password\" name=\"password\">"
                        + "<input type=\"submit\" value=\"" + (register ? "登録する" : "ログイン") + "\"></form>"
                        + "<p><a href=\"/id/help/login\">ヘルプ</a></p></body></html>");
    }

    private Http.Resp login(Http.Req r, boolean service) {
        State.Account a = s.accounts.get(r.p("gooid"));
        if (a == null || !a.password.equals(r.p("password"))) {
            return form(r, "goo IDまたはパスワードが正しくありません。", 200);
        }
        return signedIn(r, a, service);
    }

    /** Creates the account (a taken id gets the form again with 409), then signs it in. */
    private Http.Resp register(Http.Req r, boolean orLogin) {
        String gooid = r.p("gooid");
        String password = r.p("password");
        State.Account a = s.accounts.get(gooid);
        if (a != null && orLogin && a.password.equals(password)) return signedIn(r, a, false);
        if (a != null) return form(r, "このgoo IDは既に使われています。", 409);
        if (gooid == null || !gooid.matches("[A-Za-z0-9_.-]{3,32}") || password == null || password.length() < 4) {
            return form(r, "goo IDは3文字以上の英数字、パスワードは4文字以上で入力してください。", 400);
        }
        return signedIn(r, s.createAccount(gooid, password), "1".equals(r.query.get("service")));
    }

    private Http.Resp signedIn(Http.Req r, State.Account a, boolean service) {
        if ("docomo".equals(r.query.get("provider"))) a.docomo = true;
        if (service) a.serviceRegistered = true;
        return withCookies(Http.redirect(COMPLETE), s.issueTicket(a), true);
    }

    /** With the ticket cookies: marks the service registered; without them: the login form. */
    private Http.Resp serviceRegister(Http.Req r) {
        if (r.query.containsKey("provider")) return form(r, null, 200);
        State.Account a = s.byTicket(r);
        if (a == null) return Http.redirect(State.LOGIN + "/id/login");
        a.serviceRegistered = true;
        return withCookies(Http.redirect(COMPLETE), a.ticket, true);
    }

    /**
     * ServerAuthCode=… (google) or AccessToken=… (facebook): the goo ID linked to that partner
     * credential, made on first use. Answers the complete page with host-only ticket cookies,
     * since the SDK reads them from java.net.CookieManager, which refuses Domain=.gallenor.ne.jp
     * from this host.
     */
    private Http.Resp federate(Http.Req r) {
        String provider = r.args[0];
        String credential = r.form.getOrDefault("ServerAuthCode", r.form.get("AccessToken"));
        if (credential == null || credential.isEmpty()) {
            return Http.html(400, "<html><body><p>連携に失敗しました。</p></body></html>");
        }
        State.Account a = s.partners.get(provider + ":" + credential);
        if (a == null) {
            String gooid = provider + "_" + s.token(4);
            a = s.createAccount(gooid, s.token(8));
            s.partners.put(provider + ":" + credential, a);
        }
        if (r.path.startsWith("/id/service/")) a.serviceRegistered = true;
        return withCookies(completePage(a), s.issueTicket(a), false);
    }

    private Http.Resp complete(Http.Req r) {
        State.Account a = s.tickets.get(r.cookies.get("NGAUTH2"));
        if (a == null) {
            return Http.page("goo ID", "<p>ログイン情報が確認できませんでした。</p><p><a href=\"/id/login\">ログイン</a></p>");
        }
        return completePage(a);
    }

    private static Http.Resp completePage(State.Account a) {
        String id = URLEncoder.encode(a.gooid, StandardCharsets.UTF_8);
        return Http.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>goo ID</title>"
                + "<script>function complete(){alert(\"gooidsdk_complete;" + id + "\");}</script></head><body>"
                + "<input type=\"hidden\" id=\"user_id_for_ga\" value=\"" + a.gaId + "\">"
                + "<p>" + Http.esc(a.gooid) + " でログインしました。</p></body></html>");
    }

    /** The refresh API: a current ticket (expired or not) is rotated; a replaced one is refused. */
    private Http.Resp refresh(Http.Req r) {
        String ngauth2 = r.cookies.get("NGAUTH2");
        State.Account a = s.tickets.get(ngauth2);
        if (a == null) {
            return Http.ok(Http.obj("result", "error", "error",
                    s.rotated.containsKey(ngauth2) ? "invalid_ticket" : "ticket_not_found"));
        }
        return withCookies(Http.ok(Http.obj("result", "success", "user_id_for_ga", a.gaId)), s.issueTicket(a), false);
    }

    private static Http.Resp withCookies(Http.Resp resp, String[] ticket, boolean domain) {
        for (int i = 0; i < NAMES.length; i++) {
            if (ticket[i] == null) continue;
            resp.header("Set-Cookie", NAMES[i] + "=" + ticket[i] + (domain ? "; Domain=.gallenor.ne.jp" : "") + "; Path=/; Secure");
        }
        return resp;
    }

    /** The cookie values of a fresh ticket, as a login would set them (for tests and the start). */
    static Map<String, String> cookieMap(String[] ticket) {
        Map<String, String> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < NAMES.length; i++) if (ticket[i] != null) m.put(NAMES[i], ticket[i]);
        return m;
    }
}
