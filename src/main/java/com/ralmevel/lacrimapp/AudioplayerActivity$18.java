package com.ralmevel.lacrimapp;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity activity;
	final AudioItem audioItem;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
		this.audioItem = audioItem;
    }

    // Shows the track info dialog without any received track info
    @Override
    public final void run() {
		activity.removeDialog(3);
		AudioplayerActivity.access$5300(activity);
		AudioplayerActivity.access$5500(activity);
		activity.infoTitle = audioItem.title;
        // Emptied so nothing from a previous track appears in the dialog.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
	    activity.infoComment = "";
	    activity.infoUrl = audioItem.url;
	    AudioplayerActivity.access$5100(activity);
	    // Set before showDialog, which creates and prepares the dialog synchronously, so that code
	    // already sees true.
	    activity.trackInfoShown = true;
	    activity.showDialog(2);
	}
}
