package com.beltevan.qingyu.tools;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;

import java.util.regex.Pattern;

/**
 * Checks of form fields; a failed check says which field in a toast.
 */
public class Validator {

	public static boolean checkIsNull(TextView textView) {
		return textView.getText().toString().trim().length() == 0;
	}

	/** True when the field is empty, after a toast that names it. */
	public static boolean checkIsNull(Context context, TextView textView, String label) {
		if (checkIsNull(textView)) {
			Toast.makeText(context, context.getString(R.string.app_no_null, label), Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	/** True when the field matches the pattern; otherwise a toast that names it. */
	public static boolean checkIsCorrect(Context context, TextView textView, String regex, String label) {
		if (Pattern.matches(regex, textView.getText().toString().trim())) {
			return true;
		}
		Toast.makeText(context, context.getString(R.string.pleaseinputcorrect, label), Toast.LENGTH_SHORT).show();
		return false;
	}

	/** The trimmed text, or "" after the empty-field toast. */
	public static String checkIsNull_getText(Context context, TextView textView, String label) {
		return checkIsNull(context, textView, label) ? "" : textView.getText().toString().trim();
	}
}
