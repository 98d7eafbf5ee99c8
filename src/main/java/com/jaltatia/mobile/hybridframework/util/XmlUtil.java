package com.jaltatia.mobile.hybridframework.util;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

public class XmlUtil {

	/**
	 * Builds a new T and fills each public field from the text of the first leaf element of the
	 * same name, anywhere in the document. For example, {@code <version>1.2</version>} sets the
	 * field version to "1.2". Elements without a field, and values that do not convert to the
	 * field's type, are skipped. Parse errors surface as IOException.
	 */
	public static <T> T readXml(InputStream in, Class<T> clazz) throws IOException {
		T obj;
		try {
			Constructor<T> ctor = clazz.getDeclaredConstructor();
			ctor.setAccessible(true);
			obj = ctor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(clazz.getName() + " needs a no-argument constructor", e);
		}
		Set<String> done = new HashSet<String>();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(in, "utf-8");
			String current = null;
			StringBuilder text = new StringBuilder();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					current = parser.getName();
					text.setLength(0);
				} else if (event == XmlPullParser.TEXT) {
					text.append(parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					// Only an element closed right after its own start tag is a leaf.
					if (parser.getName().equals(current) && done.add(current)) {
						setField(obj, current, text.toString().trim());
					}
					current = null;
				}
			}
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage(), e);
		}
		return obj;
	}

	private static void setField(Object obj, String name, String value) {
		Field f;
		try {
			f = obj.getClass().getField(name);
		} catch (NoSuchFieldException e) {
			return;
		}
		if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
			return;
		}
		Class<?> type = f.getType();
		try {
			if (type == String.class) {
				f.set(obj, value);
			} else if (value.length() == 0) {
				return;
			} else if (type == boolean.class || type == Boolean.class) {
				f.set(obj, Boolean.parseBoolean(value));
			} else if (type == int.class || type == Integer.class) {
				f.set(obj, Integer.parseInt(value));
			} else if (type == long.class || type == Long.class) {
				f.set(obj, Long.parseLong(value));
			} else if (type == float.class || type == Float.class) {
				f.set(obj, Float.parseFloat(value));
			} else if (type == double.class || type == Double.class) {
				f.set(obj, Double.parseDouble(value));
			}
		} catch (NumberFormatException e) {
			Log.w("XmlUtil", "<" + name + "> is not a number: " + value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static InputStream getInputStream(String path) throws IOException {
		return new FileInputStream(path);
	}
}
