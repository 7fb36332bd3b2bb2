/*
 * Four int codes, 0 to 3, for when a waiting action runs around an interstitial ad; the private
 * constructor prevents instances.
 */
package com.dradaza.audioyasin06;

/**
 * When InterstitialHelperBase runs the action that waits on an interstitial ad.
 */
public final class AdState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_FINISH = 2;
    public static final int RUN_ON_FINISH_OR_FAILURE = 3;

    private AdState() {
    }
}
