package com.vallario.songs;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the names are those of the track_types array. */
    public enum Type {
        /** A file shipped in the app's assets. */
        ASSET,
        /** A file at a URL, which can be downloaded. */
        FILE,
        /** A live stream. */
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public static class Builder {
        public String url;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            // A built item has no artist, album or year.
            return new AudioItem(url, title, description, null, null, null, type);
        }
    }

    /**
     * Its url is null, so hasUrl is false and it is never downloadable.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, Type.FILE);

    public final String url;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    AudioItem(String url, String title, String description, String artist, String album,
              String year, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the url is a network address, not a path in the app's assets. */
    public boolean hasUrl() {
        return url != null && url.contains("://");
    }

    public boolean isLocal() {
        return type == Type.ASSET;
    }

    /** The track's path in the app's assets: under the playlist's folder when it has one. */
    public String assetPath(String folder) {
        // With folder "rock" and url "a.mp3" this gives "rock/a.mp3"; with a null or empty folder
        // it gives "a.mp3".
        return folder != null && !"".equals(folder) ? folder + "/" + url : url;
    }

    /** A file at a URL can be kept in the download cache; an asset or a stream cannot. */
    public boolean isDownloadable() {
        // An http FILE is downloadable; an ASSET or STREAM item is not, whatever its url.
        return hasUrl() && !isLocal() && !type.isStream();
    }

    /** The url without surrounding blanks or a trailing slash, for comparing two spellings. */
    public static String normalizeUrl(String url) {
        // A null url throws here; isSame checks for null first.
        String result = url.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    /** True when both items are there and point at the same track. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && type == other.type;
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
        // The fields are written in the order createFromParcel reads them; the type goes by name.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
