/*
 * Runnable that updates the user with the activity's savedGroupID, finishing in
 * InviteUpdateUserCallback.
 */
package jp.ne.gallenor.got

class InviteUpdateUserRunnable(val activity: MainActivity) : Runnable {
    override fun run() {
        activity.api.updateUser(activity.savedGroupID, InviteUpdateUserCallback(this))
    }
}
