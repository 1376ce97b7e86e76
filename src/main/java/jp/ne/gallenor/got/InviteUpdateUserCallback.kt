/*
 * After the user update finishes, whatever its result, requests the member list and then resets
 * savedGroupID to -1.
 */
package jp.ne.gallenor.got

import jp.ne.gallenor.got.api.EnvelopeAPI

class InviteUpdateUserCallback(private val runnable: InviteUpdateUserRunnable) : EnvelopeAPI.Completion {

    override
    fun completion(result: EnvelopeAPI.Result, resCode: Int?, errorDetail: String?) {
        runnable.activity.getMembers()
        runnable.activity.savedGroupID = -1
    }

}
