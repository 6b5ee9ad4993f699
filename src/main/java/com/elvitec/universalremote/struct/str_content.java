package com.elvitec.universalremote.struct;

/**
 * One row of the content screen: a media file, or a folder (folders carry only title and data).
 * data is the content URI (or folder path) and path the file path.
 */
public class str_content {
    private final String title;
    private final String artist;
    private final String data;
    private final String date;
    private final String size;
    private final String path;

    public str_content(String title, String artist, String data, String date, String size, String path) {
        this.title = title;
        this.artist = artist;
        this.data = data;
        this.date = date;
        this.size = size;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getData() {
        return data;
    }

    public String getPath() {
        return path;
    }
}
