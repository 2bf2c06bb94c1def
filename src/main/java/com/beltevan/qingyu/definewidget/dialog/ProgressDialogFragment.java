/*
 * Shows a frameless loading dialog whose text tracks a stack of pending messages. addProgress
 * pushes a message and removeProgress pops a matching one. The first push shows the dialog, later
 * changes update the text to the newest message, and an empty stack dismisses it. All view and
 * show/dismiss work is posted to an inner Handler, and the show and dismiss paths dereference
 * activity, so the Activity-taking constructor must be used. Messages are queued before the view
 * exists and read back in onCreateView.
 */
package com.beltevan.qingyu.definewidget.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class ProgressDialogFragment extends DialogFragment {

	private View view_ProgressDialogFragment;
	public ProgressBar progressBar_loading;
	public TextView textView_loadingmsg;

	/**
	 * Messages still in progress, oldest first. The last entry is the one displayed.
	 */
	public List<String> msgList;
	public Activity activity;
	private ProgressDialogFragmentHandler handler;

	public ProgressDialogFragment() {
		init();
	}

	public ProgressDialogFragment(Activity activity) {
		this.activity = activity;
		init();
	}

	/**
	 * A Handler made with no arguments binds to the Looper of the thread that runs this
	 * constructor, so handleMessage runs on that thread.
	 */
	private void init() {
		msgList = new ArrayList<String>();
		handler = new ProgressDialogFragmentHandler();
	}

	private class ProgressDialogFragmentHandler extends Handler {

		public static final int ADD_PROGRESS = 1;
		public static final int REMOVE_PROGRESS = 2;
		public static final int UPDATE_TEXTVIEW = 3;

		@Override
		public synchronized void handleMessage(Message msg) {
			switch (msg.what) {
			case ADD_PROGRESS:
				// The text changes only when the new message differs from the trimmed current
				// text. Before onCreateView runs, textView_loadingmsg is null and the message is
				// shown later from msgList.
				if (msg.obj != null && textView_loadingmsg != null
						&& !(msg.obj.toString().equals(textView_loadingmsg
								.getText().toString().trim()))) {
					textView_loadingmsg.setText(msg.obj.toString());
				}
				// The dialog is shown only if it is not already added, visible or being removed,
				// the activity is alive, and no fragment with this class-name tag exists. This
				// keeps repeated ADD_PROGRESS messages from stacking dialogs. An exception from
				// show is printed and the dialog stays hidden.
				if (!isAdded() && !isVisible() && !isRemoving()
						&& !activity.isFinishing()
						&& activity.getFragmentManager().findFragmentByTag(
								ProgressDialogFragment.class.getName()) == null) {
					try {
						show(activity.getFragmentManager().beginTransaction(),
								ProgressDialogFragment.class.getName());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case REMOVE_PROGRESS:
				// Locks the same monitor as the synchronized addProgress and removeProgress, so
				// the clear cannot interleave with a push. The list is cleared only while the
				// dialog is visible.
				synchronized (ProgressDialogFragment.this) {
					if (isVisible()) {
						msgList.clear();
					}
				}
				// Dismissal is skipped while the activity is finishing.
				if (!activity.isFinishing()) {
					dismiss();
				}
				break;
			case UPDATE_TEXTVIEW:
				if (msg.obj != null && textView_loadingmsg != null
						&& !(msg.obj.toString().equals(textView_loadingmsg
								.getText().toString().trim()))) {
					textView_loadingmsg.setText(msg.obj.toString());
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			view_ProgressDialogFragment = inflater.inflate(
					R.layout.dialog_custom_progress, container, false);

			progressBar_loading = (ProgressBar) view_ProgressDialogFragment
					.findViewById(R.id.progressBar_loading);
			textView_loadingmsg = (TextView) view_ProgressDialogFragment
					.findViewById(R.id.textView_loadingmsg);

			// If messages were added before the view was built, the newest one is shown now.
			if (msgList.size() > 0) {
				textView_loadingmsg.setText(msgList.get(msgList.size() - 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view_ProgressDialogFragment;
	}

	/**
	 * A null or empty message becomes the default string, so a matching removeProgress(null) finds
	 * it. Example: add("A") gives size 1 and sends ADD_PROGRESS, which shows "A"; add("B") gives
	 * size 2 and sends UPDATE_TEXTVIEW with "B".
	 */
	public synchronized void addProgress(String msg) {
		if (msg == null || "".equals(msg)) {
			msg = MainApplication.getInstance().getString(
					R.string.app_dialog_progress_default);
		}
		msgList.add(msg);

		if (msgList.size() > 1) {
			Message message = new Message();
			message.what = ProgressDialogFragmentHandler.UPDATE_TEXTVIEW;
			message.obj = msg;
			handler.sendMessage(message);

		} else if (msgList.size() > 0) {
			Message message = new Message();
			message.what = ProgressDialogFragmentHandler.ADD_PROGRESS;
			message.obj = msg;
			handler.sendMessage(message);
		}

	}

	public synchronized void removeProgress(String msg) {
		if (msg == null || "".equals(msg)) {
			msg = MainApplication.getInstance().getString(
					R.string.app_dialog_progress_default);
		}
		// List.remove(Object) drops only the first equal entry, so a message added twice needs two
		// removes. Example: with [A, B], remove("A") leaves [B] and updates the text to B;
		// remove("B") empties the list and sends REMOVE_PROGRESS.
		if (msgList.contains(msg)) {
			msgList.remove(msg);
		}

		// Removing a message that was never added still sends REMOVE_PROGRESS when the list is
		// empty.
		if (msgList.size() == 0) {
			handler.sendEmptyMessage(ProgressDialogFragmentHandler.REMOVE_PROGRESS);
		} else {
			Message message = new Message();
			message.what = ProgressDialogFragmentHandler.UPDATE_TEXTVIEW;
			message.obj = msgList.get(msgList.size() - 1);
			handler.sendMessage(message);
		}

	}
}
