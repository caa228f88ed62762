/*
 * Shows track info using only the item's title and path, with artist, album, genre and comment
 * blanked, then builds the text and shows dialog 2.
 */
package com.dallarix.remix.mantul;

final class Audioplayer_1579963341_f38c992146_ShowTrackInfoTask implements Runnable {
    final Audioplayer_1579963341_f38c992146 activity;
    final AudioItem item;

    Audioplayer_1579963341_f38c992146_ShowTrackInfoTask(Audioplayer_1579963341_f38c992146 audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed, any running lookup cancelled and the old track info dialog removed
        // before the activity's fields are overwritten.
        activity.removeDialog(3);
        Audioplayer_1579963341_f38c992146.cancelTrackInfoLookup(activity);
        Audioplayer_1579963341_f38c992146.removeTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoPath = item.path;
        Audioplayer_1579963341_f38c992146.buildTrackInfoText(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
