package jp.ne.gallenor.got.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * The GPS API's response envelope: a result code (0 is success) and the payload in data.
 */
public class BaseApiResponse<T> {
    @SerializedName("code")
    public int code;

    @SerializedName("data")
    public T data;
}
