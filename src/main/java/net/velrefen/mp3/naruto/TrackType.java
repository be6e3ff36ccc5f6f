package net.velrefen.mp3.naruto;

enum TrackType {
    ASSET, REMOTE, STREAM;

    boolean isStream() {
        return this == STREAM;
    }

    // Matches the names case-insensitively ("asset", "remote", "stream"); anything else is ASSET.
    static TrackType fromString(String value) {
        for (TrackType type : values()) {
            // equalsIgnoreCase(null) is false, so null also gives ASSET.
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return ASSET;
    }
}
