package jp.ne.gallenor.got.util

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Asks for runtime permissions through the fragment, which must pass its
 * onRequestPermissionsResult on to this helper. isActive is true while a request is waiting for
 * its answer.
 */
class PermissionHelper(
    private val fragment: Fragment,
    private val permissions: Array<String>,
    private val requestCode: Int
) {

    interface PermissionCallback {
        fun onPermissionGranted()
        fun onIndividualPermissionGranted(grantedPermission: Array<out String>?)
        fun onPermissionDenied()
        fun onPermissionDeniedBySystem()
    }

    var isActive = false
        private set

    private var callback: PermissionCallback? = null

    /**
     * Reports at once when every permission is already held; otherwise the system asks the user.
     */
    fun request(callback: PermissionCallback) {
        this.callback = callback
        val context = fragment.requireContext()
        if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            callback.onPermissionGranted()
            return
        }
        isActive = true
        fragment.requestPermissions(permissions, requestCode)
    }

    /**
     * All granted: onPermissionGranted. Otherwise the granted part (if any) goes to
     * onIndividualPermissionGranted, then the denial: onPermissionDeniedBySystem when the system
     * will no longer ask ("don't ask again"), onPermissionDenied when it may ask again.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        if (requestCode != this.requestCode) return
        isActive = false
        val callback = callback ?: return
        val granted = ArrayList<String>()
        val denied = ArrayList<String>()
        permissions.forEachIndexed { i, permission ->
            if (permission == null) return@forEachIndexed
            if (i < grantResults.size && grantResults[i] == PackageManager.PERMISSION_GRANTED) granted.add(permission)
            else denied.add(permission)
        }
        if (denied.isEmpty() && granted.isNotEmpty()) {
            callback.onPermissionGranted()
            return
        }
        if (granted.isNotEmpty()) callback.onIndividualPermissionGranted(granted.toTypedArray())
        if (denied.any { !fragment.shouldShowRequestPermissionRationale(it) }) {
            callback.onPermissionDeniedBySystem()
        } else {
            callback.onPermissionDenied()
        }
    }
}
