/*
 * Checks that cancelling an ItemRequest right after starting it makes the listener report -2,
 * whether the answer comes through onResponse or onError.
 */
package com.ralmevel.lacrimapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemRequestTest {
	private int answer;

	// Whatever the request ends with, one cancelled before its answer is delivered answers -2.
	@Test
	public void cancelledRequestAnswersCancelled() throws Exception {
		ItemRequest request = new ItemRequest("http://127.0.0.1:1/a.mp3", new ItemRequest.Listener() {
			@Override
			public void onResponse(ItemResponse response) {
				answer = response.code;
			}

			@Override
			public void onError(String errorMessage, int errorCode) {
				answer = errorCode;
			}
		});
		request.start();
		request.cancel();
		// answer stays 0 until a listener method sets it, so this polls; idling the main looper
		// runs what is queued there, which may include the callback.
		while (answer == 0) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(-2, answer);
	}
}
