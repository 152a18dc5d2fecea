/*
 * Checks that MediaPlayerActivity passes the path extra to its VideoView unchanged and starts
 * playback during setup. ShadowVideoView is used to read back the path and the last requested
 * state. The path is only a string here, so no file has to exist.
 */
package com.telnerel.hindirhymes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

	@Test
	public void playsTheFileNamedByPath() {
		Intent intent = new Intent().putExtra("path", "/sdcard/HindiRhymes/bandar/bandar.mp4");
		MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();

		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoview));
		assertEquals("/sdcard/HindiRhymes/bandar/bandar.mp4", video.getVideoPath());
		// START as the current state means start() was the last call made on the view.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}
}
