package com.ralsator.sourateyasinmichary;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups (file tags, asset tags, live-stream status), so a screen
 * can hold the running one in a single field and cancel it. A cancelled task delivers nothing:
 * AsyncTask then calls onCancelled instead of onPostExecute.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
