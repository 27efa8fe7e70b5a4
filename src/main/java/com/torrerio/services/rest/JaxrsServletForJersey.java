/*
 * Serves JAX-RS requests by passing each one to a lazily built Jersey ServletContainer through a
 * wrapper that lets a _method query parameter override the HTTP method, lets a GET carry a PUT or
 * POST entity in its query string, and turns a postfix on the last path segment (such as .json)
 * into the Accept type while removing it from the URI. The container, its config, the application
 * settings and the InterfaceContext live in ServletContext attributes keyed by this servlet's id,
 * which is how the setters, getServletContainer and destroy share state. The application must be
 * set before the first request, because the container is then built once and reused.
 */
package com.torrerio.services.rest;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.google.common.collect.Sets;
import com.torrerio.services.InterfaceContext;
import com.torrerio.services.InterfaceContextAware;
import com.torrerio.services.interfaces.Protocol;
import com.torrerio.services.rest.encoders.TemplateEnabledResource;
import com.torrerio.services.rest.util.HttpUtil;
import com.torrerio.services.rest.util.JarResourceFinder;
import com.torrerio.services.rest.util.UrlpostfixMapping;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Application;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * 使用jersey实现的jaxrs
 *
 */
@Protocol(names = { "Jaxrs" })
public class JaxrsServletForJersey extends HttpServlet implements InterfaceContextAware {
	private static final long serialVersionUID = 6804787712532383763L;
	// Prefix of the key passed with the repository to SubsectionRequestTool; the full key adds the
	// postfix-stripped URI and the effective method, joined by !!.
	private static final String REQUESTENTITY_SAVEKEY = "requestEntitySaveKey";
    // These attribute-name suffixes are always prefixed with id, so several instances of this
    // servlet in one context keep separate application settings.
    private static final String JAXRS_APPLICATION = "com.torrerio.services.restsdk.jaxrsappforjersey";
    private static final String JAXRS_APPLICATION_NAME = "com.torrerio.services.restsdk.jaxrsapppnameforjersey";
    // Used by getJaxrsApplicationName when there is no servlet config or no String name has been
    // stored.
    private static final String DEFAULT_JAXRS_APPLICATION_NAME = "com.torrerio.services.rest.JaxrsApplication";
    private static final String ServletContainer_SAVEKEY = "ServletContainer";
    private static final com.torrerio.services.util.ResourceManager message = new com.torrerio.services.util.ResourceManager("resource/rest");
    private static final LocLogger locLogger = LogUtil.getLocLogger(JaxrsServletForJersey.class, message);

    // Set from Tool.getRandom() through Math.abs; it prefixes every ServletContext attribute key
    // this class writes and is also reported to Jersey as the servlet name.
    private final String id;
    // Guards only container creation; reads of the container attribute happen outside it, as the
    // first half of the double check in getServletContainer.
    private final Object createLock = new Object();

    public JaxrsServletForJersey() {
        this.id = String.valueOf(Math.abs(Tool.getRandom()));
    }

    @Override
    public InterfaceContext getInterfaceContext() {
        // Delegates to HttpUtil with this instance's id, so the context is found through the same
        // id-based scheme as the other attributes.
        return HttpUtil.getInterfaceContext(id, getServletContext());
    }

