/*
 * Handles the reply to the invitation-request list fetch by clearing the activity's loading flag
 * and, on success, setting the notification badge and a LiveData from whether the list has
 * entries. On ResponRepeat it rebuilds the session cookies and asks the activity to re-certify
 * with a RePost that fetches the list again.
 */
package jp.ne.gallenor.got

import android.util.Log

import java.util.HashMap

import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser

import org.json.JSONObject

class GetInvitationRequestListCallback(val activity: MainActivity) : EnvelopeAPI.CompletionWithJSON {

    override fun completion(result: EnvelopeAPI.Result?, resCode: Int?, errorDetail: String?, json: JSONObject?) {
        Log.d(
                "MainActivity",
                "postLightHome:result= " + result + ",reponseCode=" + resCode + ", error_detail=" + errorDetail + ", json=" + json
        )
        // Cleared before any branch, so it is reset on failure and on ResponRepeat as well.
        activity.getInvitationRequestListLoading = false
        if (result == EnvelopeAPI.Result.Success) {
            val invitaionRequestListResponse = JSONParser.parseInvitaionRequestListResponse(json)
            val list = invitaionRequestListResponse.request_list
            // 参加リクエストが1つでもあるとき
            activity.isGetInvitationRequestListNotEmpty = list.isNotEmpty()
            if (activity.isGetInvitationRequestListNotEmpty) {
                activity.showSettingNotificationBadge()
                activity.isGetInvitationRequestListNotEmptyLivedata().postValue(true)
            } else {
                activity.removeSettingNotificationBadge()
                activity.isGetInvitationRequestListNotEmptyLivedata().postValue(false)
            }
        } else if (result == EnvelopeAPI.Result.ResponRepeat) {
            val gooidTicket = activity.gooidManager.gooidTicket
            val httpCookiesMap = HashMap<String, String>()

            val cookies = gooidTicket.httpsCookies
            if (cookies != null) {
                for (httpCookie in cookies) {
                    httpCookiesMap[httpCookie.name] = httpCookie.value
                }
            }

            activity.postCertification(httpCookiesMap,
                    GetInvitationRequestListRePost(this))
        }
    }
}
