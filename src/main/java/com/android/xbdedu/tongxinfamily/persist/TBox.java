/*
 * Parcelable gift box record carrying an id, a name and a count between Android components.
 * writeToParcel and the Parcel constructor must handle the three fields in the same order (long,
 * string, int), or the values shift into the wrong fields.
 */
package com.android.xbdedu.tongxinfamily.persist;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 礼物箱（盒子）
 */
public class TBox implements Parcelable {

    private long id;
    private String name;
    private int count;

    public TBox() {
    }

    protected TBox(Parcel in) {
        id = in.readLong();
        name = in.readString();
        count = in.readInt();
    }

    /**
     * CREATOR is what the Android runtime looks up to rebuild TBox objects from a Parcel, so it
     * must stay public static final.
     */
    public static final Creator<TBox> CREATOR = new Creator<TBox>() {
        @Override
        public TBox createFromParcel(Parcel in) {
            return new TBox(in);
        }

        @Override
        public TBox[] newArray(int size) {
            return new TBox[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(count);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
