/*
 * Holds a question request in one of two shapes: a local query with an empty value list and get
 * false, or server values with a null query. Both go through the private constructor. The Parcel
 * constructor reads back what writeToParcel wrote, so the query, the values and the flag survive
 * the trip.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * A question request: either a query on the local database, or the values sent to the server
 * (in the query string of a GET when get is true, else in the body of a POST).
 */
public class QuestionRequestObject implements Parcelable {

    private final String query;
    private final List<ParcelableNameValuePair> values;
    private final boolean get;

    public QuestionRequestObject(String query) {
        this(query, new ArrayList<>(), false);
    }

    public QuestionRequestObject(List<ParcelableNameValuePair> values, boolean get) {
        this(null, values, get);
    }

    private QuestionRequestObject(String query, List<ParcelableNameValuePair> values, boolean get) {
        this.query = query;
        this.values = values;
        this.get = get;
    }

    protected QuestionRequestObject(Parcel in) {
        // The read order string, list, byte must match writeToParcel; a null query is written and
        // read back as null, so the server shape can still be told apart.
        this(in.readString(), in.createTypedArrayList(ParcelableNameValuePair.CREATOR), in.readByte() != 0);
    }

    public String getQuery() {
        return query;
    }

    public List<ParcelableNameValuePair> getValues() {
        return values;
    }

    public boolean isGet() {
        return get;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
        dest.writeTypedList(values);
        // The flag travels as one byte, 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte((byte) (get ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QuestionRequestObject> CREATOR = new Creator<QuestionRequestObject>() {
        @Override
        public QuestionRequestObject createFromParcel(Parcel in) {
            return new QuestionRequestObject(in);
        }

        @Override
        public QuestionRequestObject[] newArray(int size) {
            return new QuestionRequestObject[size];
        }
    };
}
