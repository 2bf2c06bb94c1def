/*
 * Click handler for voice-message views that toggles playback of the clicked message and keeps a
 * play animation on that view in step with the player. onClick reads the message from the view's
 * tag, stops whatever is playing, binds AudioPlayStatus to the new view, then either plays the
 * local file or passes the message to down when the local path is unset or the file is gone. The
 * AudioPlay callbacks start the animation when a type-0 playback begins, and reset it and clear
 * the message tag when playback stops.
 */
package com.beltevan.qingyu.talk;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.db.Msg;

import java.io.File;

public class AudioPlayListener implements View.OnClickListener {
	private Context context;
	private String url;
	private AudioPlay mAudioPlay;

	private AudioPlayStatus playStatus;

	public AudioPlayListener(Context context) {
		this.context = context;
		playStatus = new AudioPlayStatus();
		// Both callbacks run super first; onClick plays with type 0 and play uses type 1, so only
		// click-started playback restarts the animation here.
		mAudioPlay = new AudioPlay(this.context) {
			@Override
			protected void onPlayStart(int type) {
				super.onPlayStart(type);
				if (type == 0) {
					playStatus.playing();
				}
			}

			@Override
			protected void onPlayStop() {
				super.onPlayStop();
				mAudioPlay.setMessageTag("");
				Log.e("AudioPlayListener", "onPlayStop");
				playStatus.pause();
			}

		};
	}

	public AudioPlayStatus getPlayStatus() {
		return playStatus;
	}

	/**
	 * 获取当前语音正在播放的消息标签
	 */
	public String getMessageTag() {
		return mAudioPlay.getMessageTag();
	}

	@Override
	public void onClick(View v) {

		// The clicked view must carry a Msg_Voice as its tag; with no tag the click does nothing.
		Msg.Msg_Voice voiceMsg = (Msg.Msg_Voice) v.getTag();

		if (voiceMsg != null) {
			// A second click on the message that is already playing only stops it, so the view
			// acts as a toggle.
			if (mAudioPlay.getCurrentUrl().equals(voiceMsg.getCurrSrc())
					&& mAudioPlay.getPlayState()) {
				mAudioPlay.stop(true);
			} else {
				// Stopping first ends any other message before the status is moved to the newly
				// clicked view.
				mAudioPlay.stop(true);
				Log.d("AudioPlayListener", "onClick");
				mAudioPlay.setMessageTag(voiceMsg.getSrc());
				playStatus.setBtn(v);
				playStatus.playing();
				url = voiceMsg.getSrc();
				if (voiceMsg.getCurrSrc() == null) {
					if (voiceMsg.getSrc() == null || "".equals(voiceMsg.getSrc())) {
						return;
					}
					down(voiceMsg);
				}else {
					File file = new File(voiceMsg.getCurrSrc());
					// Download is chosen only when the local file is missing and a remote source
					// exists; otherwise the local path is played as is.
					if (!file.exists() && voiceMsg.getSrc() != null
							&& !"".equals(voiceMsg.getSrc())) {
						down(voiceMsg);
					} else {
						mAudioPlay.play(voiceMsg.getCurrSrc(), 44100, voiceMsg.getSrc(),
								0, true);
					}

				}

			}
		}
	}

	public void stop() {
		mAudioPlay.stop();
	}

	/**
	 * 播放语音消息
	 * 
	 * @param voiceMsg
	 */
	public void play(Msg.Msg_Voice voiceMsg) {
		Log.e("AudioPlayListener", "play");
		mAudioPlay.setMessageTag(voiceMsg.getSrc());
		mAudioPlay.play(voiceMsg.getCurrSrc(), 44011, voiceMsg.getSrc(), 1, true);
	}

	/**
	 * 下载文件
	 * 
	 * @param msgVoice
	 */
	public void down(Msg.Msg_Voice msgVoice) {

	}

	public class AudioPlayStatus {
		private View btn;
		private AnimationDrawable animBtnPlay;
		/**
		 * Animation of the previously bound view, kept so playing can stop it and rewind it when
		 * another message starts.
		 */
		private AnimationDrawable tempAnimBtnPlay;

		public void setBtn(View btn) {
			this.btn = btn;
			initParam(btn);
		}

		private void initParam(View v) {

			if (animBtnPlay != null) {
				tempAnimBtnPlay = animBtnPlay;
			}
			MainApplication.getInstance().logUtil
					.d("((ImageView)this.btn.findViewById(R.id.img_voice_left)):"
							+ ((ImageView) btn.findViewById(R.id.img_voice)));
			// The view must contain R.id.img_voice with an AnimationDrawable image, or the cast
			// fails.
			animBtnPlay = ((AnimationDrawable) ((ImageView) btn
					.findViewById(R.id.img_voice)).getDrawable());
			// Leaves the newly bound animation on its first frame until playback actually starts.
			pause();
		}

		public void pause() {
			Log.e("AudioPlayListener", "pause");
			if (btn != null && animBtnPlay != null) {
				animBtnPlay.stop();
				animBtnPlay.selectDrawable(0);
			}
		}

		public void playing() {

			if (btn != null && animBtnPlay != null) {
				Log.e("AudioPlayListener", "playing");
				if (tempAnimBtnPlay != null && tempAnimBtnPlay.isRunning()) {
					tempAnimBtnPlay.stop();
					tempAnimBtnPlay.selectDrawable(0);
				}
				animBtnPlay.start();
			}
		}
	}
}
