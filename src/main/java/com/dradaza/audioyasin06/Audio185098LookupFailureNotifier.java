package com.dradaza.audioyasin06;

import android.widget.Toast;

final class Audio185098LookupFailureNotifier implements Runnable {
  final Audio185098 owner;
  
  Audio185098LookupFailureNotifier(Audio185098 audio) {
    owner = audio;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
