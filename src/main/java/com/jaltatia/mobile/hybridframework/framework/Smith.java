package com.jaltatia.mobile.hybridframework.framework;

import java.lang.reflect.Field;

/**
 * Reads and writes one field of an object through reflection, looking for the field in the
 * object's class and then in each superclass.
 */
public class Smith<T> {
	private final Object target;
	private final String fieldName;
	private Field field;

	public Smith(Object target, String fieldName) {
		if (target == null) {
			throw new IllegalArgumentException("target cannot be null");
		}
		this.target = target;
		this.fieldName = fieldName;
	}

	private Field getField() throws NoSuchFieldException {
		if (field == null) {
			for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
				try {
					field = c.getDeclaredField(fieldName);
					field.setAccessible(true);
					break;
				} catch (NoSuchFieldException e) {
					// 继续查找父类
				}
			}
			if (field == null) {
				throw new NoSuchFieldException(fieldName);
			}
		}
		return field;
	}

	@SuppressWarnings("unchecked")
	public T get() throws NoSuchFieldException, IllegalAccessException {
		return (T) getField().get(target);
	}

	public void set(T value) throws NoSuchFieldException, IllegalAccessException {
		getField().set(target, value);
	}
}
