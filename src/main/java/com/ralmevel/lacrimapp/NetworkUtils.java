/*
 * Reports whether the application-wide context from AudioplayerApplication sees a connected active
 * network.
 */
package com.ralmevel.lacrimapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
	static boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) AudioplayerApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null here, and that counts as offline.
		return info != null && info.isConnected();
	}
}
