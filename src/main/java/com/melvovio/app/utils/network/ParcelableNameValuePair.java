/*
 * Holds one request parameter as a name and a text value that can be written to a Parcel and
 * rebuilt from it.
 */
package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One named value of a request.
 */
public class ParcelableNameValuePair implements Parcelable {

    private final String name;
    private final String value;

    public ParcelableNameValuePair(String name, String value) {
        this.name = name;
        // A null value is allowed; ApiClient leaves such a pair out of the request.
        this.value = value;
    }

    protected ParcelableNameValuePair(Parcel in) {
        name = in.readString();
        // Reads back in the order writeToParcel writes, name then value, and a null value survives
        // the round trip.
        value = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParcelableNameValuePair> CREATOR = new Creator<ParcelableNameValuePair>() {
        @Override
        public ParcelableNameValuePair createFromParcel(Parcel in) {
            return new ParcelableNameValuePair(in);
        }

        @Override
        public ParcelableNameValuePair[] newArray(int size) {
            return new ParcelableNameValuePair[size];
        }
    };
}
