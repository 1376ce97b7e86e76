/*
 * Gson fills the two Shopify contract-state lists from the JSON keys hello_light_list and
 * gps_list.
 */
package jp.ne.gallenor.got.model

import com.google.gson.annotations.SerializedName

data class ShopifyListData (
    @SerializedName("hello_light_list") var helloLightList : List<ContractStatusList.ShopifyContractState>,
    @SerializedName("gps_list")var gpsList : List<ContractStatusList.ShopifyGpsContractState>
)
