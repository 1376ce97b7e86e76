/*
 * Wraps one Errors value, which holds a code and message, under errors.
 */
package jp.ne.gallenor.got.model.invitaion

data class ErrorResponse(val errors: Errors)
