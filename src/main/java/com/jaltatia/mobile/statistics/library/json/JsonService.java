/*
 * Converts between plain Java objects and org.json values by reflection. toJsonStr walks an
 * object's declared fields recursively: strings and boxed scalars pass through unchanged, Lists
 * become JSONArrays, and any other object becomes a JSONObject keyed by field name. parse goes the
 * other way for a given class. It builds the object with the class's no-argument constructor and
 * fills its fields by name. It recurses into List<T> fields whose elements are JSON objects.
 */
package com.jaltatia.mobile.statistics.library.json;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonService {

	/**
	 * For a scalar argument, toJsonObj returns it unchanged, so toJsonStr("a") gives a, not a
	 * quoted JSON string.
	 */
	public static String toJsonStr(Object obj)
			throws IllegalAccessException, JSONException {
		return toJsonObj(obj).toString();
	}

	@SuppressWarnings("rawtypes")
	private static Object toJsonObj(Object obj) throws IllegalAccessException,
			JSONException {
		Object jobj = null;
		if (obj == null) {
			return jobj;
		}
		Class<?> c = obj.getClass();

		// The Class overload is the one chosen here; it matches only the exact boxed classes
		// listed, so Short, Byte and primitive classes fall through.
		if (isBaseType(c)) {
			return obj;
		}

		if (obj instanceof List) {
			List list = (List) obj;
			jobj = new JSONArray();
			for (Object item : list) {
				((JSONArray) jobj).put(toJsonObj(item));
			}
			return jobj;
		}

		// Only fields declared by this class, not by its superclasses; static fields are included
		// too.
		Field[] fields = c.getDeclaredFields();
		JSONObject jsonobj = new JSONObject();
		for (Field f : fields) {
			if (!Modifier.isPublic(f.getModifiers())) {
				f.setAccessible(true);
			}
			String name = f.getName();
			Class<?> type = f.getType();
			Object value = f.get(obj);
			
			 // Prints every field's name and type to standard output on each conversion.
			 System.out.println("name==> "+name+", type==> "+type.getName());
			if (isBaseType(type)) {
				// A primitive int field reports int.class, so it takes the else branch. Its boxed
				// value Integer then passes the base-type check in the recursive call, giving the
				// same result as this branch.
				jsonobj.put(name, value);
			} else {
				// A null value makes toJsonObj return null, and put with null removes the key, so
				// null fields are left out of the output.
				jsonobj.put(name, toJsonObj(value));
			}
		}

		return jsonobj;
	}

	private static boolean isBaseType(Class<?> type) {
		if (type == String.class) {
			return true;
		} else if (type == Integer.class) {
			return true;
		} else if (type == Long.class) {
			return true;
		} else if (type == Boolean.class) {
			return true;
		} else if (type == Double.class) {
			return true;
		} else if (type == Float.class) {
			return true;
		}
		return false;
	}

	private static boolean isBaseType(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof String) {
			return true;
		} else if (obj instanceof String) {
			return true;
		} else if (obj instanceof Integer) {
			return true;
		} else if (obj instanceof Boolean) {
			return true;
		} else if (obj instanceof Long) {
			return true;
		} else if (obj instanceof Double) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null when js is null or empty or c is null. Otherwise c needs an accessible
	 * no-argument constructor for newInstance.
	 */
	public static Object parse(String js, Class<?> c)
			throws IllegalAccessException, InstantiationException,
			JSONException {
		Object obj = null;
		if (TextUtils.isEmpty(js) || c == null) {
			return obj;
		}
		Field[] fields = c.getDeclaredFields();
		JSONObject jsonobj = new JSONObject(js);
		obj = c.newInstance();
		for (Field f : fields) {
			if (!Modifier.isPublic(f.getModifiers())) {
				f.setAccessible(true);
			}
			String name = f.getName();
			Class<?> type = f.getType();
			// Boxed wrapper types and their primitives are matched. A missing key yields the opt
			// default: "", 0, 0L, NaN or false.
			if (type == String.class) {
				f.set(obj, jsonobj.optString(name));
			} else if (type == Integer.class || type == int.class) {
				f.set(obj, jsonobj.optInt(name));
			} else if (type == Long.class || type == long.class) {
				f.set(obj, jsonobj.optLong(name));
			} else if (type == Double.class || type == double.class) {
				f.set(obj, jsonobj.optDouble(name));
			} else if (type == Boolean.class || type == boolean.class) {
				f.set(obj, jsonobj.optBoolean(name));
			} else if (type == List.class) {
				JSONArray jarray = jsonobj.optJSONArray(name);
				if (jarray != null) {
					// The element class comes from the field's declared List<T>.
					Class<?> itemType = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
					List<Object> list = new ArrayList<Object>();
					for (int i = 0; i < jarray.length(); i++) {
						// Each element is turned back into text and parsed recursively as the
						// element class, so the elements must be JSON objects.
						JSONObject item = jarray.optJSONObject(i);
						list.add(parse(item.toString(), itemType));
					}
					f.set(obj, list);
				}
			}
		}
		return obj;
	}
}
