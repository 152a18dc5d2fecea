/*
 * Plays the video at the file path passed in the "path" extra in a VideoView with MediaController
 * controls, starting immediately on creation.
 */
package com.telnerel.hindirhymes;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class MediaPlayerActivity extends Activity{
	
	int[] video;
	String path;
	int position;
	MediaController mc;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediaplayer);
		// The "id" extra the caller may send is not read; only the path is used.
		path = getIntent().getStringExtra("path");
		
		VideoView vd = (VideoView)findViewById(R.id.videoview);
		
		mc = new MediaController(this);
		
		vd.setVideoPath(path);
		vd.setMediaController(mc);
		
		vd.requestFocus();
		vd.start();
		
	}

}
