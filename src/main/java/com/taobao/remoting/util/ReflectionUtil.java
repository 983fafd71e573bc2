/*
 * Sets a static field by reflection, opening private ones through setAccessible; only fields
 * declared on clazz itself are found.
 */
package com.taobao.remoting.util;

import java.lang.reflect.Field;

public class ReflectionUtil {
	public static void setStaticField(Class<?> clazz, String fieldName,
			Object value) throws Exception {
		Field field = clazz.getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(null, value);
	}
}
