/*
 * Holds a list of InvitationRequestModel entries in request_list, a var that can be replaced.
 */
package jp.ne.gallenor.got.model.invitaion

data class InvitationRequestModelList(var request_list: List<InvitationRequestModel>)
