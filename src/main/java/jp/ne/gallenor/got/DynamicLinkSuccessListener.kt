/*
 * Singleton success listener for a Firebase Dynamic Links lookup that only logs the deep link, or
 * a no-link message when the data or its link is null.
 */
package jp.ne.gallenor.got

import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.PendingDynamicLinkData

object DynamicLinkSuccessListener : OnSuccessListener<PendingDynamicLinkData> {
    override fun onSuccess(data: PendingDynamicLinkData?) {
        val deepLink = data?.link
        if (deepLink != null) {
            Log.e("rrr", "deepLink : $deepLink")
        } else {
            Log.e("rrr", "getDynamicLink: no link found")
        }
    }
}
