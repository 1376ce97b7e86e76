/*
 * Gson model for an alert block with a comment, period bounds, fallback text, a nested
 * BeforeComment and a result string.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

import jp.ne.gallenor.got.model.adl_alert.BeforeComment;

public class AdlAlert {

    @SerializedName("comment")
    public String comment = null;
    @SerializedName("period_from")
    public String periodFrom = null;
    @SerializedName("period_to")
    public String periodTo = null;
    @SerializedName("no_result_txt")
    public String noResultTxt = null;

    /**
     * This key is camelCase, unlike the snake_case keys above, so the JSON must spell it
     * beforeComment.
     */
    @SerializedName("beforeComment")
    public BeforeComment beforeComment;



    @SerializedName("result")
    public String result;
}
