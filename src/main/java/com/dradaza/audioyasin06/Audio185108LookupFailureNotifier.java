/*
 * Closes dialog 3 on an Audio185108 screen after a failed track lookup and shows a long toast;
 * nothing else changes.
 */
package com.dradaza.audioyasin06;

import android.widget.Toast;

final class Audio185108LookupFailureNotifier implements Runnable {
  final Audio185108 owner;
  
  Audio185108LookupFailureNotifier(Audio185108 parentActivity) {
    owner = parentActivity;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
