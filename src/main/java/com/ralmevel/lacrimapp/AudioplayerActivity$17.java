package com.ralmevel.lacrimapp;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity activity;
	final AudioItem audioItem;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
		this.audioItem = audioItem;
    }

    // Shows the track info dialog once the track info has been received
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		AudioplayerActivity.access$5300(activity);
		activity.infoTitle = audioItem.title;
	    // A null trackInfo still shows the dialog. The fields are emptied so values from an
	    // earlier track never remain.
	    if (trackInfo != null) {
	        activity.infoArtist = trackInfo.artist;
	        activity.infoAlbum = trackInfo.album;
	        activity.infoGenre = trackInfo.genre;
	    }
	    else {
	        activity.infoArtist = "";
	        activity.infoAlbum = "";
	        activity.infoGenre = "";
	    }
	    activity.infoComment = "";
	    activity.infoUrl = audioItem.url;
	    AudioplayerActivity.access$5100(activity);
	    // Set before showDialog, which creates and prepares the dialog synchronously, so that code
	    // already sees true.
	    activity.trackInfoShown = true;
	    AudioplayerActivity.access$5500(activity);
	    activity.showDialog(2);
	}

}
