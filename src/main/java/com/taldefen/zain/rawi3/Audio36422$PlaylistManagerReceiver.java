/*
 * Reacts to the playlist manager service's broadcasts for this screen. A loaded or expanded
 * playlist replaces the activity's playlist, takes its repeat and shuffle modes from stored
 * preferences, is synced into the audio service and redrawn; a failed load starts an expansion
 * instead. Loaded playlists are sent back to be saved and expanded ones are not, and both
 * expansion results and expansion errors hide the refresh spinner that expandPlaylist shows.
 */
package com.taldefen.zain.rawi3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio36422$PlaylistManagerReceiver extends BroadcastReceiver {
  final Audio36422 activity;

  public Audio36422$PlaylistManagerReceiver(Audio36422 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    PlaylistStatus status;
    String action = intent.getAction();

    // Check for receiving playlist
    if ("com.taldefen.zain.rawi3.Audio36422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      boolean playlistIsActive = false;
      // Decided from the service's old playlist before activity.playlist is replaced; a service
      // with no playlist counts as active, so it is handed this playlist.
      if (activity.audioService != null) {
        Playlist playlist = activity.audioService.getPlaylist();
        if (playlist == null || playlist.isSamePlaylist(activity.playlist)) {
          playlistIsActive = true;
        }
      }

      // Use repeat and shuffle information from user preferences
      RepeatMode repeatMode = activity.getRepeatMode();
      ShuffleMode playlistMode = activity.getPlaylistMode();

      // Without a playlist extra nothing is replaced, saved or redrawn, and the branch still
      // returns.
      Playlist newPlaylist = intent.getParcelableExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.PLAYLIST");
      if (newPlaylist != null) {
        activity.playlist = newPlaylist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setShuffleMode(playlistMode);
        // syncServicePlaylist keeps the service's playing track selected in the new list before
        // the service receives it.
        activity.syncServicePlaylist(activity.playlist);

        // Update list adapter with new playlist
        activity.updateListAdapter(activity.getListView());

        // Update shuffle and repeat indicators
        activity.updateIndicators();

        // Write playlist back to disk
        activity.savePlaylist();

        // audioService is non-null here, because playlistIsActive can only be true when the
        // service was bound at the top of this branch.
        if (playlistIsActive) {
          // Hand the playlist to the service
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.notifyPlaylistChanged();
        }

        // Update progress
        activity.updateProgress();
        // After updateProgress redraws the time, a paused service gets its blinking clock back.
        if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Paused) {
          activity.startBlinking();
        }
      }
      return;
    }
    if ("com.taldefen.zain.rawi3.Audio36422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // Playlist not retrieved from storage
      activity.expandPlaylist();
      return;
    }
    // Same steps as the loaded branch except nothing is saved, and the spinner is hidden even when
    // no playlist arrived.
    if ("com.taldefen.zain.rawi3.Audio36422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      boolean playlistIsActive = false;
      if (activity.audioService != null) {
        Playlist playlist = activity.audioService.getPlaylist();
        if (playlist == null || playlist.isSamePlaylist(activity.playlist)) {
          playlistIsActive = true;
        }
      }

      // Use repeat and shuffle information from user preferences
      RepeatMode repeatMode = activity.getRepeatMode();
      ShuffleMode playlistMode = activity.getPlaylistMode();

      Playlist newPlaylist = intent.getParcelableExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.PLAYLIST");
      if (newPlaylist != null) {
        activity.playlist = newPlaylist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setShuffleMode(playlistMode);
        activity.syncServicePlaylist(activity.playlist);

        // Update list adapter with new playlist
        activity.updateListAdapter(activity.getListView());

        // Update shuffle and repeat indicators
        activity.updateIndicators();

        if (playlistIsActive) {
          // Hand the playlist to the service
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.notifyPlaylistChanged();
        }
      }

      // Hide refresh progress
      activity.hideRefreshProgress();
      return;
    }
    if ("com.taldefen.zain.rawi3.Audio36422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      // Nothing to do once saved
      return;
    }
    if ("com.taldefen.zain.rawi3.Audio36422.PlaylistManager.broadcast.ERROR".equals(action)) {
      String text = intent.getStringExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.STATUS");
      if (text != null) {
        // valueOf throws for a status that is not a constant name; only ERROR_EXPANDING needs
        // handling, to stop the spinner expandPlaylist started.
        status = PlaylistStatus.valueOf(text);
        switch (status) {
          case ERROR_EXPANDING: {
            // Restore refresh button
            activity.hideRefreshProgress();
            break;
          }
          default:
            break;
        }
      }
    }
  }
}
