/*
 * Code and name pair used in the categories list of BousaiCenter.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

public class CategoryModel {

    @SerializedName("code")
    public String code;

    @SerializedName("name")
    public String name;
}
