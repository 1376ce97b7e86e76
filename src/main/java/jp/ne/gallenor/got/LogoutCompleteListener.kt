/*
 * Finishes logout once the task yielding an ID token completes. The token goes to GpsAPI's logout,
 * and when that reports completion the Gooid session is ended, the login flag and savedGroupID (to
 * -1) are reset and EntranceFragment is loaded.
 */
package jp.ne.gallenor.got

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import jp.co.ralsanor.gooid.sdk.GooidManager
import jp.ne.gallenor.got.api.GpsAPI

class LogoutCompleteListener(private val handler: LogoutHandler) : OnCompleteListener<String> {

    override fun onComplete(task: Task<String>) {
        // Nothing runs when the task fails, nor on onFailed or onRecall.
        if (task.isSuccessful) {
            val idToken = task.result.toString()
            GpsAPI.getInstance().apiLogout(idToken, object : GpsAPI.CompletionWithJSON<Void> {
                override fun completion(json: Void?) {
                    GooidManager.getInstance(handler.activity).logout()
                    handler.activity.isGooIdLogined = false
                    handler.activity.savedGroupID = -1

                    handler.activity.loadFragment(EntranceFragment())
                }

                override fun onFailed(msg: String?) {

                }

                override fun onRecall() {

                }

            })
        }
    }
}
