package jp.ne.gallenor.got.adapter

/**
 * One push notification setting: the service and what it notifies, with the server's status
 * ("1" = on), null until the list is loaded.
 */
class PushSetting(var service: String, var target: String) {
    var status: String? = null
}
