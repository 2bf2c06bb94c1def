package com.beltevan.qingyu.talk;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one voice file at a time with MediaPlayer. Subclasses hear of a start (onPlayStart, with
 * the caller's type) and of every stop (onPlayStop), whether asked for or at the end of the file.
 */
public class AudioPlay {
	private final Context context;
	private MediaPlayer player;
	private boolean playing;
	private String currentUrl = "";
	private String messageTag = "";

	public AudioPlay(Context context) {
		this.context = context;
	}

	protected void onPlayStart(int type) {
	}

	protected void onPlayStop() {
	}

	public String getMessageTag() {
		return messageTag;
	}

	public void setMessageTag(String messageTag) {
		this.messageTag = messageTag;
	}

	/** Path of the file playing now, "" when idle. */
	public String getCurrentUrl() {
		return currentUrl;
	}

	public boolean getPlayState() {
		return playing;
	}

	public void stop() {
		stop(true);
	}

	/** Stops playback; onPlayStop is called when notify is true. */
	public void stop(boolean notify) {
		MediaPlayer mp = player;
		player = null;
		playing = false;
		currentUrl = "";
		if (mp != null) {
			try {
				mp.stop();
			} catch (IllegalStateException ignored) {
			}
			mp.release();
		}
		if (notify) {
			onPlayStop();
		}
	}

	/**
	 * Plays the local file path, replacing what plays now. rate is the sample rate the caller
	 * expects (MediaPlayer reads it from the file); tag becomes the message tag; type is passed to
	 * onPlayStart; notifyOnEnd says whether the end of the file calls onPlayStop. A file that can't
	 * be played calls onPlayStop at once.
	 */
	public void play(String path, int rate, String tag, int type, final boolean notifyOnEnd) {
		stop(false);
		messageTag = tag;
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setDataSource(path);
			mp.prepare();
		} catch (Exception e) {
			Log.e("AudioPlay", "can't play " + path + ": " + e);
			mp.release();
			onPlayStop();
			return;
		}
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer m) {
				if (m == player) {
					stop(notifyOnEnd);
				}
			}
		});
		player = mp;
		currentUrl = path;
		playing = true;
		mp.start();
		onPlayStart(type);
	}
}
