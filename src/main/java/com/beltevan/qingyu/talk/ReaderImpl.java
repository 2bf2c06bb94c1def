package com.beltevan.qingyu.talk;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.FinalVarible;

import java.io.File;

/**
 * Drives a voice recording while the talk button is held: showDg starts recording and shows the
 * volume dialog (chat_voice_dialog), cancelDg stops it and hands the file and its length to
 * stop(path, time), which callers override. When the recording ends by itself (maximum length,
 * screen switched off, or the microphone failing) stop is called too and mIsStop is set, so that
 * releasing the button doesn't stop it again. A failed recording gives an empty path.
 */
public class ReaderImpl {
	private static final int[] AMP = {R.drawable.amp1, R.drawable.amp2, R.drawable.amp3, R.drawable.amp4,
			R.drawable.amp5, R.drawable.amp6, R.drawable.amp7};

	/** True when the recording was ended by this object rather than by cancelDg. */
	public boolean mIsStop;

	private final Activity activity;
	private final Handler handler;
	private final AudioRecorderAction recorder;
	private Dialog dialog;
	private ImageView chat_voice;
	private File file;
	private boolean recording;
	private boolean receiverRegistered;

	private final BroadcastReceiver recordReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			endBySelf();
		}
	};

	private final Runnable volume = new Runnable() {
		@Override
		public void run() {
			if (recording) {
				int level = recorder.getMaxAmplitude() * AMP.length / 32768;
				chat_voice.setImageResource(AMP[Math.min(level, AMP.length - 1)]);
				handler.postDelayed(this, 100);
			}
		}
	};

	public ReaderImpl(Activity activity, Handler handler, AudioRecorderAction recorder) {
		this.activity = activity;
		this.handler = handler;
		this.recorder = recorder;
		activity.registerReceiver(recordReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		receiverRegistered = true;
	}

	/** Called when a recording ends; path is empty when nothing usable was recorded. */
	public void stop(String path, float time) {
	}

	public void showDg() {
		if (recording) {
			return;
		}
		mIsStop = false;
		file = new File(getAudioPath(activity), "voice_" + System.currentTimeMillis() + ".amr");
		if (!recorder.start(file, new Runnable() {
			@Override
			public void run() {
				endBySelf();
			}
		})) {
			mIsStop = true;
			stop("", 0);
			return;
		}
		recording = true;
		if (dialog == null) {
			dialog = new Dialog(activity, R.style.CustomProgressDialog);
			dialog.setContentView(R.layout.chat_voice_dialog);
			dialog.setCancelable(false);
			chat_voice = (ImageView) dialog.findViewById(R.id.chat_voice);
		}
		dialog.show();
		handler.post(volume);
	}

	public void cancelDg() {
		if (recording) {
			finish();
		}
	}

	private void endBySelf() {
		if (recording) {
			mIsStop = true;
			finish();
		}
	}

	private void finish() {
		recording = false;
		handler.removeCallbacks(volume);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		boolean ok = recorder.stop();
		stop(ok && file.exists() ? file.getAbsolutePath() : "", recorder.getRecordTime());
	}

	/** Releases the screen-off receiver and any recording still going; call when the screen closes. */
	public void unregisterRecordReceiver() {
		if (receiverRegistered) {
			activity.unregisterReceiver(recordReceiver);
			receiverRegistered = false;
		}
		if (recording) {
			recording = false;
			handler.removeCallbacks(volume);
			recorder.stop();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/** The folder of voice files (recorded and downloaded), created if missing. */
	public static File getAudioPath(Context context) {
		File dir;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = new File(Environment.getExternalStorageDirectory().getPath() + FinalVarible.PROJECT_PATH + "/voice");
		} else {
			dir = new File(context.getCacheDir(), "voice");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
