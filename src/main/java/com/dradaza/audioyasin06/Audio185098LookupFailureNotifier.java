/*
 * Handles a failed track lookup on an Audio185098 screen by closing DIALOG_GETTING_TRACK_INFO and
 * showing a long toast; no trackInfo field changes.
 */
package com.dradaza.audioyasin06;

import android.widget.Toast;

final class Audio185098LookupFailureNotifier implements Runnable {
  final Audio185098 owner;
  
  Audio185098LookupFailureNotifier(Audio185098 parentActivity) {
    owner = parentActivity;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(Audio185098.DIALOG_GETTING_TRACK_INFO);
    // Dialog 3 is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
