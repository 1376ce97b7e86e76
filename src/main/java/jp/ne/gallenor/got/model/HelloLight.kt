/*
 * A mutable holder for an Int result, three url strings and the svcid, str_cd and gds_id strings.
 */
package jp.ne.gallenor.got.model

class HelloLight(
    var result: Int,
    var url: String,
    var success_url: String,
    var failure_url: String,
    var svcid: String,
    var str_cd: String,
    var gds_id: String
)
