/*
 * Holds app-wide constants: request codes for activity results and permission requests, contract
 * type tags, preference and bundle keys, fixed page addresses and a dialog broadcast message.
 * Nothing here changes at runtime, so any value can be used from anywhere through Constant.
 */
package jp.ne.gallenor.got

class Constant {
    companion object {

        // request codes
        const val REQUEST_PERMISSIONS_CODE_CAMERA = 1001
        const val REQUEST_PERMISSIONS_CODE_READ_EXTERNAL_STORAGE = 1002
        const val REQUEST_PERMISSIONS_CODE_ACCESS_FINE_LOCATION = 1003
        const val REQUEST_SELECT_CATEGORY = 1004
        const val REQUEST_SEARCH_SPOT = 1005
        const val REQUEST_SCAN_QR_CODE = 1006
        const val REQUEST_LOCATION_SETTING = 1007
        const val REQUEST_GPS_BILLING = 1008


        /**
         * Each tag's value is its own name, so the tags compare as plain strings.
         */
        const val TYPE_GPS = "TYPE_GPS"
        const val TYPE_LIGHT = "TYPE_LIGHT"

        // key
        const val KEY_ACCEPT_124 = "TermAccepted124"
        const val KEY_IS_GOOID_LOGINED = "IsGooIdLogined"
        const val KEY_DATE = "date"
        const val KEY_LIGHT_ID = "light_id"
        const val KEY_LIGHT = "light"
        const val TIMELINE_HELP_URL = "https://help.gallenor.ne.jp/help/article/2577/"
        const val URL_LIGHT_EXTENSION =
            "https://s3-ap-northeast-1.amazonaws.com/goo-of-things/light_extension/index.html"


        /**
         * Argument keys also equal their names; sender and receiver must use the same constant.
         */
        const val ARGS_QR_CODE_RESULT = "ARGS_QR_CODE_RESULT"

        // 行先情報
        const val SP_CATEGORY_ID = "SP_CATEGORY_ID"

        const val SP_PROFILE_STATUS = "SP_PROFILE_STATUS"

        // 通知(防災情報)
        const val SP_NOTIFICATION_DATA = "SP_NOTIFICATION_DATA"

        // Dialog Broadcast
        const val ALERT_WITH_DISMISS_MESSAGE = "dismiss"

        const val ARGS_SOURCE_TO_LIGHT_CONTRACT = "ARGS_SOURCE_TO_LIGHT_CONTRACT"
        const val ARGS_PLACE_NAME = "ARGS_PLACE_NAME"
        const val ARGS_PLACE_ID = "ARGS_PLACE_ID"
        const val ARGS_CATEGORY_NAME = "ARGS_CATEGORY_NAME"
    }
}
