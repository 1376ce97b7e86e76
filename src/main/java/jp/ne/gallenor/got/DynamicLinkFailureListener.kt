/*
 * Singleton task-failure listener that only logs the received exception as a warning.
 */
package jp.ne.gallenor.got

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

object DynamicLinkFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w("rrr", "getDynamicLink:onFailure", e)
    }
}
