/*
 * Image URL with its caption, as nested in BousaiCenter.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

public class ImageModel {

    @SerializedName("url")
    public String url;

    @SerializedName("caption")
    public String caption;
}
