/*
 * Runs on the activity when track info cannot be fetched: it removes dialog 3 and shows a long
 * toast with the unable-to-get-track-info message.
 */
package com.dallarix.remix.mantul;

import android.widget.Toast;

final class Audioplayer_1579963341_f38c992146_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1579963341_f38c992146 activity;

    Audioplayer_1579963341_f38c992146_TrackInfoErrorTask(Audioplayer_1579963341_f38c992146 audioplayer) {
        activity = audioplayer;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
