/*
 * A mutable holder pairing a type string with a status string.
 */
package jp.ne.gallenor.got.model

class ConfigModel(var type: String,
                  var status: String)
