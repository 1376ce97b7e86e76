/*
 * Holds one list entry: a title, a displayed description and a url.
 */
package jp.ne.gallenor.got

data class Information(
    val title: String,
    val description: String,
    val url: String
)
