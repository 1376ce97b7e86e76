/*
 * Reads and writes string values by key in the default SharedPreferences. @JvmStatic lets Java
 * call both methods as statics.
 */
package jp.ne.gallenor.got.util

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * String values in the default SharedPreferences.
 */
object SharedPrefsUtils {

    @JvmStatic
    fun getStringPreference(context: Context, key: String): String? {
        // Returns null when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
    }

    @JvmStatic
    fun setStringPreference(context: Context, key: String, value: String) {
        // apply() updates memory at once and writes to disk later, without reporting failure.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()
    }
}
