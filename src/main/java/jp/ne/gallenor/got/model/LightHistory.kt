/*
 * A Serializable record of a status code, update time and message, so a history list can be
 * parceled inside Light.
 */
package jp.ne.gallenor.got.model

data class LightHistory(var status: Int, var updated: String, var message: String) : java.io.Serializable
