package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

public class LightupCountTime {
    /**
     * The JSON key time fills the field named day.
     */
    @SerializedName("time")
    public String day;

    @SerializedName("count")
    public Integer count;
}
