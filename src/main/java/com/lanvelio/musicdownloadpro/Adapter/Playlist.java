/*
 * Holds one playlist entry: a display title, a file path and a selected flag, the only field that
 * can change after construction.
 */
package com.lanvelio.musicdownloadpro.Adapter;

/**
 * One file in the media folder; the path is relative to Constant.MEDIA_PATH.
 */
public class Playlist {
    private String title, path;
    private boolean selected;

    public Playlist(String title, String path, boolean selected) {
        this.title = title;
        this.path = path;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Setting this redraws nothing by itself; PlaylistAdapter reads the flag only when getView
     * binds the row again.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
