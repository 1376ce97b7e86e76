// Part of the server stand-in (stubs/server), which replaces the servers the app calls; see StandinServer.
package server;

import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the server stand-in (stand-in for the web pages the app opens in WebViews, and for the
 * region list host opendata.resas-portal.go.jp): purchase and renewal pages at service.example
 * (reaching a success URL pays the offer; only test code does that), the contract page, the
 * usage page, the terms pages and the light-extension page.
 */
final class PagesHost {
    private final State s;
    final Http.Router shop = new Http.Router();
    final Http.Router statics = new Http.Router();
    final Http.Router resas = new Http.Router();

    PagesHost(State s) {
        this.s = s;
        shop.on("GET", "/purchase/{id}", r -> {
                    State.Purchase p = purchase(r);
                    String what = p.kind.equals("tag") ? "いまここ" : "でんきゅう";
                    return Http.page(what + (p.kind.equals("renew") ? "の利用延長" : "の購入"),
                            "<p>" + Http.esc(p.key) + "</p><p>" + (p.state == 1 ? "購入済みです。" : p.state == 2 ? "キャンセルされました。" : "未購入です。")
                                    + "</p><p><a id=\"buy\" href=\"" + p.url() + "/success\">購入する</a></p>"
                                    + "<p><a id=\"cancel\" href=\"" + p.url() + "/failure\">キャンセル</a></p>");
                })
                .on("GET", "/purchase/{id}/success", r -> {
                    State.Purchase p = purchase(r);
                    if (p.state == 0) {
                        p.state = 1;
                        p.paidAt = s.now();
                    }
                    return Http.page("購入完了", "<p>購入が完了しました。</p>");
                })
                .on("GET", "/purchase/{id}/failure", r -> {
                    State.Purchase p = purchase(r);
                    if (p.state == 0) p.state = 2;
                    return Http.page("購入キャンセル", "<p>購入をキャンセルしました。</p>");
                })
                .on("GET", "/gbs/serviceUsageCondition/index", r -> Http.page("ご利用状況",
                        "<p>ご契約中のサービスの利用条件です。</p><p><a id=\"complete\" href=\"" + State.SHOP
                                + "/gbs/serviceUsageCondition/complete\">確認しました</a></p>"))
                .on("GET", "/gbs/serviceUsageCondition/complete", r -> Http.page("ご利用状況", "<p>確認が完了しました。</p>"))
                .on("GET", "/gbs/serviceUsageCondition/cancel", r -> Http.page("ご利用状況", "<p>キャンセルしました。</p>"))
                .on("GET", "/usage/", r -> Http.page("使い方", "<p>いまここ でんきゅうの使い方です。</p>"
                        + "<p><a id=\"cancel\" href=\"" + State.SHOP + "/usage/cancel\">閉じる</a></p>"
                        + "<p><a id=\"logout\" href=\"" + State.SHOP + "/usage/invalid_session\">ログアウト</a></p>"))
                .on("GET", "/usage/cancel", r -> Http.page("使い方", "<p>閉じました。</p>"
                        + "<p><a id=\"back\" href=\"" + State.SHOP + "/usage/\">アプリに戻る</a></p>"))
                .on("GET", "/usage/invalid_session", r -> Http.page("使い方", "<p>セッションが無効です。再度ログインしてください。</p>"
                        + "<p><a id=\"back\" href=\"" + State.SHOP + "/usage/\">アプリに戻る</a></p>"));
        statics.on("GET", "/goo-of-things/terms/terms.html", r -> terms("利用規約"))
                .on("GET", "/terms/terms_light_b2b2c.html", r -> terms("でんきゅう 利用規約"))
                .on("GET", "/terms/terms_gps.html", r -> terms("いまここ 利用規約"))
                .on("GET", "/terms/payment_instructions.html", r -> terms("でんきゅうAI お支払いについて"))
                .on("GET", "/light_extension/index.html", r -> Http.page("でんきゅうの利用延長",
                        "<p>利用期限が近づいたでんきゅうは、タイムラインの「使い続ける」から延長できます。</p>"));
        resas.on("GET", "/api/v1/prefectures", r -> {
                    List<Object> list = new ArrayList<>();
                    s.prefectures.forEach((code, name) -> list.add(Http.obj("prefCode", code, "prefName", name)));
                    return resasAnswer(r, list);
                })
                .on("GET", "/api/v1/cities", r -> {
                    List<Object> list = new ArrayList<>();
                    for (State.City c : s.cities) {
                        if (String.valueOf(c.prefCode).equals(r.p("prefCode"))) {
                            list.add(Http.obj("prefCode", c.prefCode, "cityCode", c.code, "cityName", c.name,
                                    "bigCityFlag", c.bigCity ? "1" : "0"));
                        }
                    }
                    return resasAnswer(r, list);
                });
    }

    private State.Purchase purchase(Http.Req r) {
        State.Purchase p = s.purchases.get(r.args[0]);
        if (p == null) throw new Http.Fail(Http.html(404, "<html><body><p>ページが見つかりません。</p></body></html>"));
        return p;
    }

    private static Http.Resp terms(String title) {
        return Http.page(title, "<p>この規約は、本サービスの利用条件を定めるものです。</p>"
                + "<p>利用者は、本規約に同意のうえ本サービスを利用するものとします。</p>");
    }

    /** {"message":null,"result":[…]}; 403 {"statusCode":"403","message":"Forbidden."} without a known X-API-KEY. */
    private Http.Resp resasAnswer(Http.Req r, List<Object> result) {
        if (!s.resasKeys.contains(r.header("X-API-KEY"))) {
            return Http.json(403, Http.obj("statusCode", "403", "message", "Forbidden."));
        }
        String json = new GsonBuilder().serializeNulls().create().toJson(Http.obj("message", null, "result", result));
        return new Http.Resp(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
