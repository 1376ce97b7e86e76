/*
 * Handles the reply to sending an invitation request: on success it shows the returned passcode in
 * a dialog and starts the activity's status-check loop. On ResponRepeat it re-certifies with a
 * RePost that sends the request again, and any other result, null included, shows the
 * already-invited error dialog.
 */
package jp.ne.gallenor.got

import android.util.Log

import java.util.HashMap

import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser

import org.json.JSONObject

class InvitationRequestSendGetCodeCallback(val activity: MainActivity) : EnvelopeAPI.CompletionWithJSON {

    override fun completion(result: EnvelopeAPI.Result?, resCode: Int?, errorDetail: String?, json: JSONObject?) {
        Log.d(
                "MainActivity",
                "postLightHome:result= " + result + ",reponseCode=" + resCode + ", error_detail=" + errorDetail + ", json=" + json
        )
        if (result == EnvelopeAPI.Result.Success) {
            val invitaionRequestSendResponse = JSONParser.parseInvitaionRequestSendResponse(json)
            val code = invitaionRequestSendResponse.passcode
            // The dialog is shown before the loop starts and, unlike in the status-check callback,
            // without checking dialogInvitationWithCodeShowing.
            activity.showDialogInvitationWithCode(code)
            activity.startInvitationCheckLoop()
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
                    InvitationRequestSendGetCodeRePost(this))
        } else {
            activity.showDialogAlreadyInvitationlError()
        }
    }
}
