/*
 * Carries a loader id and a parcelable request object together, so that a background request's
 * input can be written to a Parcel and rebuilt through CREATOR.
 */
package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The input of a background request: the id of the loader that runs it and its request object.
 */
public class AsyncInputOperations<T extends Parcelable> implements Parcelable {

    private final int loaderId;
    private final T requestObject;

    public AsyncInputOperations(int loaderId, T requestObject) {
        this.loaderId = loaderId;
        this.requestObject = requestObject;
    }

    protected AsyncInputOperations(Parcel in) {
        loaderId = in.readInt();
        // Reads in the order writeToParcel writes, int then object; the request object's class
        // must be loadable by this class's loader.
        requestObject = in.readParcelable(AsyncInputOperations.class.getClassLoader());
    }

    public int getLoaderId() {
        return loaderId;
    }

    public T getRequestObject() {
        return requestObject;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(loaderId);
        dest.writeParcelable(requestObject, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds instances through the Parcel constructor; the raw type leaves the request object's
     * type unchecked.
     */
    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        @Override
        public AsyncInputOperations createFromParcel(Parcel in) {
            return new AsyncInputOperations(in);
        }

        @Override
        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
