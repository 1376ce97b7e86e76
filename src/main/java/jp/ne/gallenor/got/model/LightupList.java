/*
 * A day label with its list of strings, listed in ADLLightHistory under lightup_list.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LightupList {
    @SerializedName("day")
    public String day;

    @SerializedName("list")
    public List<String> list = null;
}
