/*
 * Describes one playlist entry and moves it between components as a Parcelable. The track type
 * decides its use: an asset's url is a name inside the app's assets, only URL tracks are
 * cacheable, and only non-asset http or https urls count as shareable. isSameItem compares
 * normalized urls, while equals compares title, url, description and type.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: where its data is, what it is called and what kind of track it is.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET,
        URL,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String url;
    public String description;
    /**
     * Location, country and language are left null by the constructor and ignored by equals, but
     * they are parcelled.
     */
    public String location;
    public String country;
    public String language;
    public TrackType trackType;

    public AudioItem(String title, String url, String description, TrackType trackType) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Only a downloadable file can be kept in the offline cache. */
    public boolean isCacheable() {
        return trackType == TrackType.URL;
    }

    public boolean hasShareableUrl() {
        // The prefix test is case-sensitive.
        return !isAsset() && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static String normalizeUrl(String url) {
        // Example: " a/b// " is trimmed to "a/b//" and then loses both trailing slashes, giving
        // "a/b"; a null url throws NullPointerException.
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two distinct items match only when both urls are non-null and equal after normalizing,
        // ignoring case; the same reference matches even with null urls.
        return a == b || (a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url)));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(description, other.description) && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Hashing the url alone agrees with equals, since equal items have equal urls.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR; the type travels as its enum name.
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(location);
        out.writeString(country);
        out.writeString(language);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so title, url and description are read in the
            // order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.location = in.readString();
            item.country = in.readString();
            item.language = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
