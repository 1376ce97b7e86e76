/*
 * Re-post hook that repeats the invitation-request status check via the callback's activity.
 */
package jp.ne.gallenor.got

class GetInvitationRequestCheckRePost(private val callback: GetInvitationRequestCheckCallback) : MainActivity.RePostApi {
    override fun rePost() {
        callback.activity.getInvitationRequestCheck()
    }
}
