/*
 * Merges the non-null values of one object into another object of exactly the same class and
 * returns the result. Strings, boxed primitives, Maps, Lists and enums are returned as the source
 * itself, and the target is left untouched. For other objects, public fields are copied first,
 * then bean properties through getter and setter pairs. Null source values are skipped, so the
 * target keeps its old value wherever the source has null. Null arguments or differing classes
 * throw IllegalArgumentException.
 */
package com.torrerio.services.rest.util;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

public class ObjectUpdateUtil {
	private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());
	private static LocLoggerFactory locLoggerFactory = new LocLoggerFactory(messageConveyor);
	private static LocLogger logger = locLoggerFactory.getLocLogger((ObjectUpdateUtil.class));

	public static Object updateObject(Object sourceObj, Object targetObj) {
		Object objectResult = null;
		// Requires exact class equality, so a subclass instance paired with a superclass instance
		// is rejected.
		if (sourceObj != null && targetObj != null
				&& sourceObj.getClass().equals(targetObj.getClass())) {

			if (sourceObj.getClass().isPrimitive()) {
				objectResult = sourceObj;
			} else if (sourceObj instanceof String) {
				objectResult = sourceObj;
			} else if (isBoxedPrimitive(sourceObj)) {
				objectResult = sourceObj;
			} else if (sourceObj instanceof Map) {
				objectResult = sourceObj;
			} else if (sourceObj instanceof List) {
				objectResult = sourceObj;
			} else if (sourceObj instanceof Enum) {
				objectResult = sourceObj;
			} else {

				// getFields covers only public fields, including inherited ones; private fields
				// are reached only through bean accessors below.
				Field fileldsSource[] = sourceObj.getClass().getFields();
				for (int i = 0; i < fileldsSource.length; i++) {
					try {
						Field field = fileldsSource[i];
						Object value = field.get(sourceObj);
						// Skipping nulls preserves target data: when source.name is null and
						// target.name is "a", the target keeps "a".
						if (value != null) {
							field.set(targetObj, value);
						}
					} catch (IllegalAccessException e) {
						logger.warn(e.getMessage(), e.getCause());
					}
				}

				// A single try wraps the whole loop, so the first property whose getter or setter
				// throws stops the copying of all later properties.
				try {

					BeanInfo beanInfo;
					beanInfo = Introspector.getBeanInfo(sourceObj.getClass());
					PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
					for (int i = 0; i < propertyDescriptors.length; i++) {
						PropertyDescriptor propertyDescriptor = propertyDescriptors[i];
						String fieldName = propertyDescriptor.getName();
						Method methodRead = propertyDescriptor.getReadMethod();
						Method methodWrite = propertyDescriptor.getWriteMethod();

						// "class" is the getClass pseudo-property that the Introspector reports
						// for every bean.
						if ("class".equals(fieldName)) {
							continue;
						}
						if (methodRead != null) {
							Object value = methodRead.invoke(sourceObj, new Object[0]);
							if (methodWrite != null && value != null) {
								// The copy is shallow: the target receives the same referenced
								// objects, not copies of them.
								methodWrite.invoke(targetObj, value);
							}
						}
					}
				} catch (Exception e) {
					logger.warn(e.getMessage(), e.getCause());
				}

				objectResult = targetObj;
			}
		} else {
			throw new IllegalArgumentException();
		}
		return objectResult;
	}

	/**
	 * True only for the eight wrapper classes. A BigDecimal, for example, returns false and takes
	 * the field and property copy path.
	 */
	private static boolean isBoxedPrimitive(Object sourceObject) {
		boolean returnValue = false;
		if (sourceObject instanceof Byte) {
			returnValue = true;
		} else if (sourceObject instanceof Integer) {
			returnValue = true;
		} else if (sourceObject instanceof Short) {
			returnValue = true;
		} else if (sourceObject instanceof Long) {
			returnValue = true;
		} else if (sourceObject instanceof Float) {
			returnValue = true;
		} else if (sourceObject instanceof Double) {
			returnValue = true;
		} else if (sourceObject instanceof Character) {
			returnValue = true;
		} else if (sourceObject instanceof Boolean) {
			returnValue = true;
		}
		return returnValue;
	}

}
