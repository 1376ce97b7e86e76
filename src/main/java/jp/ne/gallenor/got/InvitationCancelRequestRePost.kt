/*
 * Re-post hook that repeats the invitation-request cancel via the callback's activity.
 */
package jp.ne.gallenor.got

class InvitationCancelRequestRePost(private val callback: InvitationCancelRequestCallback) : MainActivity.RePostApi {
    override fun rePost() {
        callback.activity.invitationCancelRequest()
    }
}
