/*
 * Holds a header made of an integer code, an integer type and a string msg, with Android
 * Parcelable support. writeToParcel writes code, type and msg in that order. The Parcel
 * constructor reads them back in the same order. Any new field must therefore go at the same
 * position in both methods, or the values read back will shift.
 */
package jp.ne.gallenor.got.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

public class Head implements Parcelable {

    private int code;
    private int type;
    private String msg;

    public Head() {
    }

    protected Head(Parcel in) {
        code = in.readInt();
        type = in.readInt();
        msg = in.readString();
    }

    /**
     * Android uses this to rebuild Head objects from a Parcel and to allocate arrays of them.
     */
    public static final Creator<Head> CREATOR = new Creator<Head>() {
        @Override
        public Head createFromParcel(Parcel in) {
            return new Head(in);
        }

        @Override
        public Head[] newArray(int size) {
            return new Head[size];
        }
    };

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeInt(type);
        dest.writeString(msg);
    }

    @Override
    public String toString() {
        return "Head{" +
                "code=" + code +
                ", type=" + type +
                ", msg='" + msg + '\'' +
                '}';
    }
}
