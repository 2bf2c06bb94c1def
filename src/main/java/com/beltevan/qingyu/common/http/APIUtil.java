package com.beltevan.qingyu.common.http;

import android.os.Looper;

import com.beltevan.qingyu.common.FinalVarible;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.tools.DataUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Sends a form to the server at FinalVarible.URL + path. The response handler is an inner class
 * of the caller: it is built here with the caller as its outer instance, and each ParamInfo is
 * handed to it through its setter.
 */
public class APIUtil {
	private static final AsyncHttpClient client = new AsyncHttpClient();

	public static class ParamInfo {
		private String name;
		private Object value;

		public ParamInfo(String name, Object value) {
			this.name = name;
			this.value = value;
		}
	}

	public static void request(Object outer, int method, String path, Class<?> handlerClass) {
		request(outer, method, path, null, handlerClass, null);
	}

	public static void request(Object outer, int method, String path, RequestParams params,
			Class<?> handlerClass) {
		request(outer, method, path, params, handlerClass, null);
	}

	public static void request(Object outer, int method, String path, RequestParams params,
			Class<?> handlerClass, List<ParamInfo> paramInfos) {
		AsyncHttpResponseHandler handler = newHandler(outer, handlerClass);
		if (handler == null) {
			return;
		}
		if (paramInfos != null) {
			for (ParamInfo paramInfo : paramInfos) {
				if (paramInfo.value != null) {
					DataUtil.getInstance().invoke_set(handler, paramInfo.name, paramInfo.value);
				}
			}
		}
		client.post(FinalVarible.URL + path, params, handler);
	}

	/** Fills each constructor parameter with the main Looper or the outer instance. */
	private static AsyncHttpResponseHandler newHandler(Object outer, Class<?> handlerClass) {
		for (Constructor<?> constructor : handlerClass.getDeclaredConstructors()) {
			Class<?>[] types = constructor.getParameterTypes();
			Object[] args = new Object[types.length];
			boolean fits = true;
			for (int i = 0; i < types.length; i++) {
				if (types[i] == Looper.class) {
					args[i] = Looper.getMainLooper();
				} else if (types[i].isInstance(outer)) {
					args[i] = outer;
				} else {
					fits = false;
				}
			}
			if (fits) {
				try {
					constructor.setAccessible(true);
					return (AsyncHttpResponseHandler) constructor.newInstance(args);
				} catch (Exception e) {
					MainApplication.getInstance().logUtil.e(handlerClass.getName() + ": " + e);
				}
			}
		}
		return null;
	}
}
