/*
 * Receiver registered for ringtone-set and ringtone-error broadcasts; it keeps the activity
 * reference but takes no action on either.
 */
package com.taldefen.zain.rawi3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio36422$SetRingtoneReceiver extends BroadcastReceiver {
  final Audio36422 activity;

  public Audio36422$SetRingtoneReceiver(Audio36422 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Ringtone set and error broadcasts need no handling here
  }
}
