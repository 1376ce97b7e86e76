/*
 * Gson-mapped response holding an alert, daily light-up lists, counts grouped by day and by time,
 * and two paging flags.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ADLLightHistory {
    @SerializedName("adl_alert")
    public AdlAlert adlAlert = null;
    @SerializedName("lightup_list")
    public List<LightupList> lightupList = null;
    @SerializedName("lightup_count_day")
    public List<LightupCountDay> lightupCountDay = null;
    @SerializedName("lightup_count_time")
    public List<LightupCountTime> lightupCountTime;

    /**
     * These flags are primitives, so an absent key leaves hasItems and endOfPage false rather than
     * null.
     */
    @SerializedName("has_items")
    public boolean hasItems;

    @SerializedName("end_of_page")
    public boolean endOfPage;
}
