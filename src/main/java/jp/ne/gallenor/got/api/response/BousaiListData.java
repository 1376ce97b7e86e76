/*
 * Response body for a list request: on top of the BaseApiResponse fields, Gson fills
 * bousaiCenterList from the JSON key bousaicenter_list.
 */
package jp.ne.gallenor.got.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.ne.gallenor.got.model.Bousai;

public class BousaiListData extends BaseApiResponse {
    @SerializedName("bousaicenter_list")
    public ArrayList<Bousai> bousaiCenterList;
}
