/*
 * Turns audio service broadcasts into screen updates on the player activity it is built with. The
 * intent's action picks a branch: state changes switch the play and pause buttons, seek bar and
 * blinking clock; position updates move the seek bar and the elapsed time; now-playing text and
 * error messages go to the track title. Every broadcast is dropped unless the activity's playlist
 * is the one the service holds, so playback of another list never repaints this screen.
 */
package com.taldefen.zain.rawi3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio36422$AudioServiceReceiver extends BroadcastReceiver {
  final Audio36422 activity;

  public Audio36422$AudioServiceReceiver(Audio36422 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    BaseAdapter listAdapter;
    String action = intent.getAction();
    // Checked before the action is read, so even error and text broadcasts are ignored while the
    // service is unbound, no playlist exists, or another playlist is active.
    if (!activity.isPlaylistActive()) {
      return;
    }

    if ("com.taldefen.zain.rawi3.broadcast.STATE_CHANGED".equals(action)) {
      // Show playing or other state
      String stateName = intent.getStringExtra("com.taldefen.zain.rawi3.extra.STATE");

      // Show play or pause button as appropriate
      PlaybackState state = PlaybackState.valueOf(stateName);
      // Enum valueOf throws if the STATE extra is missing or is not a constant name, so every
      // STATE_CHANGED broadcast has to carry a valid state.
      switch (state) {
        case Preparing: {
          if (activity.audioService != null) {
            activity.setTrackTitle(activity.audioService.getNowPlayingText());
          }

          activity.updatePlayPauseButtons(true);
          activity.stopBlinking();

          if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setTimeCurrent("0:00");
          break;
        }

        case Stopped: {
          activity.resetProgress();
          activity.updatePlayPauseButtons(false);
          activity.stopBlinking();

          if (activity.statusText != null) {
            // statusText mirrors the shown title; on stop the title is cleared only when it isn't
            // already the no-track placeholder, so that placeholder survives a stop.
            if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
              activity.setTrackTitle("");
            }
          }
          break;
        }

        case Playing: {
          activity.updateProgress();
          activity.updatePlayPauseButtons(true);
          activity.stopBlinking();
          break;
        }

        case Paused: {
          activity.updatePlayPauseButtons(false);

          // Start blinking the current time
          activity.startBlinking();
          break;
        }

        default:
          break;
      }

      // Refresh list items
      listAdapter = (BaseAdapter) activity.getListAdapter();
      // Rows are redrawn after every state, including unlisted ones, so the list shows the new
      // state of the current track.
      if (listAdapter != null) {
        listAdapter.notifyDataSetChanged();
      }
    } else if ("com.taldefen.zain.rawi3.broadcast.POSITION_CHANGED".equals(action)) {
      if (activity.seekBar != null) {
        // The position is applied raw to the seek bar, whose max updateProgress sets from the
        // service duration, and the same value is formatted for the elapsed time.
        int seekPosition = intent.getIntExtra("com.taldefen.zain.rawi3.extra.SEEK_POSITION", 0);
        activity.seekBar.setProgress(seekPosition);
        activity.setTimeCurrent(TimeFormatter.format(seekPosition));
      }
    } else if ("com.taldefen.zain.rawi3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      String description = intent.getStringExtra("com.taldefen.zain.rawi3.extra.NOW_PLAYING_TEXT");
      String displayText = description;
      // Empty or missing text shows the no-track placeholder; other text is cleared while the
      // service is stopped unless the placeholder is showing, matching the Stopped branch above.
      if (displayText == null || displayText.length() == 0) {
        displayText = activity.getString(R.string.no_track);
      } else {
        if (activity.audioService != null) {
          if (activity.audioService.getState() == PlaybackState.Stopped) {
            if (activity.statusText != null) {
              if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                // If stopped, clear displayText
                displayText = "";
              }
            }
          }
        }
      }
      activity.setTrackTitle(displayText);
    } else if ("com.taldefen.zain.rawi3.broadcast.TRACK_CHANGED".equals(action)) {
      // Nothing to update on track change
    } else if ("com.taldefen.zain.rawi3.broadcast.ERROR".equals(action)) {
      // Show an error
      String description = intent.getStringExtra("com.taldefen.zain.rawi3.extra.ERROR_MESSAGE");
      if (description != null) {
        activity.setTrackTitle(description);
      }
    }
  }
}
