/*
 * Gson model for a geofence whose private fields have no accessors or constructors, so its values
 * are reachable only through reflection such as Gson's. Its types differ from Geofences: pushType
 * is a String, gpsTime an Integer, and address an untyped Object.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

public class GeofencesResponseModel {

    @SerializedName("id")
    private Integer id;

    @SerializedName("imei")
    private String imei;

    @SerializedName("name")
    private String name;

    @SerializedName("actionType")
    private Integer actionType;

    @SerializedName("path")
    private String path;

    @SerializedName("geoType")
    private Integer geoType;

    @SerializedName("radius")
    private Integer radius;

    @SerializedName("pushType")
    private String pushType;

    @SerializedName("gpsTime")
    private Integer gpsTime;

    @SerializedName("createTime")
    private String createTime;

    @SerializedName("address")
    private Object address;

}
