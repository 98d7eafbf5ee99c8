package com.jaltatia.mobile.hybridframework.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Writes a Java value as JavaScript literal text. Strings become single-quoted, numbers and
 * booleans stay as they are, maps and beans become objects, arrays and collections become arrays.
 * For example, a bean with fields name = "a" and version = "1" gives {name:'a',version:'1'}.
 */
public class JSObjConvertor {

	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

	public static String convertJS(Object obj) {
		StringBuilder sb = new StringBuilder();
		append(sb, obj);
		return sb.toString();
	}

	private static void append(StringBuilder sb, Object obj) {
		if (obj == null) {
			sb.append("null");
		} else if (obj instanceof CharSequence || obj instanceof Character) {
			appendString(sb, obj.toString());
		} else if (obj instanceof Number || obj instanceof Boolean) {
			sb.append(obj);
		} else if (obj instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
				appendKey(sb, String.valueOf(e.getKey()));
				append(sb, e.getValue());
				sb.append(',');
			}
			close(sb, '{', '}');
		} else if (obj instanceof Iterable) {
			sb.append('[');
			for (Object o : (Iterable<?>) obj) {
				append(sb, o);
				sb.append(',');
			}
			close(sb, '[', ']');
		} else if (obj.getClass().isArray()) {
			sb.append('[');
			for (int i = 0, n = Array.getLength(obj); i < n; i++) {
				append(sb, Array.get(obj, i));
				sb.append(',');
			}
			close(sb, '[', ']');
		} else {
			sb.append('{');
			for (Class<?> c = obj.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
						continue;
					}
					f.setAccessible(true);
					appendKey(sb, f.getName());
					try {
						append(sb, f.get(obj));
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
					sb.append(',');
				}
			}
			close(sb, '{', '}');
		}
	}

	private static void appendKey(StringBuilder sb, String key) {
		if (IDENTIFIER.matcher(key).matches()) {
			sb.append(key);
		} else {
			appendString(sb, key);
		}
		sb.append(':');
	}

	/**
	 * Drops the trailing comma left by the last entry, then closes the bracket.
	 */
	private static void close(StringBuilder sb, char open, char close) {
		if (sb.charAt(sb.length() - 1) != open) {
			sb.setLength(sb.length() - 1);
		}
		sb.append(close);
	}

	private static void appendString(StringBuilder sb, String s) {
		sb.append('\'');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\'':
				case '\\':
					sb.append('\\').append(c);
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\u2028':
				case '\u2029':
					// Line separators end a string literal in older JavaScript engines.
					sb.append(String.format("\\u%04x", (int) c));
					break;
				default:
					sb.append(c);
			}
		}
		sb.append('\'');
	}
}
