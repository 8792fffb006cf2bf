/*
 * Previews a chosen span of a video, muted, with an optional picked music track at a chosen
 * offset, then builds an mp4 from the numbered JPEG frames in the app folder's RevFile directory.
 * onCreate reads the path and the start and end times in milliseconds, and FindbyID wires the
 * views; the click listeners, the seek bar callbacks and onActivityResult all share the isPlay,
 * isFirstPlay, mPlayer and mediaUri state. The reverse button runs ProcessReverseVideo, which
 * encodes in the background, deletes the frame folder, scans the new file, and after one second
 * hands its path to VideoViewActivity and closes this screen.
 */
package com.video.reversemoviemaker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaScannerConnection;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.videoreverse.utils.CustomCirProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class VideoReverseActivity extends Activity implements OnSeekBarChangeListener {
	RelativeLayout flVideoView;
	Button btnPlayVideo, btnAddMusic, btnClearMusic, btnReverseVideo;
	/**
	 * True while the video and any music are playing; each tap of the play toggle flips it, and
	 * every stop path sets it back to false.
	 */
	boolean isPlay = false;
	VideoView videoview;
	int duration = 0;
	Handler handler = new Handler();
	MediaPlayer mPlayer = null;

	/**
	 * Playback is paused first so neither player keeps running behind the non-cancelable progress
	 * dialog that the task opens.
	 */
	OnClickListener onclickbtnReverseVideo = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (videoview != null && videoview.isPlaying()) {
				videoview.pause();
			}
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.pause();
			}

			btnPlayVideo.setVisibility(View.VISIBLE);
			new ProcessReverseVideo().execute();
		}
	};

	/**
	 * The Boolean result is always true; onPostExecute runs the cleanup and hand-off whatever the
	 * encoder did.
	 */
	class ProcessReverseVideo extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Uses the context field, which onCreate sets, so the task must not start before
			// onCreate has finished.
			pd = new CustomCirProgressBar(context);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The output name carries the current time in milliseconds, so each run writes a new
			// file instead of overwriting an earlier one.
			videoName = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/RV_" + System.currentTimeMillis() + ".mp4";
			FFcmd cmd = new FFcmd();
			// A null mediaUri means no track is picked, so the frames are encoded silent;
			// otherwise the music is mixed in from the chosen offset.
			if (mediaUri == null) {
				cmd.imagestovideonomusic(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/RevFile/%06d.jpg", videoName);
			} else {
				// The offset goes in whole seconds by integer division: a seek position of 12750
				// ms becomes "12", dropping the fraction.
				cmd.imagestovideowithmusic(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/RevFile/%06d.jpg", mediaUri, mStartProgress / 1000 + "", videoName);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The frame folder is deleted only after encoding has returned, because the encoder
			// reads its %06d.jpg files.
			deleteFile();
			MediaScannerConnection.scanFile(context, new String[] { videoName }, new String[] { "video/mp4" }, null);
			// The delay leaves the dialog on screen for a second before intentrunnable dismisses
			// it and opens the result.
			intentHandler.postDelayed(intentrunnable, 1000);
		}
	}

	OnClickListener onclickbtnAddMusic = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (videoview != null && videoview.isPlaying()) {
				videoview.pause();
			}
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.pause();
			}
			Intent intent = new Intent(VideoReverseActivity.this, RingdroidSelectActivity.class);
			// The result comes back to onActivityResult under this request code.
			startActivityForResult(intent, RESULT_FROM_MUSIC);

		}
	};

	OnClickListener onclickbtnClearMusic = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (videoview != null && videoview.isPlaying()) {
				videoview.pause();
			}
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.pause();
			}
			// The old player is released. From here, playback and encoding go ahead without music.
			if (mPlayer != null)
				mPlayer.release();
			mPlayer = null;
			mediaUri = null;
			btnPlayVideo.setVisibility(View.VISIBLE);
			isPlay = false;
			isFirstPlay = true;
			// Rewinds the video to the span start, so the next play begins from the start with
			// isFirstPlay set.
			videoview.seekTo(vStartProgress);

			btnAddMusic.setVisibility(View.VISIBLE);
			// Hiding the selected-track panel and showing the add button again returns the screen
			// to its no-music layout.
			rlSelctedMusic.setVisibility(View.GONE);

		}
	};

	/**
	 * When true, the next play tap seeks the video to vStartProgress and the music to
	 * mStartProgress before starting, so playback always restarts at the span start.
	 */
	boolean isFirstPlay = true;
	OnClickListener onclickplayvideo = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isFirstPlay) {
				btnPlayVideo.setVisibility(View.VISIBLE);
				isFirstPlay = false;
				videoview.seekTo(vStartProgress);
				if (mPlayer != null)
					mPlayer.seekTo(mStartProgress);
			}
			if (!isPlay) {
				if (mPlayer != null)
					mPlayer.start();
				videoview.start();
				// Starts the 200 ms polling that stops playback at vEndProgress.
				handler.postDelayed(vrunnable, 200);
				btnPlayVideo.setVisibility(View.GONE);
			} else {
				if (mPlayer != null)
					mPlayer.pause();
				videoview.pause();
				// Removing the poll while paused keeps it from rearming itself.
				handler.removeCallbacks(vrunnable);
				btnPlayVideo.setVisibility(View.VISIBLE);

			}
			isPlay = !isPlay;
		}
	};

	// Polls playback and stops both players once the selected end position is reached
	Runnable vrunnable = new Runnable() {
		@Override
		public void run() {

			// Checked every 200 ms, so playback can run up to about that long past vEndProgress.
			// If no "end" extra was passed, vEndProgress is 0 and the first check stops playback
			// at once.
			if (videoview.getCurrentPosition() >= vEndProgress) {
				handler.removeCallbacks(vrunnable);
				videoview.pause();
				btnPlayVideo.setVisibility(View.VISIBLE);
				isPlay = false;
				isFirstPlay = true;
				videoview.seekTo(vStartProgress);
				if (mPlayer != null) {
					mPlayer.pause();
					mPlayer.seekTo(mStartProgress);
				}
			} else {
				// Rearms itself until the end is reached or another path removes it.
				handler.postDelayed(vrunnable, 200);
			}
		}
	};

	/**
	 * Music offset in milliseconds, taken from the seek bar whose maximum is the track duration.
	 */
	int mStartProgress;
	RelativeLayout rlSelctedMusic;
	SeekBar seekAudio;
	TextView tvStartAudio, tvAudioName, tvEndAudio;
	private static final int RESULT_FROM_MUSIC = 99;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	/**
	 * Dragging the audio seek bar stops all playback and rewinds, so the new offset is heard from
	 * the span start on the next play.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (videoview.isPlaying() && videoview != null) {
			videoview.pause();
		}
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		btnPlayVideo.setVisibility(View.VISIBLE);
		isPlay = false;
		isFirstPlay = true;
		videoview.seekTo(vStartProgress);
		handler.removeCallbacks(vrunnable);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The seek bar maximum is the track length in ms, so the progress is a position in ms
		// within the track.
		mStartProgress = seekBar.getProgress();

		tvStartAudio.setText(formatTimeUnit(mStartProgress));
		if (mPlayer != null)
			mPlayer.seekTo(mStartProgress);
		videoview.seekTo(vStartProgress);
	}

	@SuppressLint({ "NewApi", "DefaultLocale" })
	@TargetApi(9)
	public static String formatTimeUnit(long millis) throws ParseException {
		// Minutes are not wrapped into hours: 125000 ms gives "02:05", and 3700000 ms gives
		// "61:40".
		return String.format(
				"%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(millis),
				TimeUnit.MILLISECONDS.toSeconds(millis)
						- TimeUnit.MINUTES
								.toSeconds(TimeUnit.MILLISECONDS
										.toMinutes(millis)));
	}

	Context context;
	CustomCirProgressBar pd = null;
	String videoName = "";

	Handler intentHandler = new Handler();
	/**
	 * Runs once after encoding: it dismisses the dialog, passes the output path to the viewer with
	 * fromList false, and finishes this activity so back does not return here.
	 */
	Runnable intentrunnable = new Runnable() {
		@Override
		public void run() {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			Intent intent = new Intent(VideoReverseActivity.this, VideoViewActivity.class);
			intent.putExtra("videopath", videoName);
			intent.putExtra("fromList", false);
			startActivity(intent);
			VideoReverseActivity.this.finish();
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the screen on while previewing and encoding; onBackPressed and onDestroy clear the
		// flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.video_reverse_layout);

		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		Intent intent = getIntent();
		videoPath = intent.getStringExtra("videopath");
		// Start and end are read in milliseconds, the unit VideoView.seekTo expects, with 0 when
		// an extra is missing.
		vStartProgress = intent.getIntExtra("start", 0);
		vEndProgress = intent.getIntExtra("end", 0);

		FindbyID();
		context = VideoReverseActivity.this;
		isFirstPlay = true;
		videoview.setVideoPath(videoPath);
		videoview.seekTo(vStartProgress);
		videoview.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaplayer, int i, int j) {
				Toast.makeText(getApplicationContext(), "Video Player Not Supproting", Toast.LENGTH_SHORT).show();
				// Returning true marks the error as handled, so the completion listener is not
				// also called for it.
				return true;
			}
		});
		videoview.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaplayer) {
				// The preview is muted; sound comes only from the selected music
				mediaplayer.setVolume(0, 0);
				// Stored once the video is prepared, since the duration can only be read after
				// that.
				duration = videoview.getDuration();
			}
		});

		videoview.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Reaching the end of the file resets the controls the same way as reaching
				// vEndProgress.
				btnPlayVideo.setVisibility(View.VISIBLE);
				isPlay = false;
				isFirstPlay = true;
				videoview.seekTo(vStartProgress);
			}
		});
	}

	/**
	 * Must run before onCreate touches videoview, since every view field is null until it is found
	 * here.
	 */
	private void FindbyID() {
		videoview = (VideoView) findViewById(R.id.vvScreen);
		rlSelctedMusic = (RelativeLayout) findViewById(R.id.rlSelctedMusic);

		seekAudio = (SeekBar) findViewById(R.id.sbAudio);
		seekAudio.setOnSeekBarChangeListener(this);
		tvStartAudio = (TextView) findViewById(R.id.tvStartAudio);
		tvEndAudio = (TextView) findViewById(R.id.tvEndAudio);
		tvAudioName = (TextView) findViewById(R.id.tvAudioName);

		flVideoView = (RelativeLayout) findViewById(R.id.flVideoView);
		flVideoView.setOnClickListener(onclickplayvideo);
		btnPlayVideo = (Button) findViewById(R.id.btnPlayVideo);
		btnPlayVideo.setOnClickListener(onclickplayvideo);

		btnReverseVideo = (Button) findViewById(R.id.btnReverseVideo);
		btnReverseVideo.setOnClickListener(onclickbtnReverseVideo);

		btnAddMusic = (Button) findViewById(R.id.btnAddAudio);
		btnAddMusic.setOnClickListener(onclickbtnAddMusic);

		btnClearMusic = (Button) findViewById(R.id.btnClearAudio);
		btnClearMusic.setOnClickListener(onclickbtnClearMusic);
	}

	static String videoPath = "";
	int vStartProgress, vEndProgress;
	String mediaUri = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == RESULT_FROM_MUSIC) {
				// A new MediaPlayer is prepared synchronously here, so the track duration is known
				// before the seek bar and labels are set.
				mediaUri = data.getData().toString();
				mPlayer = new MediaPlayer();
				boolean prepared = false;
				try {
					mPlayer.setDataSource(mediaUri);
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayer.prepare();
					prepared = true;
				} catch (java.lang.IllegalArgumentException e) {
					e.printStackTrace();
				} catch (java.lang.SecurityException e) {
					e.printStackTrace();
				} catch (java.lang.IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (!prepared) {
					// A track that can't be played is dropped, and the screen resets as after a cancelled pick
					Toast.makeText(getApplicationContext(), "Music Not Supported", Toast.LENGTH_SHORT).show();
					mPlayer.release();
					mPlayer = null;
					mediaUri = null;
					// Calls this method again with RESULT_CANCELED to reuse the reset branch
					// below.
					onActivityResult(requestCode, RESULT_CANCELED, data);
					return;
				}
				tvAudioName.setText("" + data.getStringExtra("audioname"));

				tvEndAudio.setText(formatTimeUnit(mPlayer.getDuration()));
				btnPlayVideo.setVisibility(View.VISIBLE);
				isPlay = false;
				isFirstPlay = true;
				seekAudio.setProgress(0);
				// With the maximum equal to the duration, seek bar progress maps one to one to
				// milliseconds in the track.
				seekAudio.setMax(mPlayer.getDuration());
				videoview.seekTo(vStartProgress);

				btnAddMusic.setVisibility(View.GONE);
				rlSelctedMusic.setVisibility(View.VISIBLE);
			}

		} else {
			// A cancelled pick with no track leaves the no-music layout in place and rewinds the
			// preview.
			if (requestCode == RESULT_FROM_MUSIC) {
				btnPlayVideo.setVisibility(View.VISIBLE);
				isPlay = false;
				isFirstPlay = true;
				videoview.seekTo(vStartProgress);

				btnAddMusic.setVisibility(View.VISIBLE);
				rlSelctedMusic.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onBackPressed() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (videoview != null && videoview.isPlaying()) {
			videoview.pause();
		}
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		Intent in = new Intent(VideoReverseActivity.this, MainActivity.class);
		// CLEAR_TOP with NEW_TASK brings MainActivity forward and removes the activities above it
		// rather than stacking a new copy.
		in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(in);
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (videoview != null) {
			videoview.suspend();
			videoview.destroyDrawingCache();
		}
		// Removing the poll keeps vrunnable from firing against a suspended view after the
		// activity is gone.
		handler.removeCallbacks(vrunnable);
		if (mPlayer != null)
			mPlayer.release();
		super.onDestroy();
	}

	// Removes the temporary frame folder used to build the reversed video
	private void deleteFile() {
		deleteDir(new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/RevFile"));
	}

	/**
	 * Deletes depth first, because a directory can only be deleted once it is empty. It stops at
	 * the first child that fails and returns false; a path that does not exist also gives false.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
}
