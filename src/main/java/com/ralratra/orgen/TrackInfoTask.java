package com.ralratra.orgen;

import android.os.AsyncTask;

/**
 * A background lookup of what is known about a track; the activity keeps the one running so it
 * can cancel it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
