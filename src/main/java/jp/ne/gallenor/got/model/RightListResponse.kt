/*
 * Response that Gson maps from JSON, with a Shopify list block and a rights list block, both
 * nullable, plus success and failure URLs declared as non-null strings.
 */
package jp.ne.gallenor.got.model

import com.google.gson.annotations.SerializedName

data class RightListResponse (
    @SerializedName("shopify_list") var shopifyList : ShopifyListData?,
    @SerializedName("rights_list") var rightsList : RightListData?,
    @SerializedName("success_url") var successUrl : String,
    @SerializedName("failure_url") var failureUrl : String)
