/*
 * Receives a track info lookup result and shows it in dialog 2, taking title and path from the
 * item and artist, album and genre from the result.
 */
package com.dallarix.remix.mantul;

final class Audioplayer_1579963341_f38c992146_TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1579963341_f38c992146 activity;
    final AudioItem item;

    Audioplayer_1579963341_f38c992146_TrackInfoListener(Audioplayer_1579963341_f38c992146 audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audioplayer_1579963341_f38c992146.cancelTrackInfoLookup(activity);
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre left empty.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoGenre = info.genre;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoPath = item.path;
        Audioplayer_1579963341_f38c992146.buildTrackInfoText(activity);
        activity.showingTrackInfo = true;
        // The old track info dialog is removed only after the new text is built, just before
        // dialog 2 is shown.
        Audioplayer_1579963341_f38c992146.removeTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
