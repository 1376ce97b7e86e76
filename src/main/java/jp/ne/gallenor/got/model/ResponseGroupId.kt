/*
 * Data class pairing a group id with the icon, nickname and goo_id of one response.
 */
package jp.ne.gallenor.got.model

data class ResponseGroupId (
    var group_id : Int,
    var icon : String,
    var nickname : String,
    var goo_id : String
)
