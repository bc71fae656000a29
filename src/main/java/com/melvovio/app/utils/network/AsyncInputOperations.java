package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a loader is to send: the loader id, which names the operation, and the request.
 */
public class AsyncInputOperations<T extends Parcelable> implements Parcelable {

    public final int loaderId;
    public final T request;

    public AsyncInputOperations(int loaderId, T request) {
        this.loaderId = loaderId;
        this.request = request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(loaderId);
        out.writeParcelable(request, flags);
    }

    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        @Override
        public AsyncInputOperations createFromParcel(Parcel in) {
            return new AsyncInputOperations<>(in.readInt(), in.readParcelable(AsyncInputOperations.class.getClassLoader()));
        }

        @Override
        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
