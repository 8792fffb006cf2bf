/*
 * Shows one video in the vvResult view and starts playback during onCreate, with no controls or
 * completion handling set here.
 */
package com.video.reversemoviemaker;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

// Plays the video named by the "videopath" extra
public class VideoViewActivity extends Activity {
	VideoView videoview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view_layout);
		videoview = (VideoView) findViewById(R.id.vvResult);
		videoview.setVideoPath(getIntent().getStringExtra("videopath"));
		videoview.start();
	}
}
