/*
 * Immutable value pairing a count with a day string.
 */
package jp.ne.gallenor.got.model.light_up_history

data class LightupCountDay(val count: Int, val day: String)
