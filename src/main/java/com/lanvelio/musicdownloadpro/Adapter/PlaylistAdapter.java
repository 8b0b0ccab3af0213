/*
 * Binds a list of Playlist items to rows of R.layout.row_playlist for a ListView, writing each
 * title and colouring the background of the entry whose selected flag is set.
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
 * Playlist rows: the title, with the selected (playing) track highlighted.
 */
public class PlaylistAdapter extends ArrayAdapter<Playlist> {

    public PlaylistAdapter(Context context, List<Playlist> playlist) {
        super(context, R.layout.row_playlist, playlist);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list passes one in; only a fresh row is inflated, with
        // attachToRoot false so the ListView attaches it itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_playlist, parent, false);
        }
        Playlist item = getItem(position);
        TextView title = (TextView) convertView.findViewById(R.id.rowTitle);
        title.setText(item.getTitle());
        // The background is set on every bind, transparent included, because a recycled row can
        // still carry the highlight of the item it showed before.
        title.setBackgroundResource(item.isSelected() ? R.color.selected : android.R.color.transparent);
        return convertView;
    }
}
