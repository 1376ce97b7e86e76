/*
 * Code and name pair that Bousai reads from its categories JSON array.
 */
package jp.ne.gallenor.got.model;

import com.google.gson.annotations.SerializedName;

public class BousaiCategory {

    @SerializedName(value = "code")
    public String code;

    @SerializedName(value = "name")
    public String name;

}
