package com.dazzle.system.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the vendor system service's (com.dazzle.system.service) request parcel: a is the
 * data type, b the action, c the value, d the reply value, e the message. Its real layout is the
 * vendor's; here the five fields travel as strings in order.
 */
public class DataInfo implements Parcelable {
    public String a;
    public String b;
    public String c;
    public String d;
    public String e;

    public DataInfo(String a) {
        this.a = a;
    }

    protected DataInfo(Parcel in) {
        a = in.readString();
        b = in.readString();
        c = in.readString();
        d = in.readString();
        e = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(a);
        out.writeString(b);
        out.writeString(c);
        out.writeString(d);
        out.writeString(e);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DataInfo> CREATOR = new Creator<DataInfo>() {
        @Override
        public DataInfo createFromParcel(Parcel in) {
            return new DataInfo(in);
        }

        @Override
        public DataInfo[] newArray(int size) {
            return new DataInfo[size];
        }
    };
}
