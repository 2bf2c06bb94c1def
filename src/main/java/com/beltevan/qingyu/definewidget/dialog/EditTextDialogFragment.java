/*
 * Shows a dialog holding one text field with OK and Cancel buttons and an optional title, and
 * hands the field to a caller's callback. The public fields gravity, x, y, edtLength and
 * edtInputType are read only when the view and window are built in onCreateView and
 * onCreateDialog, so they must be set before the dialog is shown. Each button clears the field and
 * dismisses the dialog unless its callback returns true. With no callback, every click dismisses.
 */
package com.beltevan.qingyu.definewidget.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.beltevan.qingyu.R;

@SuppressLint("ValidFragment")
public class EditTextDialogFragment extends DialogFragment {

	/**
	 * When both x and y differ from -1, the window is pinned at that offset from the top-right
	 * corner and gravity is ignored. If either is -1, placement follows gravity.
	 */
	public int x = -1, y = -1;
	public int gravity = Gravity.BOTTOM;
	/**
	 * With -1 no width limit is applied. Any other value goes to setMaxEms, which limits the
	 * field's width in ems, not the number of characters typed.
	 */
	public int edtLength = -1;
	public int edtInputType = InputType.TYPE_CLASS_TEXT;

	public String strTitle;
	public View view_title;
	public TextView title;
	public EditText edt;

	private TextView bottom_ok;
	private TextView bottom_cancel;
	private OnCallback onCallback;

	/**
	 * Returning true from either method keeps the dialog open with the text left in place.
	 * Returning false lets the click clear the text and dismiss.
	 */
	public interface OnCallback {
		boolean onOK(View v, EditText edt);

		boolean onCancel(View v);

	}

	public EditTextDialogFragment(String strTitle, OnCallback onCallback) {
		this.onCallback = onCallback;
		this.strTitle = strTitle;
	}

	/**
	 * This constructor leaves onCallback null, so both buttons simply clear the text and dismiss
	 * unless setOnCallback is called first.
	 */
	public EditTextDialogFragment(String strTitle) {
		this.strTitle = strTitle;
	}

	public EditTextDialogFragment(OnCallback onCallback) {
		this(null, onCallback);
	}

	public EditTextDialogFragment() {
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
		View view = inflater.inflate(R.layout.dialogfragment_edittext,
				container, false);

		edt = (EditText) view.findViewById(R.id.edt);

		title = (TextView) view.findViewById(R.id.title);
		view_title = view.findViewById(R.id.view_title);
		bottom_ok = (TextView) view.findViewById(R.id.bottom_ok);
		bottom_cancel = (TextView) view.findViewById(R.id.bottom_cancel);

		if (edtLength != -1) {
			edt.setMaxEms(edtLength);
		}

		edt.setInputType(edtInputType);

		bottom_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The condition means "no callback, or the callback returned false". onOK runs
				// before the text is cleared, so the callback can still read what was entered.
				if ((onCallback != null && !onCallback.onOK(v, edt))
						|| onCallback == null) {
					edt.setText("");
					dismiss();
				}
			}
		});

		bottom_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((onCallback != null && !onCallback.onCancel(v))
						|| onCallback == null) {
					edt.setText("");
					dismiss();
				}
			}
		});

		// A null title hides both the title text and view_title, not just the text.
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
		// A fully transparent background drops the default dialog frame colour, so only the
		// inflated layout is drawn.
		win.setBackgroundDrawable((new ColorDrawable(0x00000000)));
		win.setGravity(gravity);
		if (x != -1 && y != -1) {
			WindowManager.LayoutParams params = win.getAttributes();
			params.x = x;
			params.y = y;
			// Gravity becomes TOP|RIGHT because params.x and params.y are measured from the edges
			// the gravity names. For example, x=20 and y=100 place the window 20 px in from the
			// right edge and 100 px down from the top.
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
