/*
 * Holds one passcode string, declared var so it can be reassigned after construction.
 */
package jp.ne.gallenor.got.model.invitaion

data class InvitaionRequestSendResponse (
    var passcode: String )
