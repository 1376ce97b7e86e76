/*
 * A data class holding type and timeDistance strings with an Int time; equality compares all
 * three.
 */
package jp.ne.gallenor.got.model

data class EnergySetting(
    var type: String,
    var timeDistance: String,
    var time: Int
)
