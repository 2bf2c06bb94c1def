/*
 * Lets the user pick two times of day in a dialog with two 24-hour TimePickers and optional titles
 * above each. On OK, both picks are formatted as HH:mm into time1 and time2 and written into an
 * optional caller TextView as "time1-time2". The callback then decides whether the dialog closes.
 * Cancel only consults the callback. Titles, tv_show and the placement fields are read when the
 * view and window are built, so set them before showing.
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
import android.widget.TimePicker;

import com.beltevan.qingyu.R;

@SuppressLint("ValidFragment")
public class TimePicker2TimePickerDialogFragment extends DialogFragment {

	/**
	 * When both x and y differ from -1, the window is placed at that offset from the top-right
	 * corner rather than by gravity.
	 */
	public int x = -1, y = -1;
	public int gravity = Gravity.BOTTOM;

	/**
	 * A null title hides its TextView.
	 */
	public String strTitle1;
	public String strTitle2;

	public TextView titel1;
	public View v_titel1;
	public TextView titel2;
	public TimePicker timePicker1;
	public TimePicker timePicker2;

	/**
	 * Set only when OK is pressed, so both are null until the first OK click.
	 */
	public String time1, time2;
	/**
	 * An optional view that receives "time1-time2" on OK. It is skipped when null.
	 */
	private TextView tv_show;

	private TextView bottom_ok;
	private TextView bottom_cancel;
	private OnCallback onCallback;

	/**
	 * A true return from either method keeps the dialog open. onOK gets the pickers themselves,
	 * not the formatted strings.
	 */
	public interface OnCallback {
		boolean onOK(View v, TimePicker timePicker1, TimePicker timePicker2);

		boolean onCancel(View v);

	}

	public TimePicker2TimePickerDialogFragment(String strTitle1,
			String strTitle2, TextView tv_show, OnCallback onCallback) {
		this.onCallback = onCallback;
		this.strTitle1 = strTitle1;
		this.strTitle2 = strTitle2;
		this.tv_show = tv_show;
	}

	/**
	 * Leaves tv_show and onCallback null, so OK and Cancel both just dismiss.
	 */
	public TimePicker2TimePickerDialogFragment(String strTitle1,
			String strTitle2) {
		this.strTitle1 = strTitle1;
		this.strTitle2 = strTitle2;
	}

	public TimePicker2TimePickerDialogFragment(OnCallback onCallback) {
		this(null, null, null, onCallback);
	}

	/**
	 * Chains to the two-title constructor, so there is no callback and no target TextView.
	 */
	public TimePicker2TimePickerDialogFragment() {
		this(null, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.dialog_get_img_StyleBottom);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view_root = inflater.inflate(
				R.layout.util_dialogfragment_timepicker2timepicker, container,
				false);
		initUI(view_root);
		return view_root;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Window win = dialog.getWindow();
		win.setBackgroundDrawable((new ColorDrawable(0x00000000)));
		win.setGravity(gravity);
		if (x != -1 && y != -1) {
			WindowManager.LayoutParams params = win.getAttributes();
			params.x = x;
			params.y = y;
			win.setGravity(Gravity.TOP | Gravity.RIGHT);
			win.setAttributes(params);
		}

		return dialog;
	}

	private void initUI(View view_root) {
		timePicker1 = (TimePicker) view_root.findViewById(R.id.timePicker1);
		timePicker2 = (TimePicker) view_root.findViewById(R.id.timePicker2);
		titel1 = (TextView) view_root.findViewById(R.id.titel1);
		titel2 = (TextView) view_root.findViewById(R.id.titel2);
		v_titel1 = view_root.findViewById(R.id.v_titel1);
		bottom_ok = (TextView) view_root.findViewById(R.id.bottom_ok);
		bottom_cancel = (TextView) view_root.findViewById(R.id.bottom_cancel);

		// 设置24小时格式
		timePicker1.setIs24HourView(true);
		// The change listener only prints each new time. It does not affect time1, time2 or the
		// callback.
		timePicker1.setOnTimeChangedListener(new TimeListener());

		timePicker2.setIs24HourView(true);
		timePicker2.setOnTimeChangedListener(new TimeListener());

		bottom_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// "%1$02d:%2$02d" zero-pads both fields. For example, hour 9 and minute 5 give
				// "09:05", and with an end of 17:30 tv_show reads "09:05-17:30".
				time1 = String.format("%1$02d:%2$02d",
						timePicker1.getCurrentHour(),
						timePicker1.getCurrentMinute());
				time2 = String.format("%1$02d:%2$02d",
						timePicker2.getCurrentHour(),
						timePicker2.getCurrentMinute());

				if (tv_show != null) {
					tv_show.setText(time1 + "-" + time2);
				}

				// time1, time2 and tv_show are updated before the callback runs, so they hold the
				// new values even if the callback keeps the dialog open.
				if ((onCallback != null && !onCallback.onOK(v, timePicker1,
						timePicker2))
						|| onCallback == null) {
					dismiss();
				}
			}
		});

		bottom_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel leaves time1, time2 and tv_show unchanged.
				if ((onCallback != null && !onCallback.onCancel(v))
						|| onCallback == null) {
					dismiss();
				}
			}
		});

		if (strTitle1 != null) {
			titel1.setText(strTitle1);
		} else {
			titel1.setVisibility(View.GONE);
		}

		// A null second title hides titel2. Hiding the first title hides only titel1 and leaves
		// v_titel1 as it is.
		if (strTitle2 != null) {
			titel2.setText(strTitle2);
		} else {
			titel2.setVisibility(View.GONE);
		}
	}

	/**
	 * Prints the hour and minute to standard output on every picker change. Nothing else reads it.
	 */
	class TimeListener implements TimePicker.OnTimeChangedListener {

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			System.out.println("h:" + hourOfDay + " m:" + minute);
		}
	}

	public OnCallback getOnCallback() {
		return onCallback;
	}

	/**
	 * Takes effect for the next button click, since the click handlers read onCallback when they
	 * run.
	 */
	public void setOnCallback(OnCallback onCallback) {
		this.onCallback = onCallback;
	}

}
