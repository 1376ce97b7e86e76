/*
 * BousaiCenter coordinates, with lat held as a Long and lon as a String.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

public class LocationModel {

    @SerializedName("lat")
    public Long lat;

    @SerializedName("lon")
    public String lon;

}
