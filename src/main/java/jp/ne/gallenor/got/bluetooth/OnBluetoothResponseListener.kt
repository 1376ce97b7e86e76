package jp.ne.gallenor.got.bluetooth

/**
 * Result callbacks: onSuccess receives the IMEI, onFailure an error message.
 */
interface OnBluetoothResponseListener {

    /**
     * 成功時の処理
     *
     * @param imei IMEI
     */
    fun onSuccess(imei: String)
    /**
     * 失敗時の処理
     *
     * @param msg エラーメッセージ
     */
    fun onFailure(msg: String)
}
