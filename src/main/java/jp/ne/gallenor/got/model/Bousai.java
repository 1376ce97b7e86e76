/*
 * Gson model for a place record with name and kana reading, zipcode, address and address code, and
 * icon type. It also holds a list of BousaiCategory entries under the categories key and a
 * BousaiLocation coordinate pair.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Bousai {

    @SerializedName("name_kana")
    public String name_kana;

    @SerializedName("zipcode")
    public String zipcode;

    @SerializedName("address_code")
    public String address_code;

    @SerializedName("icon_type")
    public String icon_type;

    @SerializedName("categories")
    public ArrayList<BousaiCategory> bousaiCategories;

    @SerializedName("location")
    public BousaiLocation location;

    @SerializedName("name")
    public String name;

    @SerializedName("address")
    public String address;
}
