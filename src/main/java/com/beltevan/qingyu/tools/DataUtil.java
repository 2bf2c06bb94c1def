/*
 * Turns server responses into app objects. Raw bytes become a ResultInfo whose status code is
 * checked, and its data payload is mapped onto a bean class by reflection or onto any Type through
 * Gson, with optional caching of the payload text in SharedPreferences. Non-zero status codes
 * trigger toasts, and code 10001 also ends the session and opens the login screen. Reflection
 * helpers fill beans from JSON objects, JSON arrays or string maps, and in the other direction
 * build loopj RequestParams from a bean's getters. A single lazily created instance owns one Gson
 * shared by every method, and most failures are printed or logged, not thrown.
 */
package com.beltevan.qingyu.tools;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.ResultSate;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtil {

	private static String TAG = "DataUtil";
	/**
	 * Created on the first getInstance call and reused afterwards, so the Gson below is built
	 * once.
	 */
	private static DataUtil dataUtil;

	private Gson gson;

	private DataUtil() {
		gson = new Gson();
	}

	public static DataUtil getInstance() {
		if (dataUtil == null) {
			dataUtil = new DataUtil();
		}
		return dataUtil;
	}

	/**
	 * Decodes with the platform default charset; a null array leaves strResult null, which the
	 * string overload turns into a null result.
	 */
	public ResultInfo getResultInfo(byte[] byteResult) {
		String strResult = null;
		try {
			strResult = new String(byteResult);
		} catch (Exception e) {
			e.printStackTrace();
		}

		MainApplication.getInstance().logUtil.d("strResult:" + strResult);

		return getResultInfo(strResult);
	}

	/**
	 * Returns null for null, empty or unparseable input. Otherwise it returns the parsed
	 * ResultInfo even when the status is an error, so callers must still check the code. A code of
	 * 0 or a missing status causes no side effects.
	 */
	public ResultInfo getResultInfo(String strResult) {
		ResultInfo resultInfo = null;
		MainApplication.getInstance().logUtil.d("strResult:" + strResult);
		if (strResult != null && !"".equals(strResult)) {
			try {
				// Parsed with the reflective getBean below, which keeps the data field as a raw
				// org.json value.
				resultInfo = getBean(strResult, ResultInfo.class);
				if (resultInfo != null) {
					ResultSate state = resultInfo.getStatus();
					if (state != null && state.getCode() != 0) {
						if (state.getCode() == 10001) {
							// Code 10001 shows the joined session and re-login message, closes all
							// tracked activities and services, starts LoginActivity and clears the
							// cached user.
							Toast toast = Toast.makeText(MainApplication
									.getInstance().getBaseContext(),
									MainApplication
											.getInstance()
											.getString(
													R.string.app_Session_invalidation)+MainApplication
													.getInstance()
													.getString(
															R.string.app_ReLogin), Toast.LENGTH_SHORT);
							toast.show();

							ExitApp.getInstance().finishAllActivity();
							ExitApp.getInstance().finishAllService();
							Intent intent = new Intent(MainApplication
									.getInstance(), LoginActivity.class);
							// Needed because the activity is started from the application context,
							// not from an activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							MainApplication.getInstance().startActivity(intent);
							MainApplication.getInstance().userInfo = null;
						} else if (state.getMsg() != null) {
							Toast.makeText(
									MainApplication.getInstance()
											.getBaseContext(), state.getMsg(),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									MainApplication.getInstance()
											.getBaseContext(), String.valueOf(state.getCode()),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resultInfo;
	}

	/**
	 * 从 服务返回 json 转换成 bean<br/>
	 * 
	 * @param bytes
	 * @param clsBean
	 * @return
	 */
	public Object getBean_fromResult(byte[] bytes, Class<?> clsBean) {
		return getBean_fromResult(bytes, clsBean, null, null, null);
	}

	/**
	 * 从 服务返回 json 转换成 bean<br/>
	 * 
	 * @param bytes
	 * @param type
	 * @return
	 */
	public Object getBean_fromResult(byte[] bytes, Type type) {
		return getBean_fromResult(bytes, null, type, null, null);
	}

	/**
	 * 从 服务返回 json 转换成 bean<br/>
	 * 
	 * @param bytes
	 * @param clsBean
	 * @return
	 */
	public Object getBean_fromResult(byte[] bytes, Class<?> clsBean, Type type,
			SharedPreferences sp, String cacheName) {
		// Runs getResultInfo, so error toasts and the 10001 logout happen here too. A bean is
		// produced only for code 0 with a non-empty payload; in every other case null is returned.
		Object o = null;
		String strResult = null;
		try {
			strResult = new String(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}

		MainApplication.getInstance().logUtil.d("strResult:" + strResult);

		ResultInfo resultInfo = getResultInfo(strResult);
		if (resultInfo != null) {
			ResultSate state = resultInfo.getStatus();
			if (state != null && state.getCode() == 0) {
				if (resultInfo.getData() != null) {
					String strData = resultInfo.getData().toString();
					MainApplication.getInstance().logUtil.d("strData"
							+ strData);
					// An empty string or an empty array payload yields null, not an empty list,
					// and is not cached.
					if (strData != null && !"".equals(strData)
							&& !"[]".equals(strData)) {
						if (clsBean != null) {
							o = getBean(strData, clsBean);
						}
						// When both clsBean and type are given, the Gson result replaces the
						// reflective one; a Gson failure here is printed and leaves o unchanged.
						if (type != null) {
							try {
								o = gson.fromJson(strData, type);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// The payload text is cached whether or not the conversion succeeded; keys
						// starting with "user" go through commitAESInfo and all others through
						// commitInfo.
						if (sp != null && cacheName != null) {
							if (cacheName.startsWith("user")) {
								SharedUtil.commitAESInfo(sp, cacheName, strData);
							} else {
								SharedUtil.commitInfo(sp, cacheName, strData);
							}
							MainApplication.getInstance().logUtil.d("已存储缓存");
						}
					}
				}
			}
		}

		return o;
	}

	/**
	 * 从 服务返回 json 转换成 bean<br/>
	 * 
	 * @param resultInfo
	 * @param clsBean
	 * @return
	 */
	public Object getBean(ResultInfo resultInfo, Class<?> clsBean) {
		return getBean(resultInfo, clsBean, null, null, null);
	}

	/**
	 * 从 服务返回 json 转换成 bean<br/>
	 * 
	 * @param resultInfo
	 * @param type
	 * @return
	 */
	public Object getBean(ResultInfo resultInfo, Type type) {
		return getBean(resultInfo, null, type, null, null);
	}

	/**
	 * 从 服务返回 json 转换成 bean<br/>
	 * 
	 * @param resultInfo
	 * @param clsBean
	 * @return
	 */
	public Object getBean(ResultInfo resultInfo, Class<?> clsBean, Type type,
			SharedPreferences sp, String cacheName) {
		// Same flow as getBean_fromResult but for an already parsed ResultInfo, so no error toasts
		// are shown.
		Object o = null;

		if (resultInfo != null) {
			ResultSate state = resultInfo.getStatus();
			if (state != null && state.getCode() == 0) {
				if (resultInfo.getData() != null) {
					String strData = resultInfo.getData().toString();
					MainApplication.getInstance().logUtil.d("strData"
							+ strData);
					if (strData != null && !"".equals(strData)
							&& !"[]".equals(strData)) {
						if (clsBean != null) {
							o = getBean(strData, clsBean);
						}
						if (type != null) {
							// Unlike in getBean_fromResult, a Gson failure here is not caught and
							// reaches the caller.
							o = gson.fromJson(strData, type);
						}

						if (sp != null && cacheName != null) {
							if (cacheName.startsWith("user")) {
								SharedUtil.commitAESInfo(sp, cacheName, strData);
							} else {
								SharedUtil.commitInfo(sp, cacheName, strData);
							}
							MainApplication.getInstance().logUtil.d("已存储缓存");
						}
					}
				}
			}
		}

		return o;
	}

	/**
	 * 返回一条记录
	 * 
	 * @param strData
	 * @param clsBean
	 * @return
	 */
	public <T> T getBean(String strData, Class<?> clsBean) {
		// Maps a JSON object onto a new clsBean by calling each declared (not inherited) setter
		// whose derived name is a key. Needs a no-argument constructor: without one, o stays null,
		// the getClass call fails and null is returned. Invalid JSON returns the fresh, unfilled
		// instance. A failing setter does not stop the others.
		Object o = null;
		try {
			o = clsBean.newInstance();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}

		JSONObject dataJson = null;
		try {
			dataJson = new JSONObject(strData);

			Method[] methods = o.getClass().getDeclaredMethods();
			for (Method method : methods) {
				try {
					if (method.getName().startsWith("set")) {
						String field = method.getName();
						// Only the first letter is lowered: setUserName reads key userName, and
						// setURL reads uRL.
						field = field.substring(field.indexOf("set") + 3);
						field = field.toLowerCase().charAt(0)
								+ field.substring(1);
						if (dataJson.has(field)) {
							Class<?> methodType = method.getParameterTypes()[0];
							if (methodType == List.class
									|| methodType == ArrayList.class) {
								String fieldValue = dataJson.getString(field);

								{
									try {
										// For a list setter on field items, clsBean can offer a
										// public getItemsType returning the Type to parse with; if
										// that method is missing or fails, the setter's own
										// generic parameter type is used.
										String methodName_getType = pareGetName(field)
												+ "Type";
										Method method_getType = clsBean
												.getMethod(methodName_getType);
										Type fieldType = (Type) method_getType
												.invoke(o);
										MainApplication
												.getInstance().logUtil
												.d("fieldType:" + fieldType);
										MainApplication
												.getInstance().logUtil
												.d("str1:" + fieldValue);
										MainApplication
												.getInstance().logUtil
												.d("methodType:" + methodType);
										method.invoke(
												o,
												new Object[] { gson.fromJson(
														fieldValue, fieldType) });
									} catch (Exception e) {
										e.printStackTrace();
										Type genericType = method
												.getGenericParameterTypes()[0];
										MainApplication
												.getInstance().logUtil
												.d("type3:" + genericType);
										method.invoke(
												o,
												new Object[] { gson.fromJson(
														fieldValue, genericType) });
									}
								}

							} else {
								// String setters get the key's value through getString.
								if (methodType == String.class) {
									String fieldValue = dataJson
											.getString(field);
									MainApplication
											.getInstance().logUtil
											.d("str1:" + fieldValue);
									MainApplication
											.getInstance().logUtil
											.d("methodType:" + methodType);
									method.invoke(o, fieldValue);
								} else {
									// Any other parameter type gets the value's JSON text parsed
									// by Gson into that type, e.g. 5 becomes "5" and then int 5.
									String fieldValue = null;
									Object jObj = null;
									try {
										if (dataJson.has(field)) {
											jObj = dataJson.get(field);
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
									if (jObj == null) {
										fieldValue = null;
									} else {
										fieldValue = jObj.toString();
									}

									MainApplication
											.getInstance().logUtil
											.d("str1:" + fieldValue);

									MainApplication
											.getInstance().logUtil
											.d("methodType:" + methodType);

									// ResultInfo's data keeps the raw org.json value, so
									// getData().toString() later yields the payload's JSON text.
									if ("data".equals(field)
											&& ResultInfo.class
													.equals(clsBean)) {
										method.invoke(o, jObj);
									} else {
										try {
											method.invoke(o, gson.fromJson(
													fieldValue, methodType));
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return (T) o;
	}

	/**
	 * 
	 * 根据传来的Map 将key转成属性名称，将对应的属性赋值<br/>
	 * 
	 * <div style="color:red;">注：<br/>
	 * 目前可以接受的类型有 #int #long #double #float #boolean #short #byte #char #String <br/>
	 * 其余的 复杂属性，均可以接受,不接受的 的部分属性将原样赋值<br/>
	 * 如果属性赋值时出错,跳过此次赋值
	 * 
	 * @param map
	 *            注意目前值只能是字符串类型，<br/>
	 *            其他属性,需要自行根据type进行转换
	 * @param clsBean
	 * @return
	 */
	public <T> T getBean(Map<String, String> map, Class<T> clsBean) {
		// Fills fields named exactly like the map keys, private ones included, and parses each
		// string into the field's primitive type. Null values are skipped. Unknown keys,
		// unparseable numbers, an empty char value and object fields other than String throw; the
		// error is only logged and the field stays unset. Boolean fields read false for anything
		// but "true" in any letter case.
		Object o = null;
		try {
			o = clsBean.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Set<Map.Entry<String, String>> keySet = map.entrySet();
		for (Iterator<Map.Entry<String, String>> it = keySet.iterator(); it
				.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			try {

				if (entry.getValue() == null) {
					continue;
				}

				Field field = clsBean.getDeclaredField(entry.getKey());
				field.setAccessible(true);
				MainApplication.getInstance().logUtil
						.d("field.getType().toString():"
								+ field.getType().toString());
				if (field.getType() == int.class) {
					field.setInt(o, Integer.parseInt(entry.getValue()));
					continue;
				}
				if (field.getType() == long.class) {
					field.setLong(o, Long.parseLong(entry.getValue()));
					continue;
				}
				if (field.getType() == double.class) {
					field.setDouble(o, Double.parseDouble(entry.getValue()));
					continue;
				}
				if (field.getType() == float.class) {
					field.setFloat(o, Float.parseFloat(entry.getValue()));
					continue;
				}
				if (field.getType() == boolean.class) {
					field.setBoolean(o, Boolean.parseBoolean(entry.getValue()));
					continue;
				}
				if (field.getType() == short.class) {
					field.setShort(o, Short.parseShort(entry.getValue()));
					continue;
				}
				if (field.getType() == byte.class) {
					field.setByte(o, Byte.parseByte(entry.getValue()));
					continue;
				}
				if (field.getType() == char.class) {
					// Takes the first character, e.g. "abc" sets 'a'.
					field.setChar(o, entry.getValue().toCharArray()[0]);
					continue;
				}

				field.set(o, entry.getValue());
			} catch (Exception e) {
				MainApplication.getInstance().logUtil.e(e.toString());
			}
		}

		return (T) o;
	}

	/**
	 * 返回多条记录
	 * 
	 * @param strJson
	 * @param clsBean
	 * @return
	 */
	public <T> ArrayList<T> getBeanList(String strJson, Class<?> clsBean) {
		// Parses each array element with the reflective getBean, so an element that is not an
		// object yields an unfilled instance; input that is not an array returns an empty list.
		ArrayList<T> tList = new ArrayList<T>();
		try {
			JSONArray jsonArray = new JSONArray(strJson);
			for (int i = 0; i < jsonArray.length(); i++) {
				tList.add((T) getBean(jsonArray.get(i).toString(), clsBean));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return tList;
	}

	/**
	 * 
	 * 
	 * @param json
	 *            json字符串
	 * @param keyArray
	 *            json里面 Array 字段名称
	 * @param typeOfT
	 *            解析String 成 T类型对象
	 * @param keyPageInfo
	 *            json里面 PageInfo 字段名称
	 * @param pageInfo
	 *            接收 PageInfo 实例
	 * @return
	 */
	public <T> T getArrayPageInfo(String json, String keyArray, Type typeOfT,
			String keyPageInfo, PageInfo pageInfo) {
		// Example: with keyPageInfo "page" and keyArray "list", json {"page":{...},"list":[...]}
		// copies page and totalcount into pageInfo and returns the list parsed as typeOfT.
		// pageInfo must be non-null when its key exists, and a missing array key returns null.
		T o = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			// 取出 PageInfo 相关的属性
			if (jsonObject.has(keyPageInfo)) {
				String strPageInfo = jsonObject.getString(keyPageInfo);
				PageInfo pageInfo_crt = gson.fromJson(strPageInfo,
						PageInfo.class);
				if (pageInfo_crt != null) {
					pageInfo.setPage(pageInfo_crt.getPage());
					pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
				}
			}

			if (jsonObject.has(keyArray)) {
				String strArray = jsonObject.getString(keyArray);
				o = gson.fromJson(strArray, typeOfT);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	// ======================================http

	public RequestParams getRequestParams_ofBean(Object obj) {
		// Adds one parameter for each declared field whose public getter returns non-null; fields
		// without a getter and inherited fields are left out.
		RequestParams params = new RequestParams();
		Class tClass = obj.getClass();
		Field[] fields = tClass.getDeclaredFields();

		for (Field field : fields) {
			Object obj_return = invoke_get(obj, field.getName());
			if (obj_return != null) {
				params.put(field.getName(), obj_return);
			}
		}

		return params;
	}

	/**
	 * Builds the getter name by capitalising the first letter, e.g. name calls getName, so isX
	 * getters are not found; any failure returns null.
	 */
	public Object invoke_get(Object obj, String fieldName) {

		Object o;
		try {

			String methodName = "get"
					+ fieldName.replaceFirst(fieldName.substring(0, 1),
							fieldName.substring(0, 1).toUpperCase());

			MainApplication.getInstance().logUtil.d("methodName:" + methodName);

			Method method = obj.getClass().getMethod(methodName);

			o = method.invoke(obj);

		} catch (Exception e) {
			e.printStackTrace();
			o = null;
		}

		return o;
	}

	public void invoke_set(Object obj, String fieldName, Object paramValue) {
		try {

			String methodName = fieldName.replaceFirst(
					fieldName.substring(0, 1), fieldName.substring(0, 1)
							.toUpperCase());

			MainApplication.getInstance().logUtil.d("methodName:" + methodName);
			MainApplication.getInstance().logUtil.d("paramValue.getClass():"
					+ paramValue.getClass());
			MainApplication.getInstance().logUtil.d("\"set\" + methodName:"
					+ "set" + methodName);
			Method method = null;

			// paramValue is boxed. Integer, Long, Double, Float, Short and Byte look up a setter
			// that takes the primitive, and Boolean looks up one that takes Boolean. Anything
			// else, Character included, needs a setter whose parameter type is exactly the value's
			// class, not a supertype. A null value fails and is printed.
			if (paramValue.getClass() == int.class
					|| paramValue.getClass() == Integer.class) {
				method = obj.getClass().getMethod("set" + methodName, int.class);

			} else if (paramValue.getClass() == long.class
					|| paramValue.getClass() == Long.class) {
				method = obj.getClass().getMethod("set" + methodName,
						long.class);

			} else if (paramValue.getClass() == double.class
					|| paramValue.getClass() == Double.class) {
				method = obj.getClass().getMethod("set" + methodName,
						double.class);

			} else if (paramValue.getClass() == float.class
					|| paramValue.getClass() == Float.class) {
				method = obj.getClass().getMethod("set" + methodName,
						float.class);

			} else if (paramValue.getClass() == boolean.class) {
				method = obj.getClass().getMethod("set" + methodName,
						boolean.class);

			} else if (paramValue.getClass() == Boolean.class) {
				method = obj.getClass().getMethod("set" + methodName,
						Boolean.class);

			} else if (paramValue.getClass() == short.class
					|| paramValue.getClass() == Short.class) {
				method = obj.getClass().getMethod("set" + methodName,
						short.class);

			} else if (paramValue.getClass() == byte.class
					|| paramValue.getClass() == Byte.class) {
				method = obj.getClass().getMethod("set" + methodName,
						byte.class);

			} else if (paramValue.getClass() == char.class) {
				method = obj.getClass().getMethod("set" + methodName,
						int.class);
			} else {
				method = obj.getClass().getMethod(
						"set" + methodName,
						paramValue.getClass() // 方法的参数的类型
				);
			}
			method.invoke(obj, // 指定的一个对象
					paramValue// 方法的参数对象
					);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes with the default charset and toasts a server data error for null or empty text, but
	 * still returns that text.
	 */
	public String getStr(byte[] bytes) {
		String getStr = null;
		try {
			getStr = new String(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MainApplication.getInstance().logUtil.d("getStr:" + getStr);
		if (getStr == null || "".equals(getStr)) {
			Toast.makeText(
					MainApplication.getInstance().getBaseContext(),
					MainApplication.getInstance().getString(
							R.string.app_getServerDataException),
					Toast.LENGTH_SHORT).show();
		}
		return getStr;
	}

	/**
	 * att is appended as given, so it must already be capitalised, e.g. "Name" for getName; the
	 * value goes to standard output.
	 */
	public void getter(Object obj, String att) {
		try {
			Method method = obj.getClass().getMethod("get" + att);
			System.out.println(method.invoke(obj));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs a setter whose parameter type is exactly paramValue's class, so a boxed Integer does
	 * not match setX(int).
	 */
	public void setter(Object obj, String paramName, Object paramValue) {
		try {
			String methodName = paramName.replaceFirst(
					paramName.substring(0, 1), paramName.substring(0, 1)
							.toUpperCase());
			Method method = obj.getClass().getMethod(
					"set" + methodName,
					paramValue.getClass() // 方法的参数的类型
					);
			method.invoke(obj, // 指定的一个对象
					paramValue// 方法的参数对象
					);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * e.g. userName gives getUserName, and null or empty gives null; getBean uses it to find the
	 * list Type getter.
	 */
	public String pareGetName(String fldname) {
		if (fldname == null || "".equals(fldname))
			return null;
		String pro = "get" + fldname.substring(0, 1).toUpperCase()
				+ fldname.substring(1);
		return pro;
	}

	/**
	 * e.g. userName gives setUserName, and null or empty gives null.
	 */
	public String pareSetName(String fldname) {
		if (fldname == null || "".equals(fldname))
			return null;
		String pro = "set" + fldname.substring(0, 1).toUpperCase()
				+ fldname.substring(1);
		return pro;
	}

}
