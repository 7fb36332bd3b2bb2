package com.dradaza.audioyasin06;

import android.widget.Toast;

final class Audio185108LookupFailureNotifier implements Runnable {
  final Audio185108 owner;
  
  Audio185108LookupFailureNotifier(Audio185108 audio) {
    owner = audio;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
