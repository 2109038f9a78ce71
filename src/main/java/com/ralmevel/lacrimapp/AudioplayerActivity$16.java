package com.ralmevel.lacrimapp;

/**
 * One instance is bound to one AudioItem, which it passes along with the response.
 */
final class AudioplayerActivity$16 implements ItemRequest.Listener {
    final AudioplayerActivity activity;
	final AudioItem audioItem;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
		this.audioItem = audioItem;
    }

    @Override
    public final void onResponse(ItemResponse response) {
		AudioplayerActivity.access$3300(activity, audioItem, response);
    }

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Keep the message only for these error codes
		if (errorCode == -3 || errorCode == -1) {
			// Other codes leave requestErrorMessage unchanged, so any earlier message stays.
			activity.requestErrorMessage = errorMessage;
		}
	}

}
