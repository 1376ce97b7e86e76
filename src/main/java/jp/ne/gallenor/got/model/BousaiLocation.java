/*
 * Latitude and longitude as primitive doubles; absent keys leave 0.0.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

public class BousaiLocation {

    @SerializedName(value = "lat")
    public double lat;

    @SerializedName(value = "lon")
    public double lon;
}
