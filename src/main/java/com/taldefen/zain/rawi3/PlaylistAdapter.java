/*
 * Adapts a Playlist to single-line text rows, and a null playlist shows no rows. setPlaylist swaps
 * the source and redraws. getView marks only the current row, prefixing a sign chosen by the
 * playlist's player state and setting the row bold.
 */
package com.taldefen.zain.rawi3;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of the track list; the current track is marked in bold with its player state
 */
public class PlaylistAdapter extends BaseAdapter
{
    private final Context context;

    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist)
    {
        this.context = context;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public AudioItem getItem(int position)
    {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is a row inflated here earlier, so the cast to TextView holds for
        // android.R.layout.simple_list_item_1.
        TextView row = (TextView)convertView;
        if (row == null)
        {
            row = (TextView)LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        AudioItem item = getItem(position);
        // A track without a title shows its uri.
        String text = item.getTitle() != null ? item.getTitle() : item.getUri();
        boolean current = playlist.isCurrent(position);
        if (current)
        {
            // Playing and Preparing share one sign, Paused has its own, and Stopped falls to the
            // default sign.
            switch (playlist.getPlayerState())
            {
                case Playing:
                case Preparing:
                {
                    text = "\u25B6 " + text;
                    break;
                }
                case Paused:
                {
                    text = "\u2016 " + text;
                    break;
                }
                default:
                {
                    text = "\u2022 " + text;
                    break;
                }
            }
        }
        row.setText(text);
        // Set on every row, not only the current one, because a recycled bold row would otherwise
        // stay bold.
        row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
