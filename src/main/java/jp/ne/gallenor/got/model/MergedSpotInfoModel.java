/*
 * Declares no fields, so Gson maps any JSON object under merged_spot_info to an empty instance and
 * discards its contents.
 */
package jp.ne.gallenor.got.model;

public class MergedSpotInfoModel {

}
