/*
 * Base class for JAX-RS resources built on template-enabled encoding. It reflects over JAX-RS
 * annotations to find which HTTP methods and URL postfixes a resource supports, and it reads
 * per-request switches from the query string. POST is implemented by calling the overridable
 * createChild and storing the result in the TempObjRepository. The servlet config arrives by
 * injection into setServletConfig and is kept both on the instance and in a thread-local. That
 * config is the key to the InterfaceContext and JaxrsApplication held as servlet-context
 * attributes. Asynchronous POSTs run on one static pool of ten threads shared by all subclasses.
 */
package com.torrerio.services.rest.resources;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.google.common.collect.Maps;
import com.torrerio.services.InterfaceContext;
import com.torrerio.services.rest.HttpError;
import com.torrerio.services.rest.JaxrsApplication;
import com.torrerio.services.rest.JaxrsConfigForJersey;
import com.torrerio.services.rest.JaxrsResponseBuilder;
import com.torrerio.services.rest.MethodResult;
import com.torrerio.services.rest.PostResultType;
import com.torrerio.services.rest.TempObjRepository;
import com.torrerio.services.rest.commontypes.ChildResourceInfo;
import com.torrerio.services.rest.encoders.TemplateEnabledResource;
import com.torrerio.services.rest.util.HttpUtil;
import com.torrerio.services.rest.util.RestConstants;
import com.torrerio.services.rest.util.UrlpostfixMapping;
import com.torrerio.services.util.ResourceManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

@Produces("*/*")
@Consumes("*/*")
public abstract class JaxrsResourceBase extends TemplateEnabledResource {

	/**
	 * Built once at class load with the JVM default locale; the logger's localized messages go
	 * through it.
	 */
	private static IMessageConveyor messageConveyor = new MessageConveyor(
			Locale.getDefault());
	private static LocLoggerFactory locLoggerFactory = new LocLoggerFactory(
			messageConveyor);
	/**
	 * Fixed pool of ten threads shared by every instance of every subclass; when all ten are busy,
	 * further asynchronous POST work waits in the pool's queue.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(10);
	private static LocLogger logger = locLoggerFactory.getLocLogger(JaxrsResourceBase.class);

	/**
	 * Message bundle under "resource/rest" that supplies the error and log texts looked up by key
	 * below.
	 */
	private ResourceManager resourceManager = new ResourceManager(
			"resource/rest");
	/**
	 * Filled by the first getUrlParameters call and returned by every later call on this instance,
	 * whatever request is passed then.
	 */
	private Map<String, String> urlParametersCache;

	private ServletConfig servletConfig;

	/**
	 * Fallback for getServletConfig when the instance field is null; clearThreadLocal removes it
	 * so a reused thread does not carry a config into the next request.
	 */
	protected final static ThreadLocal<ServletConfig> currentServletConfig = new ThreadLocal<ServletConfig>();

	private TempObjRepository tempObjRepository;

	public JaxrsResourceBase() {
		// Post and saveTempObj store their results in this repository.
		tempObjRepository = TempObjRepository.getInstance();
		setCurrent(this);
	}

	@Override
	public void clearThreadLocal() {
		// Removes this class's thread-local before the parent clears its own.
		currentServletConfig.remove();
		super.clearThreadLocal();
	}

	@Override
	public Map<String, Object> getCustomVariables() {
		// A new empty map on each call, so subclasses that do not override this add no variables.
		return Maps.newHashMap();
	}

	/**
	 * Ensures a trailing slash, e.g. ".../maps" becomes ".../maps/", so a child name can be
	 * appended directly; a null request gives null.
	 */
	protected String getResourceURL(HttpServletRequest request) {
		String resourceURL = null;
		if (request != null) {
			resourceURL = request.getRequestURL().toString();
			if (!resourceURL.endsWith("/")) {
				resourceURL = resourceURL + "/";
			}
		}
		return resourceURL;
	}

