/*
 * An empty class whose instances carry no data beyond what java.lang.Object gives.
 */
package jp.ne.gallenor.got.model;

public class DeviceConfigInterValDataResponseModel {
}
