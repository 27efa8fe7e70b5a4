/*
 * Restlet resource for algorithms whose inputs all come from the URL query and whose output is
 * returned by GET. A GET decodes each query parameter named in the subclass's parameter-to-class
 * mapping, using the decoder for the URL-params media type. The decoded map goes to
 * checkUrlParamValid, then to runArithMetic, and the algorithm's result becomes the resource
 * content. Only GET and HEAD are registered, and the create, add, update and delete methods throw
 * a 405 HttpException with a localized message.
 */
package com.torrerio.services.rest.resources;

import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.PostResult;
import com.torrerio.services.rest.PreInputValidater;
import com.torrerio.services.rest.commontypes.RequestEntityParamInfo;
import com.torrerio.services.rest.decoders.Decoder;
import com.torrerio.services.util.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.Variant;

public abstract class SimpleAlgorithmResultResourceBase extends ResourceBase {
	private ResourceManager resourceManager;

	public SimpleAlgorithmResultResourceBase(Context context,
			Request request, Response response) {
		super(context, request, response);
		this.resourceManager = new ResourceManager("resource/rest");
		List<String> supportedOperations = new ArrayList<String>();
		supportedOperations.add("GET");
		supportedOperations.add("HEAD");
		this.addSupportedOperations(supportedOperations);
	}

	/**
	 * Accepts the request only if PreInputValidater passes the query parameters against the
	 * declared types. A validation failure returns false; any other exception propagates.
	 */
	@Override
	protected boolean doEnsureInputSafe() {
		try {
			new PreInputValidater().check(createArithParamClassMappings(),
					getURLParameter());
			return true;
		} catch (PreInputValidater.PreInputValidateFailedException e) {
			return false;
		}
	}

	/**
	 * Returns an empty map when the query is empty or the subclass declares no parameters. Each
	 * declared name is decoded to its class, a declared name absent from the query maps to null,
	 * and undeclared query parameters are ignored.
	 */
	protected Map<String, Object> getUrlParamObject() throws Exception {
		Map<String, Object> paramObjectMap = new HashMap<String, Object>();

		Map<String, String> urlParamMap = getURLParameter();
		if (urlParamMap == null || urlParamMap.size() <= 0) {
			return paramObjectMap;
		}
		Variant variant = getUrlParamsVariant();
		MediaType mediaType = variant.getMediaType();
		Decoder decoder = getAdaptedDecoder(mediaType);
		// Without a decoder for the variant's media type, the request is rejected with 406 Not
		// Acceptable, naming that type.
		if (decoder == null) {
			throw new HttpException(Status.CLIENT_ERROR_NOT_ACCEPTABLE,
					resourceManager.getMessage(
							"SimpleAlgorithmResultResourceBase."
									+ "getUrlParamObject.mediaType.notSupported",
							mediaType.getName()));
		}

		Map<String, Class> needParamMap = createArithParamClassMappings();
		if (needParamMap == null) {
			return paramObjectMap;
		}

		Iterator<Map.Entry<String, Class>> iterator = needParamMap.entrySet()
				.iterator();
		if (iterator == null || !iterator.hasNext()) {
			return paramObjectMap;
		}

		while (iterator.hasNext()) {
			Map.Entry<String, Class> paramEntry = iterator.next();
			String key = paramEntry.getKey();
			Class valueClass = paramEntry.getValue();
			String value = urlParamMap.get(key);
			if (value == null) {
				paramObjectMap.put(key, null);
				continue;
			}
			Object object = decoder.toObject(value, valueClass);
			paramObjectMap.put(key, object);
		}

		return paramObjectMap;
	}

	/**
	 * Receives the decoded parameter map only after checkUrlParamValid has returned without
	 * throwing.
	 */
	protected abstract Object runArithMetic(Map<String, Object> paramObjectMap);

	protected abstract Map<String, Class> createArithParamClassMappings();

	/**
	 * HttpExceptions from decoding or validation pass through unchanged. Any other exception,
	 * including one thrown by runArithMetic, becomes a 400 carrying the original message and
	 * cause.
	 */
	@Override
	public Object getResourceContent() {
		Map<String, Object> paramsObjectMap = null;
		Object algorithmResult = null;
		try {
			paramsObjectMap = getUrlParamObject();
			checkUrlParamValid(paramsObjectMap);
			algorithmResult = runArithMetic(paramsObjectMap);
		} catch (HttpException e) {
			throw e;
		} catch (Exception e) {
			throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST,
					e.getMessage(), e);
		}

		return algorithmResult;
	}

	protected abstract void checkUrlParamValid(Map params);

	@Override
	public Object getChildResourceStatus(String childPublicResource) {
		return null;
	}

	/**
	 * Rejected with 405 using the same "post.method.notAllowed" message as createChild.
	 */
	@Override
	public void addResourceContent(Object content) {
		throw new HttpException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
				resourceManager.getMessage(
						"post.method.notAllowed",
						this.getResourceConfigID()));
	}

	@Override
	public void create(Object content) throws HttpException {
		// PUT creation and update both use the "put.method.notAllowed" message.
		throw new HttpException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
				resourceManager.getMessage(
						"put.method.notAllowed",
						this.getResourceConfigID()));
	}

	@Override
	public PostResult createChild(Object content) throws HttpException {
		throw new HttpException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
				resourceManager.getMessage(
						"post.method.notAllowed",
						this.getResourceConfigID()));
	}

	@Override
	public void doDelete() throws HttpException {
		throw new HttpException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
				resourceManager.getMessage(
						"delete.method.notAllowed",
						this.getResourceConfigID()));
	}

	@Override
	public Object getRequestEntityObject() throws HttpException {
		return null;
	}

	@Override
	public abstract boolean isResourceExist();

	@Override
	public boolean isUpdate() {
		return true;
	}

	@Override
	public void update(Object content) throws HttpException {
		throw new HttpException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
				resourceManager.getMessage(
						"put.method.notAllowed",
						this.getResourceConfigID()));
	}

	@Override
	public boolean isAddContent() {
		return false;
	}

	@Override
	public RequestEntityParamInfo getRequestEntityParamInfo(Method method) {
		return null;
	}
}
