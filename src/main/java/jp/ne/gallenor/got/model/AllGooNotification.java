/*
 * One page of notifications as mapped by Gson: the items plus paging state, given as previous and
 * next flags, current and last page numbers, and a total count.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AllGooNotification {
    @SerializedName("list")
    public List<GooNotification> list;
    @SerializedName("hasPreviousPage")
    public boolean hasPreviousPage;
    @SerializedName("hasNextPage")
    public boolean hasNextPage;
    @SerializedName("currentPage")
    public int currentPage;
    @SerializedName("lastPage")
    public int lastPage;
    @SerializedName("total")
    public int total;
}
