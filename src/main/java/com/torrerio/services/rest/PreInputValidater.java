/*
 * Checks string input values against validators and throws an exception with HTTP 400 status that
 * names a rejected input. A validator is found by input name first, then by the declared type
 * among validators added to this instance, then among defaults shared by all instances, which hold
 * only a boolean check. Validators are registered through chainable add methods and read on each
 * check call.
 */
package com.torrerio.services.rest;

import com.torrerio.services.util.IterableUtil;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.Status;

public class PreInputValidater {
	/**
	 * Static and filled once in the static block; Boolean and boolean share one validator
	 * accepting only true or false, in any letter case.
	 */
	static private Map<Class, InputElementValidater> defaultValidatersByType = new HashMap<Class, InputElementValidater>();

	private Map<Class, InputElementValidater> validatersByType = new HashMap<Class, InputElementValidater>();
	private Map<String, InputElementValidater> validatersByName = new HashMap<String, InputElementValidater>();
	static {
		BooleanValidater booleanValidater = new BooleanValidater();
		defaultValidatersByType.put(Boolean.class, booleanValidater);
		defaultValidatersByType.put(boolean.class, booleanValidater);
	}

	private static class BooleanValidater implements InputElementValidater {
		public boolean check(String str) {
			return str != null && (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("false"));
		}
	}

	/**
	 * 输入参数预校验失败
	 * 
	 */
	public static class PreInputValidateFailedException extends HttpException {

		private static final long serialVersionUID = -6600929460615556530L;
		private String invalidInputName;

		public PreInputValidateFailedException(String pInvalidInputName) {
			super();
			invalidInputName = pInvalidInputName;
		}

		/**
		 * Maps to HTTP 400, and the error message is the name of the rejected input rather than a
		 * description.
		 */
		@Override
		public Status getErrorStatus() {
			return Status.CLIENT_ERROR_BAD_REQUEST;
		}

		@Override
		public String getErrorMsg() {
			return getInvalidInputName();
		}

		public String getInvalidInputName() {
			return invalidInputName;
		}
	}

	/**
	 * Example: typeMap {flag: boolean.class} with valueMap {flag: "yes"} fails the default boolean
	 * check and raises the exception with flag. A name-based validator applies even when typeMap
	 * lacks the key, a null value is never checked, and a null typeMap is treated as empty.
	 */
	public void check(final Map<String, Class> pTypeMap, Map<String, String> valueMap)
			throws PreInputValidateFailedException {
		final Map<String, Class> typeMap = pTypeMap == null ? new HashMap<String, Class>() : pTypeMap;
		if (valueMap == null) {
			return;
		}
		IterableUtil.Container<String> container = new IterableUtil.Container<String>();

		IterableUtil.iterate(valueMap.entrySet(), new IterableUtil.Visitor<Map.Entry<String, String>>() {

			public boolean visit(Map.Entry<String, String> element) {
				String key = element.getKey();
				InputElementValidater validater = validatersByName.get(key);
				Class type = typeMap.get(key);
				if (type != null) {
					if (validater == null)
						validater = validatersByType.get(type);
					if (validater == null) {
						validater = defaultValidatersByType.get(type);
					}
				}
				String value = element.getValue();
				if (validater != null && value != null) {
					if (!validater.check(value)) {
						// The failing key is kept in the container; a non-null container after
						// iteration means a failure.
						container.set(key);
						return true;
					}
				}
				return false;
			}
		});
		if (container.get() != null) {
			throw new PreInputValidateFailedException(container.get());
		}

	}

	public PreInputValidater addValidaterByType(Class clz, InputElementValidater validater) {
		validatersByType.put(clz, validater);
		return this;
	}

	public PreInputValidater addValidaterByName(String name, InputElementValidater validater) {
		validatersByName.put(name, validater);
		return this;
	}

	/**
	 * Consults only the shared defaults, ignoring validators added to this instance; an unknown
	 * type or a null value counts as valid.
	 */
	protected boolean check(Class clz, String value) {
		InputElementValidater validater = defaultValidatersByType.get(clz);
		if (validater != null && value != null) {
			return validater.check(value);
		}
		return true;
	}

	public interface InputElementValidater {
		/**
		 * 此输入信息是否有效
		 */
		boolean check(String str);
	}
}
