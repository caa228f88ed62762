/*
 * Passes a track load back to the activity for one item: results go to onTrackLoaded, and failure
 * messages are kept on the activity.
 */
package com.dallarix.remix.mantul;

final class Audioplayer_1579963341_f38c992146_TrackLoadCallback implements TrackLoader.Callback {
    final Audioplayer_1579963341_f38c992146 activity;
    final AudioItem item;

    Audioplayer_1579963341_f38c992146_TrackLoadCallback(Audioplayer_1579963341_f38c992146 audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackLoadResult result) {
        Audioplayer_1579963341_f38c992146.onTrackLoaded(activity, item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only not-started and failed codes record the message; other codes are ignored, leaving
        // any earlier trackLoadError in place.
        if (code == TrackLoader.STATUS_NOT_STARTED || code == TrackLoader.STATUS_FAILED) {
            activity.trackLoadError = message;
        }
    }
}
