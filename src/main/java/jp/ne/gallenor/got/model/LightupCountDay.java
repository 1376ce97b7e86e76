/*
 * One day label with its Integer count, listed in ADLLightHistory.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

public class LightupCountDay {
    @SerializedName("day")
    public String day;

    @SerializedName("count")
    public Integer count;
}
