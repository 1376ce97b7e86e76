/*
 * Gson model extending BaseApiResponse with a gds_id string, an Integer result code and three URL
 * strings. The result field stays null when its key is absent.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import jp.ne.gallenor.got.api.response.BaseApiResponse;

public class ActivableResult extends BaseApiResponse {

    @SerializedName("gds_id")
    public String gds_id;
    @SerializedName("result")
    public Integer result;
    @SerializedName("url")
    public String url;
    @SerializedName("success_url")
    public String success_url;
    @SerializedName("failure_url")
    public String failure_url;
}
