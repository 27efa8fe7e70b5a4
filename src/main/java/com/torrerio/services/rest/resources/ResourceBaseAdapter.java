/*
 * Concrete ResourceBase that gives each operation shown a neutral default, so a subclass overrides
 * only what it needs. The mutating and delete methods do nothing, the getters return null,
 * isAddContent and isUpdate return false, and isResourceExist returns true.
 */
package com.torrerio.services.rest.resources;

import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.PostResult;
import com.torrerio.services.rest.commontypes.RequestEntityParamInfo;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;

public class ResourceBaseAdapter extends ResourceBase {

	public ResourceBaseAdapter(Context context, Request request,
			Response response) {
		super(context, request, response);
	}

	@Override
	public void addResourceContent(Object content) {
	}

	@Override
	public void create(Object content) throws HttpException {
	}

	@Override
	public PostResult createChild(Object content) throws HttpException {
		return null;
	}

	@Override
	public void doDelete() throws HttpException {
	}

	@Override
	public Object getChildResourceStatus(String childPublicResource) {
		return null;
	}

	@Override
	public Object getRequestEntityObject() throws HttpException {
		return null;
	}

	@Override
	public RequestEntityParamInfo getRequestEntityParamInfo(Method method) {
		return null;
	}

	@Override
	public Object getResourceContent() {
		return null;
	}

	@Override
	public boolean isAddContent() {
		return false;
	}

	/**
	 * Returns true unless overridden, while the other two flags default to false.
	 */
	@Override
	public boolean isResourceExist() {
		return true;
	}

	@Override
	public boolean isUpdate() {
		return false;
	}

	@Override
	public void update(Object content) throws HttpException {
	}
}
