/*
 * Pairs a nickname with an icon name, and looks up the icon's drawable id by that name once, on
 * first use.
 */
package jp.ne.gallenor.got

import android.content.Context

internal data class NickName(val context: Context, val iconName: String, val nickName: String) {
    val deviceIconResId: Int by lazy {
        context.resources.getIdentifier(iconName, "drawable", context.packageName)
    }
}
