/*
 * Re-post hook that fetches the invitation-request list again via the callback's activity.
 */
package jp.ne.gallenor.got

class GetInvitationRequestListRePost(private val callback: GetInvitationRequestListCallback) : MainActivity.RePostApi {
    override fun rePost() {
        callback.activity.getInvitationRequestList()
    }
}
