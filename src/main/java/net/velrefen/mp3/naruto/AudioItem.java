package net.velrefen.mp3.naruto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

// Public because Parcel finds CREATOR by reflection from another package.
public class AudioItem implements Parcelable {

    /**
     * For an asset, a path that AudioService opens inside the playlist's folder.
     */
    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    /**
     * Items start as ASSET until a type is set.
     */
    TrackType trackType = TrackType.ASSET;

    AudioItem() {
    }

    static AudioItem empty() {
        return new AudioItem();
    }

    boolean isUrl() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    boolean isAsset() {
        return !isUrl();
    }

    // A stream has no end, so only remote files can be downloaded into the cache.
    boolean isCacheable() {
        // Assets are never cacheable.
        return isUrl() && !trackType.isStream();
    }

    // Trims the uri and drops trailing slashes; case is left to the caller's comparison.
    static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        // A missing uri on either side means not the same, even when both are null.
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, album, artist, year, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in a fixed order that createFromParcel reads back in the same
        // order.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type travels as its enum name.
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // TrackType.fromString turns the written name back into the type.
            item.trackType = TrackType.fromString(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
