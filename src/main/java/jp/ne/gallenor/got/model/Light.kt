/*
 * A Parcelable record for one light, keyed by lightId and roomName, with late-set details and
 * optional nullable fields. The secondary constructors fill different subsets of these fields. Two
 * of them set the status and notification times. The third sets the history, end date, gdsId and
 * serialNo, and blanks the rest. writeToParcel and the Parcel constructor must keep the same field
 * order, and CREATOR rebuilds every instance through that constructor. As a data class, its
 * equals, hashCode and copy use only lightId and roomName.
 */
package jp.ne.gallenor.got.model

import android.os.Parcel
import android.os.Parcelable

data class Light (
    var lightId: String,
    var roomName: String
): Parcelable {

    /**
     * Every constructor sets icon, updated, status and both notification times. sendMessage,
     * hlCode, historyList and serialNo can stay unset, and reading an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var icon: String
    lateinit var updated: String
    lateinit var status: String
    lateinit var litoffnotificationTime: String
    lateinit var leaveonnotificationTime: String
    lateinit var sendMessage: String
    lateinit var hlCode: String
    /**
     * This is parceled as a Serializable ArrayList copy, so LightHistory must stay Serializable.
     */
    lateinit var historyList: List<LightHistory>
    lateinit var serialNo: String
    /**
     * The nullable fields from here round-trip through the parcel as they are, null included.
     */
    var endDate: String? = null
    var url: String? = null
    var successUrl: String? = null
    var failureUrl: String? = null
    var gdsId: String? = null
    /**
     * Both adl flags are parceled as ints, with 1 for true and 0 for false.
     */
    var adlReport: Boolean = false
    var adlReportHasData: Boolean = false
    var gender: String? = null
    var age: String? = null

    // Reads the fields in the order written by writeToParcel
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    ) {
        // The first seven strings must be non-null or !! throws. sendMessage and hlCode are not in
        // the parcel, so reading them afterwards throws; historyList and serialNo come back when
        // they were set.
        icon = parcel.readString()!!
        updated = parcel.readString()!!
        status = parcel.readString()!!
        litoffnotificationTime = parcel.readString()!!
        leaveonnotificationTime = parcel.readString()!!
        endDate = parcel.readString()
        url = parcel.readString()
        successUrl = parcel.readString()
        failureUrl = parcel.readString()
        gender = parcel.readString()
        age = parcel.readString()
        // A null here means serialNo was unset when written, so it stays unset.
        parcel.readString()?.let { serialNo = it }
        gdsId = parcel.readString()
        // Any int other than 1 reads back as false.
        adlReport = parcel.readInt() == 1
        adlReportHasData = parcel.readInt() == 1
        (parcel.readSerializable() as? List<LightHistory>)?.let { historyList = it }
    }

    /**
     * This is the only constructor that takes sendMessage; historyList, serialNo and hlCode stay
     * unset.
     */
    constructor(lightId: String, roomName: String, icon: String, updated: String, status: String, litoffnotificationTime: String, leaveonnotificationTime: String, sendMessage: String) : this(lightId, roomName) {
        this.icon = icon
        this.updated = updated
        this.status = status
        this.litoffnotificationTime = litoffnotificationTime
        this.leaveonnotificationTime = leaveonnotificationTime
        this.sendMessage = sendMessage
    }

    /**
     * Same as the previous constructor, but sendMessage becomes an empty string.
     */
    constructor(lightId: String, roomName: String, icon: String, updated: String, status: String, litoffnotificationTime: String, leaveonnotificationTime: String) : this(lightId, roomName) {
        this.icon = icon
        this.updated = updated
        this.status = status
        this.litoffnotificationTime = litoffnotificationTime
        this.leaveonnotificationTime = leaveonnotificationTime
        this.sendMessage = ""
    }

    /**
     * Sets the history, end date, gdsId and serialNo. The four status strings become empty, and
     * sendMessage and hlCode stay unset.
     */
    constructor(lightId: String, roomName: String, icon: String, historyList: List<LightHistory>, endDate: String?, gdsId: String?, serialNo: String) : this(lightId, roomName) {
        this.icon = icon
        this.historyList = historyList
        this.endDate = endDate
        this.gdsId = gdsId
        this.serialNo = serialNo
        this.updated = ""
        this.status = ""
        this.litoffnotificationTime = ""
        this.leaveonnotificationTime = ""
    }

    /**
     * Writes 15 strings, the two adl flags and the history list, in the order the Parcel
     * constructor reads them. A null dest writes nothing.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(lightId)
        dest?.writeString(roomName)
        dest?.writeString(icon)
        dest?.writeString(updated)
        dest?.writeString(status)
        dest?.writeString(litoffnotificationTime)
        dest?.writeString(leaveonnotificationTime)
        dest?.writeString(endDate)
        dest?.writeString(url)
        dest?.writeString(successUrl)
        dest?.writeString(failureUrl)
        dest?.writeString(gender)
        dest?.writeString(age)
        // Writing null when serialNo is unset keeps the number of written values fixed, so the
        // later reads stay aligned.
        dest?.writeString(if (::serialNo.isInitialized) serialNo else null)
        dest?.writeString(gdsId)
        dest?.writeInt(if (adlReport) 1 else 0)
        dest?.writeInt(if (adlReportHasData) 1 else 0)
        // Wrapped in ArrayList because List is not declared Serializable. Null when unset, which
        // matches the as? cast on read.
        dest?.writeSerializable(if (::historyList.isInitialized) ArrayList(historyList) else null)
    }

    /**
     * Nothing here needs special marshalling such as file descriptors, so this returns 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android finds it as the Parcelable creator.
     */
    companion object CREATOR : Parcelable.Creator<Light> {
        override fun createFromParcel(parcel: Parcel): Light {
            return Light(parcel)
        }

        /**
         * The array slots start as null, as Parcelable.Creator expects.
         */
        override fun newArray(size: Int): Array<Light?> {
            return arrayOfNulls(size)
        }
    }
}
