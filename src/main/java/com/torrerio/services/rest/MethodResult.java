/*
 * Serializable holder for the outcome of a resource method: a success flag, the new resource's
 * location and ID, a post-result type, an error and a custom result. The fields are independent;
 * nothing here checks that they agree, and each starts as false or null.
 */
package com.torrerio.services.rest;

import java.io.Serializable;

public class MethodResult implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean isSucceed;
	private String newResourceLocation;
	private String newResourceID;
	private PostResultType postResultType;
	private HttpError error;
	/**
	 * Free-form result; serializing a MethodResult fails unless the stored object is itself
	 * serializable.
	 */
	private Object customResult;

	/**
	 * 获取自定义的Post请求执行结果
	 */
	public Object getCustomResult() {
		return customResult;
	}

	/**
	 * 设置自定义的Post请求执行结果
	 */
	public void setCustomResult(Object customResult) {
		this.customResult = customResult;
	}

	public PostResultType getPostResultType() {
		return postResultType;
	}

	public void setPostResultType(PostResultType postActionType) {
		this.postResultType = postActionType;
	}

	public boolean isSucceed() {
		return isSucceed;
	}

	public void setSucceed(boolean isOperationSucced) {
		this.isSucceed = isOperationSucced;
	}

	public String getNewResourceLocation() {
		return newResourceLocation;
	}

	public void setNewResourceLocation(String newResourceLocation) {
		this.newResourceLocation = newResourceLocation;
	}

	public HttpError getError() {
		return error;
	}

	public void setError(HttpError error) {
		this.error = error;
	}

	public String getNewResourceID() {
		return newResourceID;
	}

	public void setNewResourceID(String newResourceID) {
		this.newResourceID = newResourceID;
	}
}
