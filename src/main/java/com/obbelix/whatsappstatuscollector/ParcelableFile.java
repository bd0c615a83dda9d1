/*
 * Wraps a file as its absolute path so it can travel in an Intent or Bundle as a Parcelable; only
 * the path string is parcelled.
 */
package com.obbelix.whatsappstatuscollector;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ParcelableFile implements Parcelable {
    public String path;

    public ParcelableFile(File file) {
        this.path = file.getAbsolutePath();
    }

    /**
     * Reads the one string that writeToParcel writes, so both must keep the same order if fields
     * are added.
     */
    public ParcelableFile(Parcel in) {
        path = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Creator<ParcelableFile> CREATOR
            = new Creator<ParcelableFile>() {
        public ParcelableFile createFromParcel(Parcel in) {
            return new ParcelableFile(in);
        }

        public ParcelableFile[] newArray(int size) {
            return new ParcelableFile[size];
        }
    };
}
