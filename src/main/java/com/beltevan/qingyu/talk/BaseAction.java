/*
 * Holds the Context shared by subclasses of this abstract base.
 */
package com.beltevan.qingyu.talk;

import android.content.Context;

public abstract class BaseAction {
	protected Context context;
	public BaseAction(Context context) {
		this.context = context;
	}
}
