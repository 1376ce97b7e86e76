/*
 * Geofence record that Gson fills from JSON, accepting the id under either id or geofence_id, and
 * that Android can flatten into a Parcel. The Parcel constructor and writeToParcel form a matched
 * pair that must keep the same field order. path holds a comma-separated coordinate pair,
 * longitude first, which getLat and getLong split on demand.
 */
package jp.ne.gallenor.got.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Geofences implements Parcelable {

    @SerializedName("imei")
    public String imei;

    @SerializedName("name")
    public String name;

    @SerializedName(alternate = "geofence_id", value = "id")
    public Long id;

    @SerializedName("actionType")
    public Integer actionType;

    @SerializedName("path")
    public String path;

    @SerializedName("geoType")
    public Integer geoType;

    @SerializedName("radius")
    public Integer radius;

    @SerializedName("pushType")
    public Integer pushType;

    @SerializedName("gpsTime")
    public Long gpsTime;

    @SerializedName("createTime")
    public String createTime;

    @SerializedName("user_id")
    public Integer user_id;

    @SerializedName("categoryId")
    public Integer categoryId;

    @SerializedName("address")
    public String address;

    /**
     * Fills only id, name and actionType; all other fields stay null.
     */
    public Geofences(long id, String name, Integer actionType) {
        this.id = id;
        this.name = name;
        this.actionType = actionType;
    }

    /**
     * Each nullable field is preceded by a flag byte written by writeToParcel: 0 means null, and
     * any other value means the value follows.
     */
    protected Geofences(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        imei = in.readString();
        name = in.readString();
        if (in.readByte() == 0) {
            actionType = null;
        } else {
            actionType = in.readInt();
        }
        path = in.readString();
        if (in.readByte() == 0) {
            geoType = null;
        } else {
            geoType = in.readInt();
        }
        if (in.readByte() == 0) {
            radius = null;
        } else {
            radius = in.readInt();
        }
        if (in.readByte() == 0) {
            pushType = null;
        } else {
            pushType = in.readInt();
        }
        if (in.readByte() == 0) {
            gpsTime = null;
        } else {
            gpsTime = in.readLong();
        }
        // createTime is a String but still carries a flag byte, so both sides must keep it or
        // every later read shifts.
        if (in.readByte() == 0) {
            createTime = null;
        } else {
            createTime = in.readString();
        }
        address = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id first, then imei and name, which differs from declaration order. The constructor
     * reads in this same order, so adding, removing or reordering a field here needs the identical
     * change there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeString(imei);
        dest.writeString(name);
        if (actionType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(actionType);
        }
        dest.writeString(path);
        if (geoType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(geoType);
        }
        if (radius == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(radius);
        }
        if (pushType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(pushType);
        }
        if (gpsTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(gpsTime);
        }
        if (createTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeString(createTime);
        }
        dest.writeString(address);
    }

    /**
     * Android uses this to rebuild instances through the protected constructor.
     */
    public static final Creator<Geofences> CREATOR = new Creator<Geofences>() {
        @Override
        public Geofences createFromParcel(Parcel in) {
            return new Geofences(in);
        }

        @Override
        public Geofences[] newArray(int size) {
            return new Geofences[size];
        }
    };

    /**
     * Returns the second comma-separated part of path, so "139.7,35.6" gives 35.6. A non-numeric
     * part gives 0, but only NumberFormatException is caught: a path without a comma throws
     * ArrayIndexOutOfBoundsException and a null path throws NullPointerException.
     */
    public double getLat() {
        String[] lat = path.split(",");
        double doubleLat = 0;
        try {
            doubleLat = Double.parseDouble(lat[1]);

        } catch (NumberFormatException e) {
            doubleLat = 0;
        }
        return doubleLat;
    }

    /**
     * Takes the first part instead, so "139.7,35.6" gives 139.7, with the same 0 fallback and the
     * same uncaught cases.
     */
    public double getLong() {
        String[] lng = path.split(",");
        double doubleLng = 0;
        try {
            doubleLng = Double.parseDouble(lng[0]);

        } catch (NumberFormatException e) {
            doubleLng = 0;
        }
        return doubleLng;
    }
}
