/*
 * Maps a Light's icon code to a room name from App string resources. Codes "1" to "4" pick fixed
 * strings, and any other code returns roomName.
 */
package jp.ne.gallenor.got.model

import jp.ne.gallenor.got.App
import jp.ne.gallenor.got.R

/****
 * Iconから名前
 */
fun Light.getNameFromIcon(): String {

    return when (this.icon) {
        "1" -> App.instance.getString(R.string.toilet)
        "2" -> App.instance.getString(R.string.sofa)
        "3" -> App.instance.getString(R.string.bathroom)
        "4" -> App.instance.getString(R.string.entrance)
        else -> this.roomName
    }

}
