/*
 * Carries an agenda request's name-value pairs, its GET flag and an optional parent session id,
 * and can be written to a Parcel and rebuilt from it. getParams adds parentid to a copy, so the
 * stored list stays as it was built.
 */
package com.melvovio.app.modules.agenda;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * An agenda request's parameters; sent as a GET query when get is set, else as a POST form.
 */
public class AgendaRequestObject implements Parcelable {

    public final List<ParcelableNameValuePair> params;
    public final boolean get;
    private String parentId;

    public AgendaRequestObject(List<ParcelableNameValuePair> params, boolean get) {
        this.params = params;
        this.get = get;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** The parameters, with the parent session's id when there is one. */
    public List<ParcelableNameValuePair> getParams() {
        List<ParcelableNameValuePair> all = new ArrayList<>(params);
        if (parentId != null) {
            all.add(new ParcelableNameValuePair("parentid", parentId));
        }
        return all;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(params);
        out.writeInt(get ? 1 : 0);
        // The fields are written as params, get, parentId, and createFromParcel must read them in
        // that same order. Java evaluates the constructor arguments left to right, so the list is
        // read before the int.
        out.writeString(parentId);
    }

    public static final Creator<AgendaRequestObject> CREATOR = new Creator<AgendaRequestObject>() {
        @Override
        public AgendaRequestObject createFromParcel(Parcel in) {
            AgendaRequestObject request = new AgendaRequestObject(in.createTypedArrayList(ParcelableNameValuePair.CREATOR), in.readInt() == 1);
            request.parentId = in.readString();
            return request;
        }

        @Override
        public AgendaRequestObject[] newArray(int size) {
            return new AgendaRequestObject[size];
        }
    };
}
