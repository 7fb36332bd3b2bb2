package com.dradaza.audioyasin06;

import android.os.AsyncTask;

/**
 * A track info lookup that runs off the main thread and delivers its result on it; the screens
 * keep the running one so that they can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
