package com.video.reversemoviemaker;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Runs the ffmpeg executable that org.bytedeco:ffmpeg ships and waits for it to end
public class FFcmd {
	// The one frame rate that frames are written and encoded at
	static final String FRAME_RATE = "30";

	// Writes the video's frames last first as numbered images
	public void reversevideotoimages(String video, String images) {
		// The reverse filter holds every frame in memory before writing any, so long videos need
		// much memory. Resampling to FRAME_RATE first makes a 2 s clip give 60 images.
		run("-i", video, "-vf", "fps=" + FRAME_RATE + ",reverse", "-q:v", "2", images);
	}

	public void imagestovideonomusic(String images, String video) {
		run("-framerate", FRAME_RATE, "-i", images, "-c:v", "libopenh264", "-pix_fmt", "yuv420p", video);
	}

	// start is the offset into the music in whole seconds; the sound is cut to the video's length
	public void imagestovideowithmusic(String images, String music, String start, String video) {
		// Placed before the second -i, -ss offsets only the music. -shortest then ends the file
		// with the shorter stream.
		run("-framerate", FRAME_RATE, "-i", images, "-ss", start, "-i", music, "-map", "0:v", "-map", "1:a", "-c:v", "libopenh264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", video);
	}

	private void run(String... args) {
		List<String> command = new ArrayList<String>();
		command.add(Loader.load(ffmpeg.class));
		// -y overwrites an existing output instead of asking on the console.
		command.addAll(Arrays.asList("-y", "-v", "error"));
		command.addAll(Arrays.asList(args));
		try {
			// Blocks until ffmpeg exits, so callers must run this off the UI thread.
			new ProcessBuilder(command).inheritIO().start().waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
}
