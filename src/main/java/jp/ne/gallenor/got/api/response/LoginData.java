/*
 * Gson target for a login result, holding the access and refresh tokens and their expiration, all
 * kept as strings exactly as the JSON sends them.
 */
package jp.ne.gallenor.got.api.response;

import com.google.gson.annotations.SerializedName;

public class LoginData {
    @SerializedName("access_token")
    public String access_token;

    @SerializedName("refresh_token")
    public String refresh_token;

    @SerializedName("expiration")
    public String expiration;
}
