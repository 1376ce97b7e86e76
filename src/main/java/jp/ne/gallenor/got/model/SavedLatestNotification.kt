/*
 * Remembers, for one imei, a notification's creation time as a Long and whether it was read.
 */
package jp.ne.gallenor.got.model

class SavedLatestNotification(
    var imei: String,
    var createdTime: Long,
    var isRead: Boolean
) {
}
