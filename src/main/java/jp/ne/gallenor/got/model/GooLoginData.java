/*
 * Login response extending BaseApiResponse with a nested GooUser under the user key.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import jp.ne.gallenor.got.api.response.BaseApiResponse;

/**
 * response json data
 */
public class GooLoginData extends BaseApiResponse {

    @SerializedName("user")
    public GooUser user;

}
