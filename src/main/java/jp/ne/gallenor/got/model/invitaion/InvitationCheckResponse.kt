/*
 * Groups an integer status, an integer group_id and a passcode string, all reassignable.
 */
package jp.ne.gallenor.got.model.invitaion

data class InvitationCheckResponse(
    var status: Int,
    var group_id: Int,
    var passcode: String
)
