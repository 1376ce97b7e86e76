/*
 * Handles the reply to the invitation-request status check and drives MainActivity's passcode
 * dialog and polling loop from it. On success the parsed status decides: -1 keeps the passcode
 * dialog up and polling going, while any other value stops polling and closes the dialog, with a
 * message for 0 or 1. On ResponRepeat it rebuilds the session cookies and asks the activity to
 * re-certify with a RePost that repeats this check. The dialog, the
 * dialogInvitationWithCodeShowing flag and the loop disposable all live on the activity.
 */
package jp.ne.gallenor.got

import android.util.Log

import java.util.HashMap

import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.util.JSONParser

import org.json.JSONObject

class GetInvitationRequestCheckCallback(val activity: MainActivity) : EnvelopeAPI.CompletionWithJSON {

    override fun completion(result: EnvelopeAPI.Result?, resCode: Int?, errorDetail: String?, json: JSONObject?) {
        Log.d(
                "MainActivity",
                "postLightHome:result= " + result + ",reponseCode=" + resCode + ", error_detail=" + errorDetail + ", json=" + json
        )
        // Any result other than Success or ResponRepeat is only logged.
        if (result == EnvelopeAPI.Result.Success) {
            val invitaionRequestCheckResponse = JSONParser.parseInvitaionRequestCheckResponse(json)
            Log.e("rrrr", "getInvitationRequestCheck Success : $invitaionRequestCheckResponse")
            if (invitaionRequestCheckResponse.status == -1) {
                Log.e("rrrr", "getInvitationRequestCheck invitaionRequestCheckResponse.status: ${invitaionRequestCheckResponse.status}")
                // The dialog is shown at most once while dialogInvitationWithCodeShowing is true,
                // because both branches need the flag to be false and then set it, and this
                // callback never clears it.
                if (activity.dialogInvitationWithCode == null && !activity.dialogInvitationWithCodeShowing) {
                    Log.e("rrrr", "getInvitationRequestCheck dialogInvitationWithCode 1 ")
                    activity.showDialogInvitationWithCode(invitaionRequestCheckResponse.passcode)
                    activity.dialogInvitationWithCodeShowing = true
                } else if (activity.dialogInvitationWithCode != null &&
                        !activity.dialogInvitationWithCode!!.isShowing &&
                        !activity.dialogInvitationWithCodeShowing) {
                    Log.e("rrrr", "getInvitationRequestCheck dialogInvitationWithCode 2 ")
                    activity.showDialogInvitationWithCode(invitaionRequestCheckResponse.passcode)
                    activity.dialogInvitationWithCodeShowing = true
                }

                // The loop starts only while invitationCheckLoopDisposable is null, so a reply
                // arriving while it is set leaves the loop alone.
                if (activity.invitationCheckLoopDisposable == null) {
                    activity.startInvitationCheckLoop()
                }
            } else {
                Log.e("rrrr", "getInvitationRequestCheck invitaionRequestCheckResponse.status  ELSE:")
                // Every status other than -1 ends polling first; the message for 0 or 1 appears
                // only if the passcode dialog is still showing.
                activity.stopInvitationCheckLoop()
                if (invitaionRequestCheckResponse.status == 0) {
                    if (activity.dialogInvitationWithCode != null &&
                            activity.dialogInvitationWithCode!!.isShowing) {
                        activity.dialogInvitationWithCode!!.dismiss()
                        activity.showDialogInvitationCheckStatusResponse("参加リクエストが拒否されました。")
                    }
                } else if (invitaionRequestCheckResponse.status == 1) {
                    if (activity.dialogInvitationWithCode != null &&
                            activity.dialogInvitationWithCode!!.isShowing) {
                        activity.dialogInvitationWithCode!!.dismiss()
                        activity.showDialogInvitationCheckStatusResponse("参加リクエストが許可されました。")
                    }
                    // The group ID is applied for status 1 even when no dialog was showing.
                    activity.upddateInvitaionGroupID(invitaionRequestCheckResponse.group_id)
                } else if (activity.dialogInvitationWithCode != null &&
                        activity.dialogInvitationWithCode!!.isShowing) {
                    activity.dialogInvitationWithCode!!.dismiss()
                }
            }
        } else if (result == EnvelopeAPI.Result.ResponRepeat) {
            val gooidTicket = activity.gooidManager.gooidTicket
            val httpCookiesMap = HashMap<String, String>()

            // Cookies become a name-to-value map; a later cookie with the same name overwrites an
            // earlier one, and a null list yields an empty map.
            val cookies = gooidTicket.httpsCookies
            if (cookies != null) {
                for (httpCookie in cookies) {
                    httpCookiesMap[httpCookie.name] = httpCookie.value
                }
            }

            activity.postCertification(httpCookiesMap,
                    GetInvitationRequestCheckRePost(this))
        }
    }
}
