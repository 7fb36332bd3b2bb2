/*
 * Base for interstitial ad helpers, where show() stores a caller's action and getState() picks
 * when it runs: before the ad, right after tryShow, when the subclass calls finishShow(), or also
 * when it calls onFailed(). If tryShow fails, the action runs at once whatever the state. A shared
 * static receiver listens for playback state broadcasts and, while awaitingCurrentItem is set,
 * captures the item carried by the next Paused broadcast.
 */
package com.dradaza.audioyasin06;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

abstract public class InterstitialHelperBase {
	/**
	 * Cleared once it runs, so later finish or failure callbacks don't run it a second time.
	 */
	private Runnable pendingAction;
	
	/**
	 * Shared by all helpers; null means not registered, which registerReceiver relies on to
	 * register only once.
	 */
	private static AudioServiceReceiver stateReceiver = null;
	static Context appContext;
	static AudioItem currentItem;
	static boolean interstitialShown;
	static boolean awaitingCurrentItem;
	
	boolean enabled = true;
	
   public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.dradaza.audioyasin06.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            // The extra must hold the exact name of a PlaybackState constant, since valueOf throws
            // for any other value, including null.
            switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.dradaza.audioyasin06.extra.STATE"))) {
				case Paused:
					// Only the first Paused broadcast after the flag is set stores the item,
					// because the flag is then reset.
					if (InterstitialHelperBase.awaitingCurrentItem) {
						InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.dradaza.audioyasin06.extra.CURRENT_ITEM");
						InterstitialHelperBase.awaitingCurrentItem = false;
					}
                    break;
                default:
                	break;
            }
        }
    }
   
	static void registerReceiver(Context context) {
        if (stateReceiver != null) {
            return;
        }

        IntentFilter filter = new IntentFilter("com.dradaza.audioyasin06.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        stateReceiver = new AudioServiceReceiver();
        AudioCacheService.registerAppReceiver(context, stateReceiver, filter);
	}
	
	static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
        	try {
        		context.unregisterReceiver(stateReceiver);
        	}
        	catch(IllegalArgumentException e) {
        		e.printStackTrace();
        	}
            stateReceiver = null;
      }
	}

	// decides at which point the pending action is run
	protected abstract int getState();

	protected abstract boolean isReady(Activity activity);
 
	protected abstract boolean isLoaded();
	
	protected void onShowRequested(Activity activity) {}
	
	protected abstract boolean tryShow(Activity activity);
	
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	/**
	 * Subclasses call this when the ad closes; the action runs here only for the two on-finish
	 * states.
	 */
	protected final void finishShow() {
		if (getState() == AdState.RUN_ON_FINISH
				|| getState() == AdState.RUN_ON_FINISH_OR_FAILURE) {
			runPendingAction();
		}
		AdLoader.refresh();
	}
	
	public final boolean show(Activity activity, Runnable action) {
		pendingAction = action;

		if(getState()==AdState.RUN_BEFORE_SHOW) {
			runPendingAction();
			AdLoader.refresh();	
		}
		// For example, with RUN_ON_FINISH and tryShow returning true, the action waits for
		// finishShow(); with tryShow returning false it runs immediately below.
		boolean show = tryShow(activity);
		if(!show || getState()==AdState.RUN_AFTER_SHOW) {
			runPendingAction();
			AdLoader.refresh();	
	    }
		return show;
	}
	
	/**
	 * With any state other than RUN_ON_FINISH_OR_FAILURE the action stays pending here, but ads
	 * are still refreshed.
	 */
	protected final void onFailed() {
		if (getState() == AdState.RUN_ON_FINISH_OR_FAILURE) {
			runPendingAction();
		}
		AdLoader.refresh();
	}
	
}
