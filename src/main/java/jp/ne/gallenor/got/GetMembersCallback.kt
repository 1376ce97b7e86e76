/*
 * Decides the next wizard step once the member fetch completes, acting only when the activity was
 * opened from the wizard.
 */
package jp.ne.gallenor.got

import android.util.Log

import jp.ne.gallenor.got.api.EnvelopeAPI
import jp.ne.gallenor.got.api.db.DBWrapper
import jp.ne.gallenor.got.util.DialogUtils

class GetMembersCallback(val activity: MainActivity) : EnvelopeAPI.Completion{

    override fun completion(result: EnvelopeAPI.Result?, resCode: Int?, errorDetail: String?) {
        // The progress dialog closes whatever the result, which this method does not check.
        if (activity.from == MainActivity.From.Wizard) {
            activity.progressDialog?.dismiss()
            val user = DBWrapper.getUser()
            // すでに所属しているグループが変わっていないかのチェック
            if (activity.savedGroupID == user?.groupId) {
                // When the stored user's group already matches savedGroupID, the user confirms a
                // notice and its click moves on to the next wizard step.
                val content = "既に招待されたグループに所属しています。"
                val btn = activity.getString(R.string.ok)
                DialogUtils.showDialog(activity, content, btn, false, GetMembersDialogClick(this))

            } else {
                // -1 is the value other callbacks reset savedGroupID to, so it skips the edit
                // check.
                if (activity.savedGroupID != -1) {
                    Log.e("rrr", "postIsEditableUser call2: ${activity.savedGroupID}")
                    activity.postIsEditableUser()
                } else {
                    activity.goToNextWizard()
                }

            }
        }
    }
}