	@Override
	public List<String> getSupportedMethods() {
		List<String> methods = new ArrayList<String>();
		Method[] methodList = this.getClass().getMethods();
		for (Method m : methodList) {
			String httpMethodName = getHttpMethod(m);
			if (httpMethodName != null && !methods.contains(httpMethodName)) {
				methods.add(httpMethodName);
			}
		}
		if (!methods.contains("HEAD")) {
			methods.add("HEAD");
		}
		return methods;
	}

	@Override
	public List<String> getSuppportedUrlPostfixForGet(ServletConfig
			servletConfig) {
		List<String> typeString = new ArrayList<String>();
		String[] supportMediaTypes = getResouceSuppportedUrlPostfix();
		if (supportMediaTypes == null) {
			return null;
		}

		List<String> systemEncoderClasses = getSystemEncoderClassesSuppportedUrlPostfix(servletConfig);
		if (systemEncoderClasses.isEmpty()) {
			return null;
		}

		for (String systemEncoderClass : systemEncoderClasses) {
			for (String mediaType : supportMediaTypes) {
				if (mediaType.contains("*/")) {
					String type = mediaType.substring(mediaType.indexOf("/") + 1,
							mediaType.length());
					if (type.contains("*")) {
						typeString.add(systemEncoderClass);
					} else if (systemEncoderClass.contains(type)) {
						typeString.add(systemEncoderClass);
					}
				} else if (mediaType.equals(systemEncoderClass)) {
					typeString.add(systemEncoderClass);
				}
			}
		}
		List<String> postfix = new ArrayList<String>();

		for (String str : typeString) {

			// text/plain maps to the "rjson" postfix instead of going through UrlpostfixMapping.
			if (str.equals("text/plain")) {
				postfix.add("rjson");
				continue;
			}
			List<String> postfixes = UrlpostfixMapping.getPostfixs(str);

			// With no mapping, a full media type is only logged at debug level and yields no
			// postfix. A value without a slash is used whole, because lastIndexOf returns -1 and
			// the substring starts at 0.
			if (postfixes == null || postfixes.size() == 0) {
				if (str.contains("/")) {
					logger.debug(resourceManager
							.getMessage(
									"JaxrsResourceBase.getSuppportedUrlPostfixForGet.mappingMediaType.failed",
									str));
				} else {
					postfix.add(str.substring(str.lastIndexOf('/') + 1,
							str.length()));
				}
			} else {
				// Only the first registered postfix for a media type is offered.
				postfix.add(postfixes.get(0));
			}
		}
		return postfix;
	}

	protected String getHttpMethod(Method method) {
		if (method.getAnnotation(javax.ws.rs.Path.class) != null) {
			return null;
		}
		if (method.getAnnotation(GET.class) != null) {
			return "GET";
		} else if (method.getAnnotation(POST.class) != null) {
			return "POST";
		} else if (method.getAnnotation(PUT.class) != null) {
			return "PUT";
		} else if (method.getAnnotation(DELETE.class) != null) {
			return "DELETE";
		} else if (method.getAnnotation(HEAD.class) != null) {
			return "HEAD";
		}
		return null;
	}

	private Method findGetMethod(Class clazz) {
		Method getMethod = null;
		Method[] methodList = clazz.getMethods();
		for (Method m : methodList) {
			if (m.getAnnotation(GET.class) != null
					&& m.getAnnotation(javax.ws.rs.Path.class) == null) {
				getMethod = m;
				break;
			}
		}
		return getMethod;
	}

	public LocLogger getLocLogger() {
		return logger;
	}

	public static ExecutorService getExecutorService() {
		return executorService;
	}

