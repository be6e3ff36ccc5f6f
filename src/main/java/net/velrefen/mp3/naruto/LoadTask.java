package net.velrefen.mp3.naruto;

import android.os.AsyncTask;

/**
 * Base of the background loads behind the track info dialog, so the activity can hold and cancel
 * whichever one is pending.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
