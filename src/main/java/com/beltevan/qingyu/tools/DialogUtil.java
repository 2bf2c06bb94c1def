/*
 * Builds the app's standard dialogs on the main thread and hands the results back through
 * callbacks. A picked date is posted as a WHAT_DATE message to the caller's Handler, and a button
 * press goes to a DialogCallBack as 1 or 2. The waiting and date dialogs are static and take an
 * Activity, while the question dialog uses the Context held by an instance.
 */
package com.beltevan.qingyu.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Common dialogs: waiting, picking a date, and a question with one or two buttons.
 */
public class DialogUtil {
	/** What the date picker's message carries; obj is the date as yyyy-MM-dd. */
	public static final int WHAT_DATE = 19;
	/**
	 * Only commonDialog2 uses this context; the static methods take their own Activity.
	 */
	private Context context;

	public interface DialogCallBack {
		/** button 1 is the left button, 2 the right (confirm) one. */
		void resulthandlerI(int button);
	}

	public DialogUtil(Context context) {
		this.context = context;
	}

	/**
	 * The indeterminate spinner has no progress value. The dialog is returned because only the
	 * caller can dismiss it, unless cancelable lets the back key close it.
	 */
	public static Dialog loadingDialog(Activity activity, String msg, boolean cancelable) {
		return ProgressDialog.show(activity, null, msg, true, cancelable);
	}

	/**
	 * date must not be null, since Calendar.setTime needs it; the picker opens on that day.
	 */
	public static void showDatePickerDialog(Date date, Activity activity, final Handler handler) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The picker's month starts at 0, hence the +1: month 0 becomes "01". The zero
				// padding keeps the text in the yyyy-MM-dd form that DateFormat.getAge parses.
				Message msg = handler.obtainMessage(WHAT_DATE,
						String.format("%04d-%02d-%02d", year, month + 1, day));
				handler.sendMessage(msg);
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	public void commonDialog2(int buttons, String title, String left, String right, String tag,
			String message, DialogCallBack callBack) {
		commonDialog2(buttons, title, left, right, tag, message, callBack, true);
	}

	/**
	 * buttons is 1 (only the right button) or 2; tag is not used.
	 */
	public void commonDialog2(int buttons, String title, String left, String right, String tag,
			String message, final DialogCallBack callBack, boolean cancelable) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callBack != null) {
					// Only the positive (right) button maps to 2; the negative button and any
					// other which value map to 1.
					callBack.resulthandlerI(which == DialogInterface.BUTTON_POSITIVE ? 2 : 1);
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message).setCancelable(cancelable).setPositiveButton(right, listener);
		// Any count other than 2, including 0, shows only the right button.
		if (buttons == 2) {
			builder.setNegativeButton(left, listener);
		}
		builder.show();
	}
}