    @Override
    public void setInterfaceContext(InterfaceContext interfaceContext) {
        HttpUtil.setInterfaceContext(id, interfaceContext, getServletContext());
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Builds the container on the first request; the IllegalStateException thrown by a failed
        // init is outside the try and propagates to the caller.
        ServletContainer servletContainer = getServletContainer();
        try {
            servletContainer.service(createRequestWrapper(request), response);
        } catch (RequestNotCompleteException e) {
            // A tunnelled GET whose query string is not yet complete gets 200 and never reaches
            // Jersey.
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (IllegalArgumentException e) {
            // Covers both the NumberFormatException wrapped by setMockRequestEntity and any
            // IllegalArgumentException thrown inside Jersey's service call.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } finally {
            // 清空线程模板内容
            if (TemplateEnabledResource.getCurrent() != null) {
                // Runs in finally so template state set during this request, even a failed one, is
                // not left on the thread for the next request it handles.
                TemplateEnabledResource.getCurrent().clearThreadLocal();
            }
        }
        // Reads the original request's query string, not the wrapper's rebuilt one.
        String queryString = request.getQueryString();
        Map<String, String> urlParamMap = new HashMap<String, String>();
        if (queryString != null) {
            urlParamMap = HttpUtil.getURLParameters(queryString);
        }
        // Example: ?debug=TRUE sets 200 after Jersey has finished; per the servlet API this
        // replaces an error status only if the response is not yet committed.
        if (urlParamMap.containsKey("debug") && urlParamMap.get("debug").equalsIgnoreCase("true")) {
            // debug模式下将状态码设置为200
            response.setStatus(HttpServletResponse.SC_OK);
        }

        // Logged with the original URI and method, before any postfix stripping or _method
        // override.
        String requestURI = request.getRequestURI();
        String requestMethod = request.getMethod();
        String[] msgArgs = { requestURI, requestMethod };
        locLogger.debug(message.getMessage("requestEntity", msgArgs));
    }

    @Override
    public void destroy() {
        // The container is destroyed before its config releases the wrapped ServletConfig, and
        // only then are the two context attributes removed.
        ServletContainer servletContainer = getServletContainer();
        if (servletContainer != null) {
            servletContainer.destroy();
        }
        JerseyServletConfig config = (JerseyServletConfig) getServletContext().getAttribute(id + "ServletConfig");
        if (config != null) {
            config.destroy();
        }
        getServletContext().removeAttribute(id + "ServletConfig");
        getServletContext().removeAttribute(id + ServletContainer_SAVEKEY);

        super.destroy();
    }

    // When the decoded query string holds _method, its value becomes the method Jersey sees; only
    // a real GET claiming PUT or POST also has its body and parameters rebuilt. Example: GET
    // ...?_method=DELETE is dispatched as DELETE with the original body and parameters.
    protected RequestWrapper createRequestWrapper(HttpServletRequest request) throws RequestNotCompleteException {
        RequestWrapper requestWrapper = new RequestWrapper(request);
        String mockMethod = getURLQueryParamValue(request, "_method");

        // 需要设置mock方法
        if (mockMethod != null) {
            requestWrapper.setMockMethod(mockMethod);
            // The comparison is case-sensitive: _method=post changes the method to post but skips
            // the entity rebuild.
            if ((StringUtils.equals("PUT", mockMethod) || StringUtils.equals("POST", mockMethod)) && StringUtils.equals("GET", request.getMethod())) {
                setMockRequestEntity(requestWrapper);
            }
        }
        return requestWrapper;
    }

    // SubsectionRequestTool returns the assembled query string for the key, or null, which aborts
    // the request with RequestNotCompleteException. The requestEntity parameter is URL-decoded as
    // UTF-8 into the body, and every other parameter becomes a single-valued entry of the
    // replacement parameter map.
    protected void setMockRequestEntity(RequestWrapper request) throws RequestNotCompleteException {
        try {
            TempObjRepository tempReposity = TempObjRepository.getInstance();
            String requestURI = request.getRequestURI();

            // request is the wrapper, so the key uses the stripped URI and the _method value.
            // Example: /ctx/rest/items.json with _method=PUT gives
            // requestEntitySaveKey!!/ctx/rest/items!!PUT.
            String cacheKey = REQUESTENTITY_SAVEKEY + "!!" + requestURI + "!!" + request.getMethod();
            String reqStr = SubsectionRequestTool.getCompleteQueryString(tempReposity, request.getQueryString(), cacheKey);

            if (reqStr == null) {
                throw new RequestNotCompleteException();
            }

            Map<String, String> param = HttpUtil.getURLParameters(reqStr, false);

            String requestEntity = param.get("requestEntity");
            try {
                // A missing requestEntity, or a failed decode, leaves the body unset, so
                // getInputStream falls back to the real stream.
                request.setEntityText(requestEntity == null ? null : URLDecoder.decode(requestEntity, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                locLogger.warn(message.getMessage("decoderStringByUTF.failed"));
            }

            Map<String, String[]> paramMap = new HashMap<String, String[]>();
            for (Map.Entry<String, String> entry : param.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // This skip ignores case while the body lookup above does not, so requestentity is
                // dropped from the parameters without becoming the body.
                if ("requestEntity".equalsIgnoreCase(key)) {
                    continue;
                }
                paramMap.put(key, new String[] { value });
            }
            // From here on the parameter getters and getQueryString answer only from this map and
            // ignore the real query string.
            request.setParamMap(paramMap);
        } catch (NumberFormatException e) {
            // Mapped to 400 by service.
            throw new IllegalArgumentException(message.getMessage("parameter.illegal.isNotNumber"), e);
        }
    }

    // The whole query string is decoded before it is split into parameters; if decoding fails, the
    // raw string is parsed instead.
    protected String getURLQueryParamValue(HttpServletRequest req, String paramName) {
        String queryString = req.getQueryString();
        if (queryString != null) {
            try {
                queryString = URLDecoder.decode(queryString, "utf-8");
            } catch (UnsupportedEncodingException e) {
                locLogger.warn(message.getMessage("decoderStringByUTF.failed"));
            }
        }
        return HttpUtil.getURLParameters(queryString, null).get(paramName);
    }

    // The unsynchronized read skips the lock once the container exists, and the second read inside
    // the lock stops two first requests from each building one. The attribute is written only
    // after init succeeds, so a failed init is retried on the next call.
    protected ServletContainer getServletContainer() {
        if (getServletContext().getAttribute(id + ServletContainer_SAVEKEY) == null) {
            synchronized (createLock) {
                // doubleChecktoCreate
                if (getServletContext().getAttribute(id + ServletContainer_SAVEKEY) == null) {
                    setServletContainer(createServletContainer(getServletConfig()));
                }
            }
        }
        return (ServletContainer) getServletContext().getAttribute(id + ServletContainer_SAVEKEY);
    }

    private void setServletContainer(ServletContainer jerseyServlet) {
        getServletContext().setAttribute(id + ServletContainer_SAVEKEY, jerseyServlet);
    }

    // Falls back to the default name before init, when there is no ServletConfig, or when the
    // stored attribute is missing or not a String.
    protected String getJaxrsApplicationName() {
        ServletConfig servletConfig = getServletConfig();
        if (servletConfig == null) {
            return DEFAULT_JAXRS_APPLICATION_NAME;
        }
        Object application = servletConfig.getServletContext().getAttribute(id + JAXRS_APPLICATION_NAME);
        return application instanceof String ? (String) application : DEFAULT_JAXRS_APPLICATION_NAME;
    }

    // A null name is ignored, keeping any earlier value.
    public void setJaxrsApplicationName(String applicationName) {
        if (applicationName != null) {
            getServletContext().setAttribute(id + JAXRS_APPLICATION_NAME, applicationName);
        }
    }

    // Unlike the name setter, null is stored as given; a stored Application instance takes
    // precedence over any name when the container is built.
    public void setJaxrsApplication(Application applicationInstance) {
        getServletContext().setAttribute(id + JAXRS_APPLICATION, applicationInstance);
    }

    // clz must not be null; its binary name is what Jersey later receives through the
    // javax.ws.rs.Application init parameter.
    public void setJaxrsApplicationClass(Class<? extends Application> clz) {
        setJaxrsApplicationName(clz.getName());
    }

    // Request view handed to Jersey: it can replace the method, body and parameters, derives
    // Accept from the URL postfix, fills in Content-Type, and strips the postfix from the URI and
    // URL.
    protected static class RequestWrapper extends HttpServletRequestWrapper {
        /**
         * 用于本地化日志输出
         */
        IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());
        LocLoggerFactory loggerFactory = new LocLoggerFactory(messageConveyor);
        /**
         * A new conveyor, factory and logger are built for each wrapper, that is, for each
         * request.
         */
        LocLogger logger = loggerFactory.getLocLogger(this.getClass());

        private String entityText;
        private Map<String, String[]> paramMap;
        private String mockMethod;
        /**
         * Computed once at construction from the context path and the normalized servlet path;
         * getRequestURI and getRequestURL use it to detect a request for the servlet root.
         */
        private String basePath = getContextPath() + getServletPath();

        public RequestWrapper(HttpServletRequest request) {
            super(request);
        }

        public void setParamMap(Map<String, String[]> paramMap) {
            this.paramMap = paramMap;
        }

        @Override
        public String getHeader(String name) {
            // Accept and Content-Type are always synthesized, so an explicit Accept header is
            // ignored in favour of the URL postfix.
            logger.debug("http head : " + name);
            if (name.equalsIgnoreCase("Accept")) {
                return resolveAcceptType();
            }
            if (name.equalsIgnoreCase("Content-Type")) {
                return resolveContentType();
            }

            return super.getHeader(name);
        }

        @Override
        public Enumeration<String> getHeaders(String name) {
            logger.debug("http head : " + name);
            // Exactly one synthesized value is returned for these two names, matching getHeader.
            List<String> list = new ArrayList<String>();
            if (name.equalsIgnoreCase("Accept")) {
                list.add(resolveAcceptType());
                return new IteratorWrapper<String>(list.iterator());
            }
            if (name.equalsIgnoreCase("Content-Type")) {
                list.add(resolveContentType());
                return new IteratorWrapper<String>(list.iterator());
            }

            return super.getHeaders(name);
        }

        @Override
        public Enumeration<String> getHeaderNames() {
            // Names are collected into a set, so duplicate names collapse.
            Set<String> headers = Sets.newHashSet();
            Enumeration<String> names = super.getHeaderNames();
            boolean isExistAccept = false;
            boolean isExistContentType = false;
            if (names != null) {
                while (names.hasMoreElements()) {
                    String name = names.nextElement();
                    isExistAccept = isExistAccept || "accept".equalsIgnoreCase(name);
                    isExistContentType = isExistContentType || "content-type".equalsIgnoreCase(name);
                    headers.add(name);
                }
            }
            String method = getMethod();
            // Uses the effective method, so a GET tunnelled as POST or PUT also lists
            // Content-Type; Accept is listed whenever it is absent because getHeader always
            // supplies one.
            if (!isExistContentType && ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method))) {
                headers.add("Content-Type");
            }
            if (!isExistAccept) {
                headers.add("Accept");
            }
            return new IteratorWrapper<String>(headers.iterator());
        }

        @Override
        public String getMethod() {
            if (mockMethod != null) {
                return mockMethod;
            }

            return super.getMethod();
        }

        @Override
        public String getQueryString() {
            // With a replacement map the string is rebuilt in the map's iteration order, values
            // written as stored without re-encoding and each pair followed by &. Example:
            // {a:[1,2]} gives a=1&a=2&.
            if (paramMap == null) {
                return super.getQueryString();
            }
            Iterator<Map.Entry<String, String[]>> entryIterator = paramMap.entrySet().iterator();
            StringBuilder sb = new StringBuilder();
            while (entryIterator.hasNext()) {
                Map.Entry<String, String[]> entry = entryIterator.next();
                String key = entry.getKey();
                String[] values = entry.getValue();
                if (key == null || values == null) {
                    continue;
                }
                for (String value : values) {
                    if (value == null) {
                        continue;
                    }
                    sb.append(key);
                    sb.append('=');
                    sb.append(value);
                    sb.append('&');
                }
            }
            return sb.toString();
        }

        @Override
        public String getRequestURI() {
            // Example with basePath /ctx/rest: /ctx/rest/maps/world.json becomes
            // /ctx/rest/maps/world, and /ctx/rest becomes /ctx/rest/ with a trailing slash.
            String stripeUrlPostfixUri = stripUrlPostfix(super.getRequestURI());
            if (stripeUrlPostfixUri.endsWith(basePath) && (!"".equals(basePath))) {
                return stripeUrlPostfixUri + "/";
            }
            return stripeUrlPostfixUri;
        }

        @Override
        public StringBuffer getRequestURL() {
            // Same stripping as getRequestURI, but the slash is added only when the URL does not
            // already end with one.
            String stripedUrl = stripUrlPostfix(super.getRequestURL().toString());
            if (stripedUrl.endsWith(basePath) && (!"".equals(basePath)) && (!stripedUrl.endsWith("/"))) {
                stripedUrl += "/";
            }
            return new StringBuffer(stripedUrl);
        }

        @Override
        public String getServletPath() {
            // An empty servlet path stays empty, leaving basePath as just the context path;
            // otherwise a leading slash is ensured.
            String path = super.getServletPath();
            if ("".equals(path)) {
                return path;
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            return path;
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            // When a tunnelled body exists, the real stream is closed and Jersey instead reads the
            // UTF-8 bytes of entityText.
            ServletInputStream servletInputStream = super.getInputStream();
            if (entityText != null) {
                if (servletInputStream != null) {
                    servletInputStream.close();
                    servletInputStream = null;
                }
                return new MyServletInputStream(entityText.getBytes("utf-8"));
            }
            return servletInputStream;
        }

        @Override
        public String getParameter(String name) {
            if (paramMap == null) {
                return super.getParameter(name);
            }

            String[] values = paramMap.get(name);
            // A present key with an empty array yields the empty string, while an absent key
            // yields null.
            return values == null ? null : (values.length == 0 ? "" : values[0]);
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            if (paramMap == null) {
                return super.getParameterMap();
            }
            // Shallow copy: the map is new but the value arrays are shared with paramMap.
            return new HashMap<String, String[]>(paramMap);
        }

        @Override
        public Enumeration<String> getParameterNames() {
            if (paramMap == null) {
                return super.getParameterNames();
            }

            Iterator<String> nameIterator = paramMap.keySet().iterator();

            // Stack serves only as a Vector whose elements() gives the Enumeration the API
            // requires.
            Stack<String> names = new Stack<String>();
            while (nameIterator.hasNext()) {
                names.add(nameIterator.next());
            }

            return names.elements();
        }

        @Override
        public String[] getParameterValues(String name) {
            if (paramMap == null) {
                return super.getParameterValues(name);
            }

            String[] values = paramMap.get(name);

            // Unlike getParameterMap, the array is copied, so callers cannot alter the stored
            // values.
            return values == null ? null : (values.length == 0 ? new String[] {} : Arrays.copyOf(values, values.length));
        }

        public void setEntityText(String entityText) {
            this.entityText = entityText;
        }

        public void setMockMethod(String mockMethod) {
            this.mockMethod = mockMethod;
        }

        /**
         * Lookup order: the X-RequestEntity-ContentType header, that name as a query parameter,
         * the Content-Type header, then Content-Type as a query parameter. A missing value or any
         * form-urlencoded type becomes application/json. Query parameters come from this wrapper's
         * getQueryString, so from the replacement map when one is set.
         */
        private String resolveContentType() {
            String contentType = null;
            String[] headers = new String[] { "X-RequestEntity-ContentType", "Content-Type" };
            Map<String, String> queryMap = HttpUtil.getURLParameters(getQueryString());

            for (String header : headers) {
                contentType = super.getHeader(header);
                if (contentType != null) {
                    break;
                }
                contentType = queryMap.get(header);
                if (contentType != null) {
                    break;
                }
            }
            if (contentType == null || contentType.contains("application/x-www-form-urlencoded")) {
                contentType = "application/json";
            }

            return contentType;
        }

        private String resolveAcceptType() {
            // Reads the raw URI, since the overridden getRequestURI has already removed the
            // postfix.
            return resolveMediaType(super.getRequestURI(), "text/html");
        }

        /**
         * Example: /maps/world.json gives postfix json, looked up in UrlpostfixMapping with
         * application/json as the fallback when unmapped; /maps/world and /maps/v1.2 give
         * text/html and postfix html, because a missing postfix or one starting with a digit
         * counts as none.
         */
        private String resolveMediaType(String requestUri, String defaultMediaType) {
            String mediaType;
            String formatType = null;

            if (requestUri != null && requestUri.contains("/")) {
                requestUri = requestUri.substring(requestUri.lastIndexOf('/') + 1);
            }

            if (requestUri != null && requestUri.contains(".")) {
                formatType = requestUri.substring(requestUri.lastIndexOf('.') + 1).trim();
            }

            if ((formatType == null) || formatType.equals("") || formatType.matches("^\\d.*")) {
                mediaType = defaultMediaType;
                formatType = "html";
            } else {
                if (UrlpostfixMapping.getMediaType(formatType) != null) {
                    mediaType = UrlpostfixMapping.getMediaType(formatType);
                } else {
                    mediaType = "application/" + formatType;
                }
            }

            // These postfixes are requested under a different type than their name: rjson as
            // text/plain, ol3 and mbgl as text/html.
            if (mediaType.equals("application/rjson")) {
                mediaType = "text/plain";
            }

            if ("application/ol3".equals(mediaType) || "application/mbgl".equals(mediaType)) {
                mediaType = "text/html";
            }

            // Each Accept lookup writes the postfix here, so the urlPostfix attribute exists only
            // once Accept has been read.
            this.setAttribute("urlPostfix", formatType);

            return mediaType;
        }

        /**
         * Removes the last dot-suffix of the final path segment unless that suffix is empty or
         * starts with a digit. Example: /a/b.c.json becomes /a/b.c, while /a/v1.2 and /a/b. stay
         * unchanged.
         */
        private String stripUrlPostfix(String url) {
            String result = url;
            int slashIndex = url.lastIndexOf('/');
            String urlAfterLastSlash = url.substring(slashIndex + 1);
            if (urlAfterLastSlash.indexOf('.') != -1 && !urlAfterLastSlash.endsWith((".")) && !urlAfterLastSlash.substring(urlAfterLastSlash.lastIndexOf('.') + 1).matches("^\\d.*")) {
                result = url.substring(0, slashIndex + 1 + urlAfterLastSlash.lastIndexOf('.'));
            }
            return result;
        }

    }

    // In-memory body for a tunnelled entity; isFinished is true once no bytes remain, and isReady
    // is always true because reading a byte array never blocks.
    private static class MyServletInputStream extends ServletInputStream {
        private ByteArrayInputStream byteStream;

        private MyServletInputStream(byte[] bytes) {
            byteStream = new ByteArrayInputStream(bytes);
        }

        @Override
        public int read() throws IOException {
            return byteStream.read();
        }

        @Override
        public void close() {
            // super.close() runs only if closing the byte stream does not throw.
            try {
                byteStream.close();
                super.close();
            } catch (IOException e) {
                locLogger.warn(e.getMessage(), e);
            }
        }

        @Override
        public boolean isFinished() {
            if (byteStream.available() < 1) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
        }

    }

    // Checked signal that the tunnelled query string is not yet complete; service answers it with
    // 200.
    protected static class RequestNotCompleteException extends Exception {
        private static final long serialVersionUID = -3955859336962605558L;

        public RequestNotCompleteException() {
            super();
        }

    }

    // Adapts an Iterator to the Enumeration type that the servlet header and init-parameter
    // methods return.
    private static class IteratorWrapper<T> implements Enumeration<T> {

        private Iterator<T> iterator;

        public IteratorWrapper(Iterator<T> pIterator) {

            iterator = pIterator;
        }

        @Override
        public boolean hasMoreElements() {

            return iterator.hasNext();
        }

        @Override
        public T nextElement() {

            return iterator.next();
        }

    }


    // ServletConfig given to Jersey: it reports the servlet id as its name and layers extra init
    // parameters, such as javax.ws.rs.Application, beneath the wrapped config's own.
    public static class JerseyServletConfig implements ServletConfig {
        private ServletConfig servletConfig;
        private String servletId;
        /**
         * A ConcurrentHashMap, so addInitParameter throws NullPointerException for a null key or
         * value.
         */
        private Map<String, String> initParameters = new ConcurrentHashMap<String, String>();

        public JerseyServletConfig(ServletConfig servletConfig, String servletID) {
            this.servletConfig = servletConfig;
            this.servletId = servletID;
        }

        public void addInitParameter(String key, String value) {
            initParameters.put(key, value);
        }

        @Override
        public String getServletName() {
            return servletId;
        }

        public ServletContext getServletContext() {
            return servletConfig.getServletContext();
        }

        @Override
        public String getInitParameter(String name) {
            // The wrapped config wins; an added parameter is used only when the wrapped config has
            // no value for the name.
            String result = servletConfig.getInitParameter(name);
            return result != null ? result : initParameters.get(name);
        }

        @Override
        public Enumeration<String> getInitParameterNames() {
            // Added names come first, then wrapped names; a name present in both appears twice.
            List<String> names = new ArrayList<String>();
            names.addAll(initParameters.keySet());
            Enumeration<String> servletParameterNames = servletConfig.getInitParameterNames();
            if (servletParameterNames != null) {
                while (servletParameterNames.hasMoreElements()) {
                    names.add(servletParameterNames.nextElement());
                }
            }
            return new IteratorWrapper<String>(names.iterator());
        }

        /**
         * After this, getServletContext and the init-parameter methods can no longer reach a
         * wrapped config.
         */
        public void destroy() {
            servletConfig = null;
        }
    }

    // If no InterfaceContext is set and an interfaceContextClass init parameter names one, it is
    // created first via its first public constructor with configPath and null. A stored
    // Application instance is converted to Jersey's resource config; otherwise a no-argument
    // container gets the application class name through the javax.ws.rs.Application init
    // parameter.
    private ServletContainer createServletContainer(ServletConfig servletConfig) {
        JerseyServletConfig jerseyConfig = newJerseyServletConfig(servletConfig);
        String interfaceContextClass = servletConfig.getInitParameter("interfaceContextClass");
        if (getInterfaceContext() == null && interfaceContextClass != null) {
            try {
                // no request yet: the base URL is not known
                setInterfaceContext((InterfaceContext) Class.forName(interfaceContextClass).getConstructors()[0].newInstance(servletConfig.getInitParameter("configPath"), null));
            } catch (Exception e) {
                // A failed reflective creation is only logged, and the container is still built
                // without an InterfaceContext.
                locLogger.warn(message.getMessage("JaxrsServletForJersey.interfaceContext.initFailed", interfaceContextClass), e);
            }
        }
        Application application = getJaxrsApplication();
        ServletContainer container;
        if (application == null) {
            container = new ServletContainer();
            jerseyConfig.addInitParameter("javax.ws.rs.Application", getJaxrsApplicationName());
        } else {
            container = new ServletContainer(JaxrsApplication.toJerseyResourceConfig(application));
        }

        // Stored before init, so the config attribute exists even when init fails.
        getServletContext().setAttribute(id + "ServletConfig", jerseyConfig);
        try {
            container.init(jerseyConfig);
            // After init, the javax.ws.rs Application is unwrapped from Jersey's ResourceConfig
            // and published, along with the JarResourceFinder result for its class names, under
            // this id.
            Application jaxrsApplication = ((ResourceConfig) container.getConfiguration().getApplication()).getApplication();
            getServletContext().setAttribute(id + "jaxrsApplicationObject", jaxrsApplication);
            getServletContext().setAttribute(id + "resourceConfigList", new JarResourceFinder(jaxrsApplication.getClasses().stream().map(Class::getName).collect(Collectors.toList())).loadResource());
        } catch (ServletException e) {
            locLogger.warn(e.getMessage());
            // 未初始化的容器不保存，下次请求时重新创建
            throw new IllegalStateException(e.getMessage(), e);
        }
        return container;
    }

    // Returns null when nothing is stored or the attribute is not an Application, which selects
    // the class-name path.
    private Application getJaxrsApplication() {
        Object application = getServletContext().getAttribute(id + JAXRS_APPLICATION);
        return application instanceof Application ? (Application) application : null;
    }



    // Exposes the prefix needed to find this instance's context attributes.
    public String getId() {
        return id;
    }


    // Public and non-final, so a subclass can supply its own JerseyServletConfig.
    public JerseyServletConfig newJerseyServletConfig(ServletConfig servletConfig) {
    	return new JerseyServletConfig(servletConfig,id);
    }
}
