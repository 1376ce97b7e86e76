/*
 * Pairs a comment string with a result string as one read-only value.
 */
package jp.ne.gallenor.got.model.adl_alert

data class AdlAlertX(val comment: String, val result: String)
