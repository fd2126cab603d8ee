/*
 * Holds one track's title, description, location and TrackType, which are fixed, plus artist,
 * album and year tags, which can be set later; it travels between components as a Parcelable.
 * Playback compares items with matches(): same uri, title and type, so items that differ only in
 * description or tags count as one track. The location helpers decide how a track is opened and
 * shared: assets go through assetPath, and only http or https locations count as downloadable or
 * shareable.
 */
package com.ralreria.Michael;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the asset file name (relative to the playlist folder) or the URL.
 */
public class AudioItem implements Parcelable {
    /**
     * All fields empty and typed ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    final String title;
    final String description;
    final String uri;
    final TrackType type;
    String artist;
    String album;
    String year;

    AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The shared empty item; compare with it by identity.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both point at the same location with the same title.
     */
    static boolean areEqual(AudioItem a, AudioItem b) {
        // Example: two nulls give true; a null and a non-null item give false whichever side the
        // null is on.
        return a == b || (a != null && a.matches(b));
    }

    boolean matches(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * The asset's path: the file name under the playlist folder, or the name alone without a folder.
     */
    String assetPath(String folder) {
        // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty folder
        // gives "a.mp3".
        return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
    }

    /**
     * A remote file that can be downloaded into the cache; live streams and assets cannot.
     */
    boolean isDownloadable() {
        // A live stream is excluded by its type even when its location is an http URL.
        return type == TrackType.REMOTE_FILE && isHttp();
    }

    /**
     * True when the location is a URL that means something to the person the track is shared with.
     */
    boolean hasShareableUrl() {
        return !isAsset() && isHttp();
    }

    private boolean isHttp() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the read order in createFromParcel: title, description, uri,
        // type name, then the tags.
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(uri);
        // Written by name and rebuilt with valueOf; a null type throws here.
        parcel.writeString(type.name());
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(),
                    TrackType.valueOf(parcel.readString()));
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
