/*
 * Gson fills the two lists from the JSON keys gps_list and hello_light_list, each holding
 * contract-state entries from ContractStatusList.
 */
package jp.ne.gallenor.got.model

import com.google.gson.annotations.SerializedName

data class RightListData(
    @SerializedName("gps_list") var gpsList : List<ContractStatusList.RightListGpsContactState>,
    @SerializedName("hello_light_list")var helloLightList : List<ContractStatusList.RightListContactState>
)
