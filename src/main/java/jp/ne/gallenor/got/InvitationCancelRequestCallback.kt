/*
 * Handles the reply to an invitation-request cancel; apart from logging, it acts only on
 * ResponRepeat, where it rebuilds session cookies and asks the activity to re-certify with a
 * RePost that repeats the cancel.
 */
package jp.ne.gallenor.got

import android.util.Log

import java.util.HashMap

import jp.ne.gallenor.got.api.EnvelopeAPI

import org.json.JSONObject

class InvitationCancelRequestCallback(val activity: MainActivity) : EnvelopeAPI.CompletionWithJSON {

    override fun completion(result: EnvelopeAPI.Result?, resCode: Int?, errorDetail: String?, json: JSONObject?) {
        Log.d(
                "MainActivity",
                "postLightHome:result= " + result + ",reponseCode=" + resCode + ", error_detail=" + errorDetail + ", json=" + json
        )

        if (result == EnvelopeAPI.Result.ResponRepeat) {
            val gooidTicket = activity.gooidManager.gooidTicket
            val httpCookiesMap = HashMap<String, String>()

            // A null cookie list leaves the map empty; duplicate names keep the last value.
            val cookies = gooidTicket.httpsCookies
            if (cookies != null) {
                for (httpCookie in cookies) {
                    httpCookiesMap[httpCookie.name] = httpCookie.value
                }
            }

            activity.postCertification(httpCookiesMap,
                    InvitationCancelRequestRePost(this))
        }
    }
}