	/**
	 * True only when the query has asynchronousReturn equal to "true" in any letter case; any
	 * other value, or no value, gives false.
	 */
	protected boolean isAsynchronizedReturn(HttpServletRequest request) {
		Map<String, String> maps = getUrlParameters(request);

		if (maps.containsKey("asynchronousReturn")) {
			String str = maps.get("asynchronousReturn");
			if (str != null && str.equalsIgnoreCase("true")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same rule as isAsynchronizedReturn, applied to the returnContent parameter.
	 */
	protected boolean returnContent(HttpServletRequest request) {
		Map<String, String> maps = getUrlParameters(request);

		if (maps.containsKey("returnContent")) {
			String str = maps.get("returnContent");
			if (str != null && str.equalsIgnoreCase("true")) {
				return true;
			}
		}
		return false;
	}

	protected Map<String, String> getUrlParameters(HttpServletRequest request) {
		if (urlParametersCache != null) {
			return urlParametersCache;
		}

		Map<String, String> map = HttpUtil.getURLParameters(request
				.getQueryString());
		this.urlParametersCache = map;
		return map;
	}

	/**
	 * Handles a POST in one of three ways, chosen by query parameters. With
	 * asynchronousReturn=true it reserves an ID, answers at once with that ID's location, and runs
	 * createChild on the shared pool. Otherwise createChild runs inline, and the response carries
	 * either the result itself with status 201 (returnContent=true) or the ID and location under
	 * which the result was saved.
	 */
	public Response Post(@Context HttpServletRequest request,
			final Map<String, Object> params, final String algorithmName) {
		final TempObjRepository repository = getRepository();
		final String postUrl = request.getRequestURL().toString();
		boolean isAsynchronizedReturn = isAsynchronizedReturn(request);
		// Read before branching so the background task saves with the same hold time.
		final double holdTime = getTempResourceHoldTime(request,
				getInterfaceContext());

		if (isAsynchronizedReturn) {
			MethodResult methodResult = new MethodResult();
			methodResult.setSucceed(true);
			methodResult
					.setPostResultType(PostResultType.createAsynchronizedResource);

			// The ID is reserved before the task is submitted, so the location returned to the
			// client exists before the work finishes.
			final String asyncID = repository.getAsynchronizedID(algorithmName);
			methodResult.setNewResourceID(asyncID);
			methodResult.setNewResourceLocation(createChildResourceLocation(
					"POST", postUrl, asyncID));

			executorService.submit(new Runnable() {

				@Override
				public void run() {
					// Every outcome is saved under the reserved ID. On success the result is
					// saved, IllegalArgumentException and IllegalStateException are saved as they
					// are, and any other exception is wrapped in an IllegalStateException that
					// keeps it as the cause.
					try {
						Object result = createChild(params);
						repository.saveSynchronizedItem(algorithmName, params,
								result, holdTime, asyncID);
					} catch (IllegalArgumentException e) {
						repository.saveSynchronizedItem(algorithmName, params,
								e, holdTime, asyncID);
					} catch (IllegalStateException e) {
						MethodResult methodResult = new MethodResult();
						methodResult.setSucceed(false);
						methodResult.setError(new HttpError(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()));
						methodResult
								.setPostResultType(PostResultType.CreateChild);
						methodResult.setNewResourceID(asyncID);
						methodResult.setNewResourceLocation(postUrl + "/"
								+ asyncID);
						repository.saveSynchronizedItem(algorithmName, params,
								e, holdTime, asyncID);
					} catch (Exception e) {
						repository.saveSynchronizedItem(algorithmName, params,
								new IllegalStateException(e.getMessage(), e),
								holdTime, asyncID);
					}
				}
			});

			return getResponseBuilder().newResponse(methodResult);
		} else {
			MethodResult methodResult = new MethodResult();
			methodResult.setSucceed(true);
			methodResult.setPostResultType(PostResultType.CreateChild);

			Object result = createChild(params);

			// With returnContent=true the result goes straight into the response and nothing is
			// stored in the repository.
			if (returnContent(request)) {
				return getResponseBuilder().newResponse(result, Response.Status.CREATED.getStatusCode());
			} else {
				String resourceId = repository.saveParamResultEntity(algorithmName, params, result,
						holdTime);
				methodResult.setNewResourceID(resourceId);
				String resourceLocation = createChildResourceLocation("POST",
						postUrl, resourceId);
				methodResult.setNewResourceLocation(resourceLocation);
				return getResponseBuilder().newResponse(methodResult);
			}
		}
	}

	/**
	 * Stores a result the same way the synchronous POST does and returns its new resource ID.
	 */
	protected String saveTempObj(final String algorithmName,
			final Map<String, Object> params, Object tempObj,
			final double holdTime) {
		return getRepository().saveParamResultEntity(algorithmName, params,
				tempObj, holdTime);
	}

	public JaxrsResponseBuilder getResponseBuilder() {
		return new JaxrsResponseBuilder();
	}

	/**
	 * The default returns null, and Post then saves or returns that null as the result.
	 */
	public Object createChild(Map<String, Object> params) {
		return null;
	}

	protected TempObjRepository getRepository() {
		return tempObjRepository;
	}

	/**
	 * Joins the parent URI and the ID with a slash, e.g. ".../jobs" and "42" give ".../jobs/42".
	 */
	protected String createChildResourceLocation(String method,
			String parentResourceUri, String newResourceID) {
		return parentResourceUri + "/" + newResourceID;
	}

	/**
	 * Returns null instead of throwing when the servlet config is missing or the lookup in
	 * getInterfaceContext(ServletConfig) fails.
	 */
	public InterfaceContext getInterfaceContext() {
		InterfaceContext result = null;
		ServletConfig servletConfig = getServletConfig();
		try {
			result = getInterfaceContext(servletConfig);
		} catch (Exception e) {
			// no usable context: callers get null
		}
		return result;
	}

	/**
	 * Looks up the servlet-context attribute named by the servlet name plus "InterfaceContext",
	 * e.g. servlet "rest" gives "restInterfaceContext". A null config or servlet name raises
	 * IllegalStateException. A null servlet context, or an attribute that is absent or not an
	 * InterfaceContext, raises IllegalArgumentException.
	 */
	public InterfaceContext getInterfaceContext(ServletConfig servletConfig) {
		if (servletConfig == null) {
			throw new IllegalStateException(resourceManager.getMessage(
					"JaxrsResourceBase.getInterfaceContext.argument."
							+ "servletConfig.null", getClass()
							.getCanonicalName()));
		} else {
			if (servletConfig.getServletName() == null) {
				throw new IllegalStateException(resourceManager.getMessage(
						"JaxrsResourceBase.getInterfaceContext."
								+ "getServletName.null", getClass()
								.getCanonicalName()));
			} else {
				String name = (new StringBuilder()).append(
						servletConfig.getServletName()).append(
						"InterfaceContext").toString();
				ServletContext servletContext = servletConfig
						.getServletContext();
				if (servletContext == null) {
					throw new IllegalArgumentException(resourceManager.getMessage(
							"JaxrsResourceBase.getInterfaceContext."+
							"getServletContext.null", getClass().getCanonicalName()));
				}
				Object obj = servletContext.getAttribute(name);
				if (obj instanceof InterfaceContext) {
					return (InterfaceContext) obj;
				} else {
					throw new IllegalArgumentException(resourceManager.getMessage(
							"JaxrsResourceBase.getInterfaceContext."+
						"notInterfaceContext", getClass().getCanonicalName(),
					name));
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	protected List<String> getSystemEncoderClassesSuppportedUrlPostfix(
			ServletConfig servletConfig) {
		List<String> mediaTypesList = new ArrayList<String>();
		Set<Class<?>> allClasses = ((JaxrsApplication) servletConfig
				.getServletContext().getAttribute(
						servletConfig.getServletName()
								+ "jaxrsApplicationObject")).getClasses();
		Iterator<Class<?>> it = allClasses.iterator();
		while (it.hasNext()) {
			@SuppressWarnings("unchecked")
			Class<Object> clazz = (Class<Object>) it.next();
			String[] providerProducesList = null;
			Provider providerAnno = clazz.getAnnotation(Provider.class);
			Produces prodAnno = clazz.getAnnotation(Produces.class);
			if (providerAnno != null && prodAnno != null) {
				providerProducesList = prodAnno.value();
			}

			String[] providerGetMethodProducesList = null;
			Method method = findGetMethod(clazz);

			if (providerAnno != null && prodAnno != null && method != null) {
				Produces annotation = method.getAnnotation(Produces.class);
				if (annotation != null) {
					providerGetMethodProducesList = annotation.value();
				}
			}

			String[] result = null;
			if (providerGetMethodProducesList == null) {
				result = providerProducesList;
			} else {
				result = providerGetMethodProducesList;
			}
			// Classes lacking either annotation arrive here with null and are skipped.
			if (result == null) {
				continue;
			}
			for (int i = 0; i < result.length; i++) {
				mediaTypesList.add(result[i]);
			}
		}
		return mediaTypesList;
	}

	protected String[] getResouceSuppportedUrlPostfix() {
		Class<?> thisClazz = this.getClass();

		String[] producesAnnotationList = null;
		Produces produces = thisClazz.getAnnotation(Produces.class);

		if (produces != null) {
			producesAnnotationList = produces.value();
		}
		Method method = findGetMethod(thisClazz);

		if (method != null) {
			Produces methodProduces = method.getAnnotation(Produces.class);
			if (methodProduces != null) {
				producesAnnotationList = methodProduces.value();
			}
		}

		return producesAnnotationList;
	}

	/**
	 * Starts from RestConstants.DEFAULT_HOLDTIME and replaces it with the configured default when
	 * the JaxrsConfigForJersey value is non-zero. HttpUtil then combines that default with the
	 * query parameters.
	 */
	protected double getTempResourceHoldTime(HttpServletRequest request,
			InterfaceContext interfaceContext) {
		double defaultHoldTime = RestConstants.DEFAULT_HOLDTIME;
		if (interfaceContext != null) {
			JaxrsConfigForJersey config = interfaceContext
					.getConfig(JaxrsConfigForJersey.class);
			if (config != null && config.getDefaultHoldTime() != 0) {
				defaultHoldTime = config.getDefaultHoldTime();
			}
		}
		return HttpUtil.getTempObjHoldTime(defaultHoldTime,
				getUrlParameters(request));
	}


	@Context
	public void setServletConfig(@Context ServletConfig servletConfig) {
		this.servletConfig = servletConfig;
		currentServletConfig.set(servletConfig);
	}

	/**
	 * Adds CORS headers when the JaxrsConfigForJersey has a non-blank allow-origin. If the servlet
	 * config is not yet available, getInterfaceContext yields null and no header is set.
	 */
	@Context
	public void setHttpServletResponse(@Context HttpServletResponse response) {
		InterfaceContext interfaceContext = getInterfaceContext();
		if (interfaceContext == null) {
			return;
		}

		Object config = interfaceContext
				.getConfig(Object.class);
		if (config instanceof JaxrsConfigForJersey) {
			String headerAllowOrigin = ((JaxrsConfigForJersey) config)
					.getAccessControlAllowOrigin();
			if (StringUtils
					.isNotBlank(headerAllowOrigin)) {
				response.setHeader("Access-Control-Allow-Origin",
						headerAllowOrigin);
				response.setHeader(
						"Access-Control-Allow-Methods",
						"GET,HEAD,POST,PUT,DELETE,OPTIONS");
			}
		}
	}

	/**
	 * Prefers the injected field and falls back to the current thread's value.
	 */
	public ServletConfig getServletConfig() {
		ServletConfig result = servletConfig;
		if (result == null) {
			result = currentServletConfig.get();
		}

		return result;
	}

	protected List<ChildResourceInfo> getChildResources(
			HttpServletRequest request, String[] childResourceNames) {
		String strUrl = request.getRequestURL().toString();
		return getChildResources(strUrl, childResourceNames);
	}

	/**
	 * e.g. ".../maps" with {"a","b"} gives paths ".../maps/a" and ".../maps/b"; an empty array
	 * yields an empty list.
	 */
	protected List<ChildResourceInfo> getChildResources(String strUrl,
			String[] childResourceNames) {
		if (!strUrl.endsWith("/")) {
			strUrl = strUrl + "/";
		}

		List<ChildResourceInfo> childResources = new ArrayList<ChildResourceInfo>();
		for (String resourceName : childResourceNames) {
			ChildResourceInfo childResourceInfo = new ChildResourceInfo();
			childResourceInfo.name = resourceName;
			childResourceInfo.path = strUrl + resourceName;
			childResources.add(childResourceInfo);
		}

		return childResources;
	}
}
