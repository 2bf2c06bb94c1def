package com.beltevan.qingyu;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's text toast as the app's platform (target SDK 22) makes it: with its default view,
 * the framework's transient_notification, which Robolectric's own toast leaves out.
 */
@Implements(Toast.class)
public class ShadowToastWithView extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		Resources system = Resources.getSystem();
		TextView message;
		android.view.View view = LayoutInflater.from(context).inflate(
				system.getIdentifier("transient_notification", "layout", "android"), null);
		message = view.findViewById(system.getIdentifier("message", "id", "android"));
		message.setText(text);
		toast.setView(view);
		return toast;
	}
}
