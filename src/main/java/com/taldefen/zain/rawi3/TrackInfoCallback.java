/*
 * Links an info fetch to the activity's dialogs. onInfo copies the fields into the activity's
 * trackInfo fields, clears infoTask and trackInfoItem, drops progress dialog 3 and opens dialog 2.
 * onError clears the same two fields, drops dialog 3 and shows a toast. The info array is
 * positional: title, album, artist, year, then the shoutcast text. Subclasses change only
 * errorMessage.
 */
package com.taldefen.zain.rawi3;

import android.widget.Toast;

/**
 * Receives a track's details for the screen: fills its track info, closes the progress dialog
 * and shows the track info dialog; or tells the user the details could not be read
 */
public class TrackInfoCallback
{
    private final Audio36422 activity;

    private final AudioItem item;

    public TrackInfoCallback(Audio36422 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Show title, album, artist, year and shoutcast text; the item's own title stands in for a
     * missing one, and its description is shown
     */
    void onInfo(String[] info)
    {
        String title = info[0];
        // A null or empty fetched title falls back to the item's title.
        if (title == null || title.length() <= 0)
        {
            title = item.getTitle();
        }
        activity.trackInfoTitle = title;
        activity.trackInfoAlbum = info[1];
        activity.trackInfoArtist = info[2];
        activity.trackInfoYear = info[3];
        activity.trackInfoShoutcast = info[4];
        activity.trackInfoDescription = item.getDescription();
        // Resets the stored offset, so ScrollRunnable shows new info from the top.
        activity.trackInfoScrollY = 0;
        activity.infoTask = null;
        activity.trackInfoItem = null;
        // Dismiss the progress dialog and forget it, lest a recreated screen prepare it again
        activity.dismissDialog(3);
        activity.removeDialog(3);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    void onError(Exception e)
    {
        e.printStackTrace();
        activity.infoTask = null;
        activity.trackInfoItem = null;
        // Dismiss the progress dialog and forget it, lest a recreated screen prepare it again
        activity.dismissDialog(3);
        activity.removeDialog(3);
        // getString formats the item's title into the message, so the resource needs one
        // placeholder.
        Toast.makeText(activity, activity.getString(errorMessage(), item.getTitle()), Toast.LENGTH_LONG).show();
    }

    /**
     * The message telling that the details of an item could not be read
     */
    int errorMessage()
    {
        return R.string.unable_to_read_track_info;
    }
}
