/*
 * Lets the user pick a video from the media store, reads its file path and duration from the
 * returned row, then clears and refills the RevFile folder in the app folder from a background
 * task. The chosen path and duration are kept in fields so that the task, which runs after the
 * pick returns, can read them. The busy dialog is shown before the frames are written and
 * dismissed afterwards. The task then starts VideoReverseActivity with the path, a start of 0 and
 * the duration as the end.
 */
package com.video.reversemoviemaker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.videoreverse.utils.CustomCirProgressBar;

import java.io.File;

// Picks a video, writes its frames in reverse order to RevFile and opens VideoReverseActivity on it
public class MainActivity extends Activity {
	Button btnSelectVideo;
	CustomCirProgressBar pd = null;
	String videoPath;
	int videoDuration;
	/**
	 * Request code that onActivityResult checks, so that only the video pick's answer starts the
	 * work.
	 */
	private static final int RESULT_FROM_VIDEO = 98;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		btnSelectVideo = (Button) findViewById(R.id.btnSelectVideo);
		btnSelectVideo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, RESULT_FROM_VIDEO);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick comes back with RESULT_CANCELED and possibly null data, so this check
		// keeps data.getData() from being read and leaves RevFile untouched.
		if (resultCode == RESULT_OK && requestCode == RESULT_FROM_VIDEO) {
			// Column indexes 0 and 1 below follow this projection's order: path first, then the
			// duration in milliseconds.
			Cursor cursor = getContentResolver().query(data.getData(), new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION }, null, null, null);
			// An empty result starts no task, and the cursor is still closed below.
			if (cursor.moveToFirst()) {
				videoPath = cursor.getString(0);
				videoDuration = cursor.getInt(1);
				new ProcessReverseFrames().execute();
			}
			cursor.close();
		}
	}

	class ProcessReverseFrames extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			pd = new CustomCirProgressBar(MainActivity.this);
			// The dialog cannot be dismissed while ffmpeg runs, so the screen stays blocked until
			// onPostExecute.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/RevFile");
			// Old frames are removed first, so a longer earlier video cannot leave extra numbered
			// files after the new ones.
			VideoReverseActivity.deleteDir(dir);
			dir.mkdirs();
			// With the reverse filter, 000001.jpg holds the source's last frame; a 2 s clip at 30
			// fps gives 60 files.
			new FFcmd().reversevideotoimages(videoPath, dir.getPath() + "/%06d.jpg");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			Intent intent = new Intent(MainActivity.this, VideoReverseActivity.class);
			intent.putExtra("videopath", videoPath);
			intent.putExtra("start", 0);
			// The end is the duration in milliseconds, for example 2000 for a 2-second clip.
			intent.putExtra("end", videoDuration);
			startActivity(intent);
		}
	}
}
