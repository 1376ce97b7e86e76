/*
 * Immutable value holding a day string and its list of strings.
 */
package jp.ne.gallenor.got.model.light_up_history

data class Lightup(val day: String, val list: List<String>)
