/*
 * Serializable holder for a single mutable message string.
 */
package jp.ne.gallenor.got.api.send_file

import java.io.Serializable

data class PostResponse(var message: String) : Serializable
