/*
 * Decodes invitation links into a group id. The text after "invitation/" is Base64-decoded as
 * UTF-8, every second character is kept, and the result is parsed as an Int.
 */
package jp.ne.gallenor.got.util

import android.util.Base64
import android.util.Log

object Utils {

    fun baseDecode(encodedString: String): String {
        val base64decode = Base64.decode(encodedString, Base64.DEFAULT)
        val decodedString = String(base64decode, Charsets.UTF_8)
        Log.e("rrr","Utils.baseDecode decodedString: " + decodedString)
        return decodedString
    }

    fun decodeInvitationId(encodedString: String): String {
        var r:String = ""
        val s = baseDecode(encodedString)

        // 偶数番目の文字だけを取り出す
        for (i in 0 until s.length step 2) {
            // Only indices 0, 2, 4 and so on are kept, so "1x2y3" becomes "123".
            r += s.get(i)
        }
        Log.e("rrr","Utils.baseDecode decodeInvitationId: " + r)
        return r
    }

    fun getGroupIdFromUrl(url: String): Int {
        try {
            val urlString = url.substringAfter("invitation/")
            Log.e("rrr","Utils.getGroupIdFromUrl urlString:" + url + " ")
            return decodeInvitationId(urlString).toInt()

        } catch (e: Exception) {
            // Any failure, such as bad Base64 or a non-numeric result, returns -1.
            return -1
        }
    }

}
