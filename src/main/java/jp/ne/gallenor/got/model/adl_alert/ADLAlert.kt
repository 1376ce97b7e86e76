/*
 * Holds a list of AdlAlertX entries under the single read-only adl_alert property.
 */
package jp.ne.gallenor.got.model.adl_alert

data class ADLAlert(val adl_alert: List<AdlAlertX>)
