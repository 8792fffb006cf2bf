/*
 * Runs the activities under Robolectric on media that the same ffmpeg binary creates, and checks
 * the output by decoding it again. Store answers every query made to the "media" authority with
 * rows that a test supplies. Each frame is reduced to one gray byte, so the returned array's
 * length is the frame count and its values give each frame's brightness. All files sit under
 * ReverseMovieMaker on external storage, and reverse() idles the main looper until the media
 * scanner shadow has recorded a path.
 */
package com.video.reversemoviemaker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Each job through the app's activities, on real media made and measured with ffmpeg
@RunWith(RobolectricTestRunner.class)
public class ReverseMovieMakerTest {
	// The media store: serves the rows that a test gives it
	public static class Store extends ContentProvider {
		/**
		 * Static, so that serve() can fill the rows before Robolectric creates the provider; every
		 * query returns this same cursor.
		 */
		static MatrixCursor rows;

		/**
		 * Each values array is one row whose entries follow the columns' order, because the app
		 * reads the columns by index or by name.
		 */
		static void serve(String[] columns, Object[]... values) {
			rows = new MatrixCursor(columns);
			for (Object[] row : values)
				rows.addRow(row);
			// Registers under the "media" authority that MediaStore URIs use, so both the video
			// query and the audio query reach this provider.
			Robolectric.setupContentProvider(Store.class, "media");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Projection, selection and sort order are ignored, so rows come back in the order
			// they were served, not sorted by title.
			return rows;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	static File file(String name) {
		// Assumes the app folder name resolves to ReverseMovieMaker; reverse() checks that the
		// made video lands in this folder.
		return new File(Environment.getExternalStorageDirectory(), "ReverseMovieMaker/" + name);
	}

	/**
	 * Standard error is merged into the output, so one byte array holds both raw data and
	 * messages. readAllBytes returns only once ffmpeg closes its output, which serves as the wait
	 * for it to finish. -nostdin stops ffmpeg from reading the test's input.
	 */
	static byte[] ffmpeg(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(Loader.load(ffmpeg.class), "-nostdin"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		return process.getInputStream().readAllBytes();
	}

	// Writes file(name) from a lavfi source
	static String make(String name, String source, String... options) throws Exception {
		file(name).getParentFile().mkdirs();
		// The lavfi source is a filter-graph input, and the options come before the output path so
		// that they apply to the output.
		List<String> args = new ArrayList<String>(Arrays.asList("-y", "-f", "lavfi", "-i", source));
		args.addAll(Arrays.asList(options));
		args.add(file(name).getPath());
		ffmpeg(args.toArray(new String[0]));
		return file(name).getPath();
	}

	// The mean brightness of each frame
	static byte[] brightness(String path) throws Exception {
		// scale=1:1 averages each frame into a single pixel, and gray plus rawvideo writes it as
		// one byte to stdout; a 2 s clip at 30 fps yields 60 bytes.
		return ffmpeg("-v", "error", "-i", path, "-vf", "scale=1:1", "-pix_fmt", "gray", "-f", "rawvideo", "-");
	}

	static VideoReverseActivity open(Intent intent) throws Exception {
		return Robolectric.buildActivity(VideoReverseActivity.class, intent).setup().get();
	}

	static VideoReverseActivity open(int start, int end) throws Exception {
		// A plain white clip of 1 s at 30 fps; start and end are milliseconds within it.
		String clip = make("clip.mp4", "color=white:s=64x64:r=30", "-t", "1", "-c:v", "libopenh264");
		return open(new Intent().putExtra("videopath", clip).putExtra("start", start).putExtra("end", end));
	}

	// Answers btnAddAudio's pick as the picker does: the track's path and title
	static void chooseMusic(VideoReverseActivity activity, int result) throws Exception {
		String music = make("music.mp3", "sine=d=6");
		// ShadowMediaPlayer can prepare only data sources it has info for; this sets a duration of
		// 6000 ms and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(6000, 0));
		activity.btnAddMusic.performClick();
		// Taking the intent removes it from the queue, so the next call sees the following start.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RingdroidSelectActivity.class.getName(), picker.getComponent().getClassName());
		// The result carries the track's path as data and its title under "audioname", like
		// RingdroidSelectActivity's result.
		shadowOf(activity).receiveResult(picker, result, new Intent().setData(Uri.parse(music)).putExtra("audioname", "Sine"));
	}

	// Taps Reverse, waits for the made video and, 1 s later, for the result screen on it
	static String reverse(VideoReverseActivity activity) throws Exception {
		activity.btnReverseVideo.performClick();
		assertTrue(activity.pd.isShowing());
		// Waits at most 600 × 50 ms = 30 s, idling the main looper each time so that the task's
		// callbacks on the main thread can run.
		for (int i = 0; i < 600 && ShadowMediaScannerConnection.getSavedPaths().isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(file("x").getParentFile(), new File(activity.videoName).getParentFile());
		assertTrue(activity.videoName.matches(".*/RV_\\d+\\.mp4"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(activity.videoName));
		// The frame folder must be gone once the video is encoded.
		assertFalse(file("RevFile").exists());
		// Advances virtual looper time by one second so that the delayed start of the result
		// screen runs.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoViewActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(activity.videoName, result.getStringExtra("videopath"));
		assertTrue(activity.isFinishing());
		return activity.videoName;
	}

	static void makeFrames() throws Exception {
		// 50 frames that fade in from black, so the brightness rises with the file number; they
		// fill RevFile as MainActivity would.
		make("RevFile/%06d.jpg", "color=white:s=64x64:r=30,fade=in:0:50", "-frames:v", "50");
	}

	@Test
	public void startWritesPickedVideoReversedAndItsReverseMakesTheVideo() throws Exception {
		// 60 frames fading in over all 60, so the source starts dark and ends bright; after
		// reversal 000001.jpg is bright and 000060.jpg is dark.
		String clip = make("fade.mp4", "color=white:s=64x64:r=30,fade=in:0:60", "-t", "2", "-c:v", "libopenh264");
		// A single row: the clip's path and a 2000 ms duration, in the column order that
		// MainActivity reads.
		Store.serve(new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION }, new Object[] { clip, 2000 });
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		main.btnSelectVideo.performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The row id in this URI is ignored by Store, which returns the served row whatever the
		// URI.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), "1")));
		// Polls until ProcessReverseFrames' onPostExecute has started the next screen.
		for (int i = 0; i < 600 && shadowOf(main).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoReverseActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(clip, next.getStringExtra("videopath"));
		assertEquals(0, next.getIntExtra("start", -1));
		assertEquals(2000, next.getIntExtra("end", -1));
		// 2 s × 30 fps = 60 frame files.
		assertEquals(60, file("RevFile").list().length);
		assertTrue((brightness(file("RevFile/000001.jpg").getPath())[0] & 0xff) > 200);
		assertTrue((brightness(file("RevFile/000060.jpg").getPath())[0] & 0xff) < 40);

		VideoReverseActivity activity = open(next);
		// All 60 reversed frames come through the encode, so the made video decodes to 60 frames.
		assertEquals(60, brightness(reverse(activity)).length);
		activity.onBackPressed();
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void cancelledVideoPickWritesNothing() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.btnSelectVideo.performClick();
		// A cancelled pick answers with null data.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(file("RevFile").exists());
	}

	@Test
	public void opensWithAdAndMusicPanelHidden() throws Exception {
		VideoReverseActivity activity = open(0, 1000);
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		assertEquals(View.GONE, activity.rlSelctedMusic.getVisibility());
		assertEquals(View.VISIBLE, activity.btnAddMusic.getVisibility());
	}

	@Test
	public void tapsPlayAndPauseAndPollStopsAtEnd() throws Exception {
		// The clip plays only between 200 ms and 800 ms.
		VideoReverseActivity activity = open(200, 800);
		activity.flVideoView.performClick();
		assertTrue(activity.videoview.isPlaying());
		// Playback begins at the start mark, not at 0.
		assertEquals(200, activity.videoview.getCurrentPosition());
		assertEquals(View.GONE, activity.btnPlayVideo.getVisibility());
		activity.btnPlayVideo.performClick();
		assertFalse(activity.videoview.isPlaying());
		assertEquals(View.VISIBLE, activity.btnPlayVideo.getVisibility());

		activity.btnPlayVideo.performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(activity.videoview.isPlaying());
		// Jumping to the end mark makes the activity's poll, within 200 ms of looper time, pause
		// the video, rewind to 200 and show the play button again.
		activity.videoview.seekTo(800);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(activity.videoview.isPlaying());
		assertEquals(200, activity.videoview.getCurrentPosition());
		assertEquals(View.VISIBLE, activity.btnPlayVideo.getVisibility());
	}

	@Test
	public void pickerReturnsTheTappedTrack() throws Exception {
		String first = make("a.mp3", "sine=d=1"), second = make("b.mp3", "sine=d=2");
		Store.serve(new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA }, new Object[] { 1, "Alpha", first }, new Object[] { 2, "Beta", second });
		RingdroidSelectActivity picker = Robolectric.setupActivity(RingdroidSelectActivity.class);
		ListView list = picker.getListView();
		// The list must lay out its rows before an item click can be performed.
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount());
		// Position 1 is "Beta", because Store keeps the order in which the rows were served.
		shadowOf(list).performItemClick(1);
		ShadowActivity shadow = shadowOf(picker);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(second, shadow.getResultIntent().getData().toString());
		assertEquals("Beta", shadow.getResultIntent().getStringExtra("audioname"));
	}

	@Test
	public void pickedMusicShowsAndPlaysAndCancelHidesIt() throws Exception {
		VideoReverseActivity activity = open(0, 1000);
		chooseMusic(activity, Activity.RESULT_OK);
		assertEquals("Sine", activity.tvAudioName.getText().toString());
		// A 6000 ms track is shown as 00:06, and the seek bar's maximum is the length in
		// milliseconds.
		assertEquals("00:06", activity.tvEndAudio.getText().toString());
		assertEquals(6000, activity.seekAudio.getMax());
		assertEquals(View.VISIBLE, activity.rlSelctedMusic.getVisibility());
		assertEquals(View.GONE, activity.btnAddMusic.getVisibility());
		activity.btnPlayVideo.performClick();
		assertTrue(activity.mPlayer.isPlaying());

		// A cancelled pick removes the chosen track and brings back the add button.
		chooseMusic(activity, Activity.RESULT_CANCELED);
		assertEquals(View.VISIBLE, activity.btnAddMusic.getVisibility());
		assertEquals(View.GONE, activity.rlSelctedMusic.getVisibility());

		// A track that can't be opened is dropped
		ShadowMediaPlayer.addException(DataSource.toDataSource(file("music.mp3").getPath()), new IOException());
		chooseMusic(activity, Activity.RESULT_OK);
		assertEquals(View.GONE, activity.rlSelctedMusic.getVisibility());
		assertNull(activity.mediaUri);
	}

	@Test
	public void musicOffsetSeeksAndClearHidesPanel() throws Exception {
		VideoReverseActivity activity = open(0, 1000);
		chooseMusic(activity, Activity.RESULT_OK);
		// 2750 ms is shown in whole seconds as 00:02, while the player seeks to the exact
		// millisecond once the looper runs.
		activity.seekAudio.setProgress(2750);
		activity.onStopTrackingTouch(activity.seekAudio);
		assertEquals("00:02", activity.tvStartAudio.getText().toString());
		shadowOf(getMainLooper()).idle();
		assertEquals(2750, activity.mPlayer.getCurrentPosition());

		activity.btnClearMusic.performClick();
		assertEquals(View.GONE, activity.rlSelctedMusic.getVisibility());
		assertEquals(View.VISIBLE, activity.btnAddMusic.getVisibility());
	}

	@Test
	public void reverseWithoutMusicEncodesTheFramesInOrder() throws Exception {
		VideoReverseActivity activity = open(0, 1000);
		// The frames must exist before Reverse is tapped, since the activity encodes whatever
		// RevFile holds.
		makeFrames();
		String video = reverse(activity);
		byte[] frames = brightness(video);
		assertEquals(50, frames.length);
		// Non-decreasing brightness shows the files were encoded in number order; equal neighbours
		// are allowed because compression can round nearby frames to the same value.
		for (int i = 1; i < frames.length; i++)
			assertTrue("frame " + i, (frames[i] & 0xff) >= (frames[i - 1] & 0xff));
		// Probing the file with no output makes ffmpeg print the stream list, and an "Audio:"
		// entry appears only if a sound stream exists.
		assertFalse(new String(ffmpeg("-i", video)).contains("Audio:"));
	}

	@Test
	public void reverseWithMusicAddsTheSound() throws Exception {
		VideoReverseActivity activity = open(0, 1000);
		chooseMusic(activity, Activity.RESULT_OK);
		// Starts the music 2000 ms into the track before encoding.
		activity.seekAudio.setProgress(2000);
		activity.onStopTrackingTouch(activity.seekAudio);
		makeFrames();
		String video = reverse(activity);
		assertEquals(50, brightness(video).length);
		assertTrue(new String(ffmpeg("-i", video)).contains("Audio:"));
	}

	@Test
	public void resultScreenPlaysTheMadeVideo() throws Exception {
		// Named like the activity's RV_ output files.
		String video = make("RV_1.mp4", "color=red:s=64x64:r=30", "-t", "1", "-c:v", "libopenh264");
		VideoViewActivity activity = Robolectric.buildActivity(VideoViewActivity.class, new Intent().putExtra("videopath", video).putExtra("fromList", false)).setup().get();
		// The shadow records the path handed to setVideoPath, confirming the extra reached the
		// view.
		assertEquals(video, shadowOf(activity.videoview).getVideoPath());
		assertTrue(activity.videoview.isPlaying());
	}
}
