package com.beltevan.qingyu.talk;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

/**
 * Records the microphone into an AMR file with MediaRecorder, for at most MAX_DURATION_MS, and
 * tells how long the last recording lasted.
 */
public class AudioRecorderAction {
	public static final int MAX_DURATION_MS = 60 * 1000;

	private final Context context;
	private MediaRecorder recorder;
	private long startTime;
	private long stopTime;

	public AudioRecorderAction(Context context) {
		this.context = context;
	}

	/**
	 * Starts recording into file; onLimit runs when the recorder stops itself at the maximum
	 * length. Returns false when the microphone can't be used.
	 */
	public boolean start(File file, final Runnable onLimit) {
		stop();
		MediaRecorder mr = new MediaRecorder();
		try {
			mr.setAudioSource(MediaRecorder.AudioSource.MIC);
			mr.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mr.setOutputFile(file.getAbsolutePath());
			mr.setMaxDuration(MAX_DURATION_MS);
			mr.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder r, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && onLimit != null) {
						onLimit.run();
					}
				}
			});
			mr.prepare();
			mr.start();
		} catch (Exception e) {
			Log.e("AudioRecorderAction", "start failed: " + e);
			mr.release();
			return false;
		}
		recorder = mr;
		startTime = SystemClock.elapsedRealtime();
		stopTime = 0;
		return true;
	}

	/** Stops recording; returns false when nothing usable was recorded. */
	public boolean stop() {
		if (recorder == null) {
			return false;
		}
		MediaRecorder mr = recorder;
		recorder = null;
		stopTime = SystemClock.elapsedRealtime();
		boolean ok = true;
		try {
			mr.stop();
		} catch (RuntimeException e) {
			// Thrown when the recording stopped before any audio was taken.
			ok = false;
		}
		mr.release();
		return ok;
	}

	/** 0..32767: the loudest sample since the last call, 0 when not recording. */
	public int getMaxAmplitude() {
		try {
			return recorder == null ? 0 : recorder.getMaxAmplitude();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Length in seconds of the current or last recording; the recorder never records more than the maximum. */
	public float getRecordTime() {
		if (startTime == 0) {
			return 0;
		}
		long end = recorder != null ? SystemClock.elapsedRealtime() : stopTime;
		return Math.min(end - startTime, MAX_DURATION_MS) / 1000f;
	}
}
