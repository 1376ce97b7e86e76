/*
 * One time label with its Integer count, listed in ADLLightHistory.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

public class LightupCountTime {
    @SerializedName("time")
    public String time;

    @SerializedName("count")
    public Integer count;
}
