/*
 * Immutable value pairing a count with a time string.
 */
package jp.ne.gallenor.got.model.light_up_history

data class LightupCountTime(val count: Int, val time: String)
