/*
 * Carries an integer code together with a message string, both read-only once constructed.
 */
package jp.ne.gallenor.got.model.invitaion

data class Errors(val code:Int, val message: String)
