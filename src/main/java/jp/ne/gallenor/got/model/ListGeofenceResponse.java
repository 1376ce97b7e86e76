/*
 * API response carrying the geofence list, read from the geofence_list key into Geofences objects.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.ne.gallenor.got.api.response.BaseApiResponse;

public class ListGeofenceResponse extends BaseApiResponse {
    @SerializedName("geofence_list")
    public List<Geofences> list;
}
