/*
 * Binds Song results to rows of R.layout.row_song, copying the song's title, duration and file
 * size strings into three text views with no formatting of its own.
 */
package com.lanvelio.musicdownloadpro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvelio.musicdownloadpro.R;

import java.util.List;

/**
 * Search result rows: title, duration and file size.
 */
public class SearchAdapter extends ArrayAdapter<Song> {

    public SearchAdapter(Context context, List<Song> songs) {
        super(context, R.layout.row_song, songs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; only a fresh one is inflated, and not attached, since the
        // ListView adds it.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_song, parent, false);
        }
        // Duration and size are shown as stored, so text such as "2 Secs" must already be in the
        // Song when it is built.
        Song song = getItem(position);
        ((TextView) convertView.findViewById(R.id.rowTitle)).setText(song.getTitle());
        ((TextView) convertView.findViewById(R.id.rowDuration)).setText(song.getDuration());
        ((TextView) convertView.findViewById(R.id.rowSize)).setText(song.getFilesize());
        return convertView;
    }
}
