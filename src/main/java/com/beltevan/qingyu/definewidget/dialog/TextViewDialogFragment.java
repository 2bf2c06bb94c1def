/*
 * Shows a message-style dialog with an optional title and a single OK button. A click calls the
 * optional callback, and the dialog dismisses unless the callback returns true. The public
 * gravity, x and y fields are read when onCreateDialog builds the window, so set them before
 * showing.
 */
package com.beltevan.qingyu.definewidget.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.beltevan.qingyu.R;

@SuppressLint("ValidFragment")
public class TextViewDialogFragment extends DialogFragment {

	/**
	 * When both x and y differ from -1, the window sits at that offset from the top-right corner
	 * instead of following gravity.
	 */
	public int x = -1, y = -1;
	public int gravity = Gravity.BOTTOM;

	public String strTitle;
	public View view_title;
	public TextView title;

	private TextView bottom_ok;
	private OnCallback onCallback;

	/**
	 * Returning true from onOK keeps the dialog open. Returning false lets it dismiss.
	 */
	public interface OnCallback {
		boolean onOK(View v);

	}

	public TextViewDialogFragment(String strTitle, OnCallback onCallback) {
		this.onCallback = onCallback;
		this.strTitle = strTitle;
	}

	/**
	 * Leaves onCallback null, so OK simply dismisses unless setOnCallback is called before the
	 * click.
	 */
	public TextViewDialogFragment(String strTitle) {
		this.strTitle = strTitle;
	}

	public TextViewDialogFragment(OnCallback onCallback) {
		this(null, onCallback);
	}

	public TextViewDialogFragment() {
		this(null, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_get_img_StyleBottom);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.util_dialogfragment_textview,
				container, false);

		title = (TextView) view.findViewById(R.id.title);
		view_title = view.findViewById(R.id.view_title);
		bottom_ok = (TextView) view.findViewById(R.id.bottom_ok);

		bottom_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The condition means "no callback, or the callback returned false".
				if ((onCallback != null && !onCallback.onOK(v))
						|| onCallback == null) {
					dismiss();
				}
			}
		});

		// A null title hides both the title text and view_title.
		if (strTitle != null) {
			title.setText(strTitle);
		} else {
			title.setVisibility(View.GONE);
			view_title.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Window win = dialog.getWindow();
		// The transparent background removes the default dialog frame colour.
		win.setBackgroundDrawable((new ColorDrawable(0x00000000)));
		win.setGravity(gravity);
		if (x != -1 && y != -1) {
			WindowManager.LayoutParams params = win.getAttributes();
			params.x = x;
			params.y = y;
			// TOP|RIGHT makes params.x and params.y offsets from the right and top edges. For
			// example, x=30 and y=60 place the window 30 px in from the right and 60 px down.
			win.setGravity(Gravity.TOP | Gravity.RIGHT);
			win.setAttributes(params);
		}

		return dialog;
	}

	public OnCallback getOnCallback() {
		return onCallback;
	}

	public void setOnCallback(OnCallback onCallback) {
		this.onCallback = onCallback;
	}

}
