package com.seltero.facebookat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image category as get_categories.php lists it, with its names in both languages and how many
 * images of the current type it holds. Parcelable so the selected one survives a rotation.
 */
public class Category implements Parcelable {
    int id;
    String arabicName;
    String englishName;
    int count;

    public Category(int id, String arabicName, String englishName, int count){
        this.id = id;
        this.arabicName = arabicName;
        this.englishName = englishName;
        this.count = count;
    }

    protected Category(Parcel in){
        this(in.readInt(), in.readString(), in.readString(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(arabicName);
        dest.writeString(englishName);
        dest.writeInt(count);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
