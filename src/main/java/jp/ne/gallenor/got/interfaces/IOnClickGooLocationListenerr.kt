/*
 * Callbacks taking a list position for click, spot setting and update setting, plus a reload with
 * no arguments.
 */
package jp.ne.gallenor.got.interfaces

interface IOnClickGooLocationListenerr {

    fun onClick(position: Int)

    fun OnSpotSetting(position: Int)

    fun OnUpdateSetting(position: Int)

    fun OnReload()

}
