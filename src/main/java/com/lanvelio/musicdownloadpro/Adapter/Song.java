/*
 * Read-only value for one search result, with no setters: download URL, title, source tag, and
 * duration and size kept as display strings.
 */
package com.lanvelio.musicdownloadpro.Adapter;

/**
 * One search result. Source is "J" for the first catalogue and "S" for the fallback, whose URL
 * is resolved through a redirect before downloading.
 */
public class Song {
    private String url, title, source, duration, filesize;

    /**
     * Arguments go in the order url, title, source, duration, filesize; the tests build extra rows
     * with empty duration and size.
     */
    public Song(String url, String title, String source, String duration, String filesize) {
        this.url = url;
        this.title = title;
        this.source = source;
        this.duration = duration;
        this.filesize = filesize;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public String getDuration() {
        return duration;
    }

    public String getFilesize() {
        return filesize;
    }
}
