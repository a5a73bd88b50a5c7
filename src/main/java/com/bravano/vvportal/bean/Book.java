package com.bravano.vvportal.bean;

/**
 * A book with its media kind and the status that decides how it opens.
 */
public class Book extends BookItem {
    // 0 none, 1 audio, 2 video
    public int mediaType;
    // 0 ready, 1 unavailable, 2 to be fetched before reading
    public int status;

    public boolean isArBook() {
        return type == 2;
    }

    public boolean isMediaBook() {
        return type == 3;
    }

    public boolean canOpenOnline() {
        return mediaType == 1 || mediaType == 2;
    }
}
