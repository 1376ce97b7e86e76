/*
 * Callbacks for a Geofences item: one for a click, one for a delete.
 */
package jp.ne.gallenor.got.interfaces

import jp.ne.gallenor.got.model.Geofences

interface IOnClickGeofenseListener {

    fun onItemClick(geofence: Geofences)

    fun onItemClickDelete(geofence: Geofences)
}
