/*
 * Describes one request with sender id, icon, nickname, request date and passcode, all strings.
 */
package jp.ne.gallenor.got.model.invitaion

data class InvitationRequestModel (
    val from_user_id: String,
    val icon: String, val nickname: String,
    val request_date: String,
    val passcode: String
)
