/*
 * Re-post hook that sends the invitation request again via the callback's activity.
 */
package jp.ne.gallenor.got

class InvitationRequestSendGetCodeRePost(private val callback: InvitationRequestSendGetCodeCallback) : MainActivity.RePostApi {
    override fun rePost() {
        callback.activity.invitationRequestSendGetCode()
    }
}
