/*
 * Lists the three SOS states: CHECKING, NONE and SOS.
 */
package jp.ne.gallenor.got.util

enum class SOS_STATE {
    CHECKING,NONE,SOS
}
