package jp.ne.gallenor.got.model.adl_alert;

import com.google.gson.annotations.SerializedName;

/**
 * The comment on the week before: key "1", "2" or "3" selects how it is shown.
 */
public class BeforeComment {
    @SerializedName("key")
    public String key;

    @SerializedName("text")
    public String text;
}
