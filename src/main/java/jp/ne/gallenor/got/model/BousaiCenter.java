/*
 * Gson model for a richer place record than Bousai, with ids, names, address, telephone, image,
 * stations, areas, parent spot, categories, tags and merged-spot info. Each nested JSON object
 * maps to its own model class.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BousaiCenter {

    @SerializedName("id")
    public String id;

    @SerializedName("old_id")
    public String old_id;

    @SerializedName("goo_gourmet_id")
    public String goo_gourmet_id;

    @SerializedName("name")
    public String name;

    @SerializedName("name_kana")
    public String name_kana;

    @SerializedName("address")
    public String address;

    @SerializedName("address_code")
    public String address_code;

    /**
     * This uses LocationModel, whose lat is a Long and lon a String, rather than the double pair
     * of BousaiLocation.
     */
    @SerializedName("location")
    public LocationModel location;

    @SerializedName("tel")
    public String tel;

    @SerializedName("image")
    public ImageModel image;

    @SerializedName("stations")
    public List<StationModel> stations;

    @SerializedName("areas")
    public List<AreasResponse> areas;

    @SerializedName("parent_spot")
    public ParentSpotModel parent_spot;

    @SerializedName("zipcode")
    public String zipcode;

    @SerializedName("categories")
    public List<CategoryModel> categories;

    @SerializedName("tags")
    public List<TagsModel> tags;

    @SerializedName("merged_spot_info")
    public MergedSpotInfoModel merged_spot_info;

}
