/*
 * Email and password pair, carried inside GooLoginData under the user key.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

public class GooUser {

    @SerializedName("email")
    public String email;

    @SerializedName("password")
    public String password;

}
