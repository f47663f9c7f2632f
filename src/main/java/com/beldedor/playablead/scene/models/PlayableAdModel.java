/*
 * Plain data for one playable ad, made Parcelable so it can travel in Bundles. writeToParcel and
 * the private Parcel constructor must handle the same fields in the same order: three strings, two
 * ints, seven strings, then loadTime as a long. Adding a field means adding it at the same
 * position in both.
 */
package com.beldedor.playablead.scene.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playable ad of a config. It travels in event Bundles, so it is Parcelable.
 */
public class PlayableAdModel implements Parcelable {

    public String adId;

    public String name;

    public String packageName;

    public int adType;

    public int expireSeconds;

    public String resourceId;

    public String fileSize;

    public String url;

    public String extras;

    public String placement;

    public String resourceDir;

    public String downloadDir;

    public long loadTime;

    public PlayableAdModel() {
    }

    private PlayableAdModel(Parcel in) {
        adId = in.readString();
        name = in.readString();
        packageName = in.readString();
        adType = in.readInt();
        expireSeconds = in.readInt();
        resourceId = in.readString();
        fileSize = in.readString();
        url = in.readString();
        extras = in.readString();
        placement = in.readString();
        resourceDir = in.readString();
        downloadDir = in.readString();
        loadTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(adId);
        out.writeString(name);
        out.writeString(packageName);
        out.writeInt(adType);
        out.writeInt(expireSeconds);
        out.writeString(resourceId);
        out.writeString(fileSize);
        out.writeString(url);
        out.writeString(extras);
        out.writeString(placement);
        out.writeString(resourceDir);
        out.writeString(downloadDir);
        out.writeLong(loadTime);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android looks up this static CREATOR by name to rebuild models from a Parcel, either one at
     * a time or as arrays.
     */
    public static final Creator<PlayableAdModel> CREATOR = new Creator<PlayableAdModel>() {
        @Override
        public PlayableAdModel createFromParcel(Parcel in) {
            return new PlayableAdModel(in);
        }

        @Override
        public PlayableAdModel[] newArray(int size) {
            return new PlayableAdModel[size];
        }
    };
}
