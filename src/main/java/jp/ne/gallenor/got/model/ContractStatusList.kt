/*
 * Defines the Gson-mapped records for contract status rows as one sealed hierarchy. Each subclass
 * maps snake_case JSON keys onto mutable properties through @SerializedName. status is the only
 * non-nullable property. The light variants carry light_id, serial_no, hellolight_code, icon and
 * room_name, while the GPS variants use imei and avatar instead. The Shopify variants add
 * application_id, end_at and renew_at, and the RightList variants stop at start_at.
 */
package jp.ne.gallenor.got.model

import com.google.gson.annotations.SerializedName

/**
 * Because the class is sealed, a when over ContractStatusList is exhaustive across these four
 * subclasses without an else branch.
 */
sealed class ContractStatusList {
    /**
     * Shopify契約明細の属性
     */
    data class ShopifyContractState(
        @SerializedName("light_id") var lightId: String?,
        @SerializedName("serial_no") var serialNo: String?,
        @SerializedName("hellolight_code") var hellolightCode: String?,
        @SerializedName("icon") var icon: Int?,
        @SerializedName("room_name") var roomName: String?,
        @SerializedName("status") var status: Int,
        @SerializedName("contract_name") var contractName: String?,
        @SerializedName("contract_status") var contractStatus: String?,
        @SerializedName("application_id") var applicationId: String?,
        @SerializedName("start_at") var startAt: String?,
        @SerializedName("end_at") var endAt: String?,
        @SerializedName("renew_at") var renewAt: String?
    ) : ContractStatusList()

    /**
     * Shopify GPS契約明細の属性
     */
    data class ShopifyGpsContractState(
        @SerializedName("imei") var imei: String?,
        @SerializedName("avatar") var avatar: String?,
        @SerializedName("status") var status: Int,
        @SerializedName("contract_name") var contractName: String?,
        @SerializedName("contract_status") var contractStatus: String?,
        @SerializedName("application_id") var applicationId: String?,
        @SerializedName("start_at") var startAt: String?,
        @SerializedName("end_at") var endAt: String?,
        @SerializedName("renew_at") var renewAt: String?
    ) : ContractStatusList()

    /**
     * Has the same light fields as ShopifyContractState, but serialNo comes before lightId.
     * Positional constructor calls and componentN destructuring therefore differ between the two
     * classes.
     */
    data class RightListContactState(
        @SerializedName("serial_no") var serialNo: String?,
        @SerializedName("light_id") var lightId: String?,
        @SerializedName("hellolight_code") var hellolightCode: String?,
        @SerializedName("icon") var icon: Int?,
        @SerializedName("room_name") var roomName: String?,
        @SerializedName("status") var status: Int,
        @SerializedName("contract_name") var contractName: String?,
        @SerializedName("contract_status") var contractStatus: String?,
        @SerializedName("start_at") var startAt: String?
    ) : ContractStatusList()
    /**
     * This is the GPS counterpart of RightListContactState and keeps only identification, status
     * and start_at. Dates stay as raw strings.
     */
    data class RightListGpsContactState(
        @SerializedName("imei") var imei: String?,
        @SerializedName("avatar") var avatar: String?,
        @SerializedName("status") var status: Int,
        @SerializedName("contract_name") var contractName: String?,
        @SerializedName("contract_status") var contractStatus: String?,
        @SerializedName("start_at") var startAt: String?
    ) : ContractStatusList()
}
