/*
 * Serializable page of location history: Gson maps the list key into GooLocation items and the
 * rest into paging data. That data covers total, page number and size, page count, and previous
 * and next flags and page numbers. All of it uses wrappers, so absent keys stay null.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GooHistoricalTrack implements Serializable {
    @SerializedName("list")
    public List<GooLocation> gooLocations;

    @SerializedName("total")
    public Integer total;

    @SerializedName("pageNum")
    public Integer pageNum;

    @SerializedName("pageSize")
    public Integer pageSize;

    @SerializedName("pages")
    public Integer pages;

    @SerializedName("hasPreviousPage")
    public Boolean hasPreviousPage;

    @SerializedName("hasNextPage")
    public Boolean hasNextPage;

    @SerializedName("nextPage")
    public Integer nextPage;

    @SerializedName("prePage")
    public Integer prePage;

}
