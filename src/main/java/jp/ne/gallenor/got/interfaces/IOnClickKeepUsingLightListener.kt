/*
 * Callbacks given a Light: one for an item click, one for its ADL item click.
 */
package jp.ne.gallenor.got.interfaces

import jp.ne.gallenor.got.model.Light

interface IOnClickKeepUsingLightListener {

    fun onItemClick(light: Light)

    fun onADLItemClick(light: Light)
}
