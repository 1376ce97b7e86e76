/*
 * Builds request signatures as an upper-case hex SHA-1 digest of the client id, the sorted
 * parameters and the client secret. Both createGooSign overloads pass the fixed client constants
 * into createSign; one of them first builds the parameter map from a user name and password.
 */
package jp.ne.gallenor.got.util

import android.util.Log
import java.util.Date
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils

const val KEY_CLIENT_ID = "YOUR_CLIENT_ID"
const val KEY_CLIENT_SECRET = "YOUR_CLIENT_SECRET"

/**
 * Signature作成手順
 *  */
fun createSign(
        paramMap: Map<String, Any>,
        clientId: String,
        clientSecret: String
): String {
    // パラメータのキーをアルファベット順に並べる
    val keys = paramMap.keys.toTypedArray()
    // Sorting makes the digest independent of map order; for example, {b=2, a=1} hashes the string
    // id + "a1b2" + secret.
    keys.sort()

    // SHA1ハッシュの元となる文字列を作成する
    val sb = StringBuilder()
    sb.append(clientId)
    for (key in keys) {
        sb.append(key)
        // Values are appended through their string form, so the number 1 and the string "1" sign
        // alike.
        sb.append(paramMap[key])
    }
    sb.append(clientSecret)
    val signStr = sb.toString()

    // SHA1ハッシュ＋大文字に変換
    // SHA-1 gives 20 bytes, so the result is 40 upper-case hex characters.
    return String(Hex.encodeHex(DigestUtils.sha1(signStr))).uppercase()
}

fun createGooSign(userName: String, password: String): String {
    Log.d("Araki", "createGooSign: " + (Date().time / 1000))
    val h = hashMapOf<String, Any>()
    h.put("client_id", KEY_CLIENT_ID)
    h.put("username", userName)
    h.put("password", password)
    h.put("timestamp", 1580439393)

    val s = createSign(h, KEY_CLIENT_ID, KEY_CLIENT_SECRET)
    Log.d("Araki", "createGooSign: " + s)
    return s
}

fun createGooSign(formData: Map<String, Any>): String {
    val s = createSign(formData, KEY_CLIENT_ID, KEY_CLIENT_SECRET)
    Log.d("Araki", "createGooSign: " + s)
    return s
}
