/*
 * Renders Java objects as HTML through FreeMarker templates, both as Restlet representations and
 * as the JAX-RS writer for text/html responses. Every object first passes through
 * toEncodableValue, which recursively turns collections, arrays, enums, strings and arbitrary
 * beans into maps, lists and scalars that templates can walk. On the JAX-RS path, writeTo wraps
 * that value in a request-derived data model, picks the template from MethodResult or a Template
 * annotation, sets the Content-Type and streams UTF-8 output. A fresh FreeMarker Configuration is
 * built on every call, with templates loaded from the classpath under /templates and plugin
 * variables shared. The templateName and expectedLanguage fields drive only createRepresentation;
 * writeTo resolves both per request.
 */
package com.torrerio.services.rest.encoders;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.google.common.base.Charsets;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.LayerCollection;
import com.torrerio.services.components.commontypes.PrjCoordSysType;
import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.MethodResult;
import com.torrerio.services.rest.annotations.CustomVariables;
import com.torrerio.services.rest.commontypes.ChildResourceInfo;
import com.torrerio.services.rest.commontypes.ResourceConfigList;
import com.torrerio.services.rest.util.ExtendedPluginLoader;
import com.torrerio.services.rest.util.HttpUtil;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.util.IterableUtil;
import com.torrerio.services.util.ProductTypeUtil;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;
import com.torrerio.services.util.UTF8;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.server.ExtendedUriInfo;
import org.restlet.data.CharacterSet;
import org.restlet.data.Language;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.freemarker.TemplateRepresentation;
import org.restlet.representation.Representation;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;
import org.w3c.dom.Document;

@Provider
@Produces("text/html")				// 该 Provider 支持的 @Produces
public class TemplateEncoder extends Encoder implements MessageBodyWriter<Object> {
    /**
     * Localized logger shared by all instances; its message conveyor is fixed to the JVM default
     * locale when the class loads.
     */
    private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());
    private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messageConveyor);
    private static LocLogger logger = loggerFactory.getLocLogger(TemplateEncoder.class);

    /**
     * Source of the localized texts used in warnings and HttpException messages, looked up by key,
     * for example "argument.template.notExist" with the template name as argument.
     */
    private ResourceManager resourceManager = new ResourceManager("resource/rest");

    private HttpServletRequest request;
    private ServletConfig servletConfig;
    private ExtendedUriInfo uriInfo;

    /**
     * Used only by createRepresentation for objects that are not MethodResult; it persists across
     * calls once set, including through getRepresentation.
     */
    private String templateName;
    /**
     * Starts as the JVM default locale's language and chooses the FreeMarker locale in
     * createRepresentation; writeTo ignores it.
     */
    private String expectedLanguage = Locale.getDefault().getLanguage();

    public String getTemplateName() {
        return templateName;
    }

    /**
     * Called by the JAX-RS runtime to inject the matched-resource information that
     * buildTemplateModel and getResourceMapByMethod read.
     */
    @Context
    public void setExtendedUriInfo(ExtendedUriInfo value) {
        this.uriInfo = value;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public TemplateEncoder() {
    }

    /**
     * Constructor used by the JAX-RS runtime, which injects the servlet config and request needed
     * by writeTo.
     */
    public TemplateEncoder(@Context ServletConfig config, @Context HttpServletRequest request) {
        this.request = request;
        this.servletConfig = config;
    }

    public TemplateEncoder(String templateName) {
        this.templateName = templateName;
    }

    @Override
    public Representation toRepresentation(MediaType mediaType, Object object) {
        return createRepresentation(mediaType, object);
    }

    /**
     * Returns null in three cases: the object is null, isEncodeAllow rejects the media type, or
     * templateName is null or empty for a non-MethodResult object, which only logs a warning. The
     * model has one key, "resource", holding the encoded object directly. writeTo instead puts a
     * wider model under "resource" and the object under "content".
     */
    private Representation createRepresentation(MediaType mediaType, Object object) {

        Representation rep = null;
        Map<String, Object> map = null;

        if (object != null) {
            map = new HashMap<String, Object>();
            map.put("resource", toEncodableValue(object));

            if (isEncodeAllow(mediaType)) {
                if (object instanceof MethodResult) {
                    // 输出结果的情形，统一使用 methodResult.ftl 模版
                    rep = new TemplateRepresentation("methodResult.ftl", getConfiguration(expectedLanguage), map, mediaType);
                } else {
                    // 内容错误的情形
                    if (templateName != null && !templateName.equals("")) {
                        try {
                            // Loading the template first makes a missing or unparsable template
                            // fail here as an HTTP 500 with the not-exist message, rather than
                            // later while rendering.
                            getConfiguration(expectedLanguage).getTemplate(templateName);
                            rep = new TemplateRepresentation(templateName, getConfiguration(expectedLanguage), map, mediaType);
                        } catch (Exception e) {
                            throw new HttpException(Status.SERVER_ERROR_INTERNAL,
                                    resourceManager.getMessage("argument.template.notExist", templateName), e);
                        }
                    } else {
                        logger.warn(resourceManager.getMessage("TemplateEncoder.toRepresentation.argument.templateName.null"));
                    }
                }
            }
        }
        // The charset is set only on a built representation, so the null outcomes above pass
        // through unchanged.
        if (rep != null) {
            rep.setCharacterSet(CharacterSet.UTF_8);
        }

        return rep;
    }

    /**
     * Stores templateName in the instance field as a side effect, so later createRepresentation
     * calls reuse it. The resource must be non-null and the media type allowed, because the result
     * is dereferenced straight away to force text/html.
     */
    protected Representation getRepresentation(MediaType mediaType, Object resource, String templateName) {
        setTemplateName(templateName);
        Representation representation = createRepresentation(mediaType, resource);
        representation.setMediaType(MediaType.TEXT_HTML);
        return representation;
    }

    /**
     * Builds a new Configuration on each call. Templates are read from the classpath under
     * /templates relative to this class, and are read and written as UTF-8. The locale comes from
     * the language string. The "#" number format prints numbers without grouping and without
     * fraction digits, so 1234567 renders as "1234567" rather than "1,234,567".
     */
    protected static Configuration getConfiguration(String language) {
        Configuration cfg = new Configuration();
        ClassTemplateLoader ctl = new ClassTemplateLoader(TemplateEncoder.class, "/templates");
        cfg.setDefaultEncoding(Charsets.UTF_8.name());
        cfg.setOutputEncoding(Charsets.UTF_8.name());
        cfg.setLocale(HttpUtil.getLocaleByLanguage(language));
        cfg.setNumberFormat("#");
        cfg.setObjectWrapper(new DefaultObjectWrapper());
        cfg.setTemplateLoader(ctl);
        registerSharedVariables(cfg);
        return cfg;
    }

    /**
     * Copies every plugin-provided FreeMarker variable into cfg as a shared variable, so each
     * template processed with it can refer to them by key. The visitor always returns false.
     */
    private static void registerSharedVariables(final Configuration cfg) {
        Map<String, TemplateModel> variables = ExtendedPluginLoader.loadFreeMarkerVariables();
        IterableUtil.iterate(variables.entrySet(), new IterableUtil.Visitor<Map.Entry<String, TemplateModel>>() {
            @Override
            public boolean visit(Map.Entry<String, TemplateModel> element) {
                cfg.setSharedVariable(element.getKey(), element.getValue());
                return false;
            }
        });
    }

    /**
     * Six languages, listed in this order: Chinese in two tags, English and US English, then
     * Japanese in two tags.
     */
    protected List<Language> createSupportedLanguages() {
        List<Language> language = new ArrayList<Language>();

        Language chinese = new Language("zh-cn");
        Language chinese2 = new Language("zh");
        Language japanese = new Language("ja");
        Language japanese2 = new Language("ja-JP");
        language.add(chinese);
        language.add(chinese2);
        language.add(Language.ENGLISH);
        language.add(Language.ENGLISH_US);
        language.add(japanese);
        language.add(japanese2);
        return language;
    }

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        List<MediaType> mediaTypes = new ArrayList<MediaType>();
        mediaTypes.add(new MediaType("text/html"));
        return mediaTypes;
    }

    /**
     * The order of the checks decides the outcome. Containers are rebuilt with encoded elements,
     * and URL, Method, Class, enum and Document values become strings. Boxed scalars pass through
     * unchanged, and anything unmatched goes through beanToMap, which calls back here for each
     * member. Strings escape only the angle brackets, so "a<b" becomes "a&lt;b", while & and
     * quotes stay as they are. A null input returns null.
     */
    private Object toEncodableValue(Object object) {
        Object res = null;
        if (object != null) {
            if (object instanceof Map) {
                Map map = (Map) object;
                Map<Object, Object> encodableMap = new HashMap<Object, Object>();
                Iterator i = map.entrySet().iterator();
                if (i != null && i.hasNext()) {
                    while (i.hasNext()) {
                        Map.Entry entry = (Map.Entry) i.next();
                        Object keyObject = entry.getKey();
                        Object valueObject = toEncodableValue(entry.getValue());
                        // Map keys are stringified, so every key must be non-null. Keys with the
                        // same text collapse into one entry: Integer 1 and String "1" both become
                        // "1", and the one iterated last wins.
                        encodableMap.put(keyObject.toString(), valueObject);
                    }
                }
                res = encodableMap;
            } else if (object instanceof List) {
                List list = (List) object;
                List<Object> encodableList = new ArrayList<Object>();
                if (list.size() > 0) {
                    for (int i = 0, count = list.size(); i < count; i++) {
                        encodableList.add(toEncodableValue(list.get(i)));
                    }
                }
                res = encodableList;
            } else if (object instanceof Set) {
                Set set = (Set) object;
                Object[] elements = set.toArray();
                // Encoded elements go into a new HashSet, so two distinct beans whose encoded maps
                // are equal end up as a single element.
                Set<Object> encodableSet = new HashSet<Object>();
                if (elements.length > 0) {
                    for (Object element : elements) {
                        encodableSet.add(toEncodableValue(element));
                    }
                }
                res = encodableSet;
            } else if (object instanceof URL) {
                res = object.toString();
            } else if (object instanceof Method) {
                res = ((Method) object).getName();
            } else if (object instanceof Class) {
                res = ((Class) object).getName();
            } else if (object.getClass().isArray()) {
                // Works for both object and primitive arrays through java.lang.reflect.Array,
                // boxing primitives; the result is always an Object[].
                int length = Array.getLength(object);
                Object[] arrayResult = new Object[length];
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        arrayResult[i] = toEncodableValue(Array.get(object, i));
                    }
                }
                res = arrayResult;
            } else if (object.getClass().isPrimitive()) {
                res = object;
            } else if (object instanceof String) {
                // 需要转义的字符
                res = ((String) object).replace("<", "&lt;").replace(">", "&gt;");
            } else if (isWrapperType(object)) {
                res = object;
            } else if (object instanceof PrjCoordSysType) {
                res = ((PrjCoordSysType) object).name();
            } else if (object instanceof Enum) {
                res = ((Enum) object).name();
            } else if (object instanceof LayerCollection) {
                LayerCollection layerCollection = (LayerCollection) object;
                Map<String, Object> map = new HashMap<String, Object>();
                ArrayList<Object> layers = new ArrayList<Object>();
                for (int i = 0; i < layerCollection.size(); i++) {
                    layers.add(toEncodableValue(layerCollection.get(i)));
                }
                map.put("layers", layers);
                res = map;
            } else if (object instanceof Document) {
                // A DOM Document is rendered through toString instead of being walked reflectively
                // as a bean.
                res = object.toString();
            } else {
                // This is mutual recursion with beanToMap; the only guards against cycles are the
                // self-reference checks made there.
                res = beanToMap(object);
            }
        }
        return res;
    }

    /**
     * Runs two passes into one map: public fields, including inherited ones, then readable bean
     * properties. A property that shares a name with a public field overwrites the field's entry,
     * because it is written later.
     */
    private Map<String, Object> beanToMap(Object object) {
        Map<String, Object> map = new HashMap<String, Object>();

        // 设置公开字段到map中
        Field[] fields = object.getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            try {
                Object fieldObj = field.get(object);
                String name = field.getName();
                // A static field whose value is an instance of the bean's own class is skipped,
                // for example a singleton INSTANCE constant, which would otherwise recurse into
                // the same structure without end.
                boolean isStatic = Modifier.isStatic(field.getModifiers());
                // 通过反射得到静态属性自身的实例，避免循环引用，所造成的栈溢出
                if (fieldObj != null && isStatic &&
                        object.getClass().isAssignableFrom(fieldObj.getClass())) {
                    continue;
                } else {
                    map.put(name, toEncodableValue(fieldObj));
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read is only logged and left out of the map.
                logger.warn(e.getMessage());
            }
        }

        // 设置公开方法到map中
        try {
            // Introspector reports getter-based properties, including "class" from
            // Object.getClass, which is filtered out just below.
            PropertyDescriptor[] properties = Introspector.getBeanInfo(object.getClass()).getPropertyDescriptors();
            for (int i = 0; i < properties.length; i++) {
                PropertyDescriptor descriptor = properties[i];
                String name = descriptor.getName();
                Method method = descriptor.getReadMethod();
                if (!"class".equals(name) && method != null) {
                    Object value = null;
                    try {
                        // A null argument array invokes the zero-argument getter.
                        value = method.invoke(object, (Object[]) null);
                    } catch (Exception e) {
                        // A Geometry getter that throws is dropped silently. Any other failure is
                        // logged and the property is still stored with a null value, because value
                        // stays null.
                        if(object instanceof Geometry && e instanceof InvocationTargetException) {
                            continue;
                        }
                        logger.warn(e.getMessage(), e.getCause());
                    }
                    if (value == null) {
                        map.put(name, null);
                    } else if (!object.getClass().isPrimitive() && !JsonConverter.isEncapsulation(object.getClass())) {
                        if (value.equals(object)) {
                            continue;
                        }
                    }
                    // 避免StackOverflowError
                    if (value instanceof Document) {
                        map.put(name, value.toString());
                    } else {
                        map.put(name, toEncodableValue(value));
                    }
                }
            }
        } catch (Exception e) {
            // Any introspection failure becomes an HTTP 500. An HttpException raised while nested
            // values are encoded is also caught here and wrapped again.
            throw new HttpException(Status.SERVER_ERROR_INTERNAL, e.getMessage(), e);
        }
        return map;
    }

    /**
     * Recognizes only the eight boxed primitive types. Values such as BigDecimal or Date are not
     * listed, so toEncodableValue sends them through beanToMap.
     */
    private boolean isWrapperType(Object obj) {
        boolean isWrapper = false;
        if (obj instanceof Byte || obj instanceof Integer
                || obj instanceof Short || obj instanceof Long
                || obj instanceof Character || obj instanceof Boolean
                || obj instanceof Float || obj instanceof Double) {
            isWrapper = true;
        }
        return isWrapper;
    }


    /**
     * Returns -1, the JAX-RS value for an unknown length, so the runtime does not take a
     * Content-Length from this writer.
     */
    public long getSize(Object o, Class<?> type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType) {
        return -1;
    }

    /**
     * The check is exact equality with text/html, and JAX-RS MediaType equality includes
     * parameters. A request for "text/html;charset=UTF-8" therefore gets false here. The class of
     * the entity is not checked.
     */
    public boolean isWriteable(Class aClass, Type type, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType) {

        if (javax.ws.rs.core.MediaType.TEXT_HTML_TYPE.equals(mediaType)) {
            return true;
        }
        return false;
    }

    /**
     * Steps run in order: language from the request, encoding, data model, template name,
     * Content-Type header, template load, rendering. The header is set before any body bytes are
     * written. A null entity writes nothing and sets no header.
     */
    public void writeTo(Object o, Class aClass, Type type, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType, MultivaluedMap multivaluedMap, OutputStream outputStream) throws IOException, WebApplicationException {

        // Kept local so that one request's language never leaks into the expectedLanguage field
        // used by createRepresentation.
        String expectedLanguage = HttpUtil.getExpectedLanguage(request); // 本次请求的语言，不写入共享的字段
        Template template;
        if (o != null) {
            Object data = toEncodableValue(o);
            Map<String, Object> dataModel = buildTemplateModel(data);
            String templateName = computeTemplateName(o, annotations, mediaType, multivaluedMap);
            if (templateName == null) {
                throw new HttpException(Status.SERVER_ERROR_INTERNAL, resourceManager.getMessage("TemplateEncoder.writeTo.templateName.notInit"));
            }

            // For text/html this sets "text/html;charset=UTF-8", replacing any Content-Type
            // already present.
            multivaluedMap.putSingle(javax.ws.rs.core.HttpHeaders.CONTENT_TYPE, mediaType.toString() + ";charset=" + CharacterSet.UTF_8.getName());

            template = loadTemplate(getConfiguration(expectedLanguage), templateName);
            if (template != null) {
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outputStream, Charsets.UTF_8));

                try {
                    template.process(dataModel, out);
                } catch (TemplateException e) {
                    // Only template processing errors become an HTTP 500 here; write IOExceptions
                    // propagate as this method declares.
                    throw new HttpException(Status.SERVER_ERROR_INTERNAL, e.getMessage(), e);
                }
            } else {
                throw new HttpException(Status.SERVER_ERROR_INTERNAL, resourceManager.getMessage("argument.template.notExist", templateName));
            }
        }
    }

    /**
     * A MethodResult always uses methodResult.ftl, whatever the annotations say. Anything else
     * takes the name from the first Template annotation, and null comes back when none matches,
     * which writeTo turns into an HTTP 500. Subclasses may override this to pick templates
     * differently.
     */
    protected String computeTemplateName(Object o, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType, MultivaluedMap multivaluedMap) {
        String result = null;
        if (o instanceof MethodResult) {
            // 输出结果的情形，统一使用 methodResult.ftl 模版
            result = "methodResult.ftl";
        } else {
            // 内容错误的情形
            result = templateName(annotations);
        }
        return result;
    }

    private Template loadTemplate(Configuration cfg, String templateName) {
        try {
            return cfg.getTemplate(templateName);
        } catch (IOException e) {
            throw new HttpException(Status.SERVER_ERROR_INTERNAL, e.getMessage(), e);
        }
    }

    /**
     * A null or empty annotation array throws IllegalArgumentException rather than HttpException.
     * Its message cites the templateName field, not a resolved name. When several annotations
     * qualify, the first in array order wins.
     */
    protected String templateName(Annotation[] annotations) {
        if (annotations == null || annotations.length == 0) {
            throw new IllegalArgumentException(resourceManager.getMessage("argument.template.notExist", templateName));
        }
        for (Annotation annotation : annotations) {
            String name = getAnnotationName(annotation);
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    private String getAnnotationName(Annotation annotation) {
        return getAnnotationValue(annotation, "name");
    }

    /**
     * Any annotation type whose canonical name contains the text "Template" qualifies, so a name
     * such as "...Templates" matches too. The element is read by reflection, and each lookup or
     * invocation failure yields null so that the caller moves on to the next annotation. The
     * result is an unchecked cast, so a "name" element that is not a String fails when the caller
     * assigns it to a String.
     */
    private <T> T getAnnotationValue(Annotation annotation, String annotationValueName) {
        if (!annotation.annotationType().getCanonicalName().contains("Template")) {
            return null;
        }
        Method method = null;
        try {
            method = annotation.annotationType().getMethod(annotationValueName);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
        try {
            return (T) method.invoke(annotation);
        } catch (IllegalAccessException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }
    }


    /**
     * Returns a map whose only key is "resource", wrapping the real model, so templates read
     * resource.content, resource.rootPath and so on. It needs request, servletConfig and uriInfo
     * to be set.
     */
    private Map<String, Object> buildTemplateModel(Object o) {
        Map<String, Object> dataModel = new HashMap<String, Object>();
        dataModel.put("content", o);
        /* 不含 host 的根路径 */
        String rootPurePath = request.getContextPath() + request.getServletPath();
        String rootPath = getApplicationRootPath();

        String url = request.getRequestURL().toString();

        // The URL is decoded and one trailing slash is dropped, so a URL ending in "/maps/" is
        // stored as ending in "/maps". encodeUrl holds that trimmed URL re-encoded as UTF-8.
        String decodeRootPath = UTF8.decodeUrl(rootPath);
        url = UTF8.decodeUrl(url);
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        dataModel.put("rootPathWithoutHost", rootPurePath);
        dataModel.put("rootPath", decodeRootPath);
        dataModel.put("productType", getProductType());      // 产品简称
        dataModel.put("osname", Tool.getOSName());
        dataModel.put("jdkbit", Tool.getJDKbit());
        if (url != null) {
            dataModel.put("encodeUrl", Tool.encodeURLWithUTF8(url));
        }
        dataModel.put("url", url);
        // Built from the scheme, "://", the Host header, the context path and "/static/", so it
        // follows whichever host the client addressed.
        dataModel.put("staticRoot", request.getScheme() + "://" + request.getHeader("Host") +
                request.getContextPath() + "/static/");
        dataModel.put("contextPath", request.getContextPath());
        dataModel.put("method", request.getMethod());
        dataModel.put("hideUserInfoOnTemplate", String.valueOf(Tool.hideUserInfoOnTemplate));
        String queryString = request.getQueryString();
        // A missing query string becomes an empty string, so templates can append it without a
        // null check.
        if (queryString == null) {
            queryString = "";
        } else {
            queryString = Tool.encodeQueryStringWithUTF8(queryString);
        }
        dataModel.put("queryString", queryString);
        if (ProductTypeUtil.isPortal()) {
            // Session values are exposed only when the product is a portal.
            dataModel.put("session", getSessionVariables());
        }
        // Custom variables come first from the current TemplateEnabledResource. Only if that
        // yields none, the @CustomVariables annotation on the matched resource method names a
        // no-argument method whose returned map is used instead.
        TemplateEnabledResource resource = TemplateEnabledResource.getCurrent();
        Map resourceMap = null;
        if (resource != null) {
            resourceMap = resource.getCustomVariables();
            dataModel.put("supportedPostfixs", resource.getSuppportedUrlPostfixForGet(servletConfig));
            dataModel.put("supportedOperations", resource.getSupportedMethods());
        }
        if (resourceMap == null) {
            // uriInfo must have a matched resource method when no current resource supplies
            // variables.
            Annotation annotation = uriInfo.getMatchedResourceMethod().getInvocable().getDefinitionMethod().getAnnotation(CustomVariables.class);
            if (annotation != null) {
                resourceMap = getResourceMapByMethod(((CustomVariables) annotation).value());
            }
        }
        if (resourceMap != null) {
            dataModel.put("customVariables", toEncodableValue(resourceMap));
        }
        dataModel.put("getMethodAsForm", false);
        dataModel.put("parentResourceInfos", toEncodableValue(
                getParentResourceInfos(decodeRootPath, url, uriInfo.getMatchedResources().get(0).getClass())));
        dataModel.put("userName", HttpUtil.getCurrentUserName(request));

        // Read from a JVM system property; it is null when the property is unset.
        dataModel.put("loginUri", System.getProperty("loginUri"));
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("resource", dataModel);

        return resultMap;
    }

    /**
     * Returns null for an empty method name or a null resource list. It also returns null, with a
     * warning, when the reflective lookup or call fails, including when the list is empty and
     * get(0) throws.
     */
    private Map<String, Object> getResourceMapByMethod(String methodName) {
        try {
            if (StringUtils.isEmpty(methodName)) {
                return null;
            }

            List resources = uriInfo.getMatchedResources();
            if (resources == null) {
                return null;
            }

            Object resource = null;
            if (resources.size() == 1) {
                resource = resources.get(0);
            } else {
                // The loop matches on the class of element 0, so its first hit is element 0
                // itself.
                Class clazz = uriInfo.getMatchedResources().get(0).getClass();
                for (Object candidate : resources) {
                    if (candidate.getClass().equals(clazz)) {
                        resource = candidate;
                        break;
                    }
                }
                if (resource == null) {
                    return null;
                }
            }
            // Calls a public no-argument method by name. The cast is unchecked, so a non-map
            // return value is not detected here.
            return (Map<String, Object>) resource.getClass().getMethod(methodName).invoke(resource);

        } catch (Exception e) {
            logger.warn(resourceManager.getMessage("TemplateEncoder.getResourceMapByMethod.failed", methodName), e);
            return null;
        }
    }

    protected List<ChildResourceInfo> getParentResourceInfos(String rootPath, String url, Class resourceClz) {
        return HttpUtil.getParentResourceInfos(resourceClz, url, rootPath, getAllConfigs());
    }

    protected ResourceConfigList getAllConfigs() {
        // The list is looked up in the servlet context under the servlet name followed by
        // "resourceConfigList", so a servlet named "rest" uses "restresourceConfigList". The
        // result is null if nothing was stored there.
        return (ResourceConfigList) servletConfig.getServletContext()
                .getAttribute(getServletID() + "resourceConfigList");
    }

    protected String getServletID() {
        return servletConfig.getServletName();
    }

    /**
     * Cuts the request URL just after the first occurrence of context path plus servlet path. With
     * context "/app", servlet "/rest" and a URL ending in "/app/rest/maps", the root ends at
     * "/app/rest". An empty servlet path adds "/" so the cut keeps that slash. When both paths are
     * empty, or the servlet path is "/", the whole URL is used instead, with a trailing "//"
     * reduced to "/".
     */
    protected String getApplicationRootPath() {
        String rootPath = null;
        String servletPath = servletConfig.getServletContext().getContextPath()
                + request.getServletPath();
        if ("".equals(request.getServletPath())) {
            servletPath = servletPath + "/";
        }
        String requestURL = request.getRequestURL().toString();
        rootPath = requestURL.substring(0, requestURL.indexOf(servletPath) + servletPath.length());
        // ContextPath 为空且 ServletPath 为空或 "/"，将结果设置为requestURL
        if ("".equals(servletConfig.getServletContext().getContextPath())
                && ("".equals(request.getServletPath()) || "/".equals(request.getServletPath()))) {
            rootPath = requestURL;
            if (rootPath.endsWith("//")) {
                rootPath = rootPath.substring(0, rootPath.length() - 1);
            }
        }
        return rootPath;
    }

    /**
     * Gives subclasses the shared localized logger.
     */
    protected static LocLogger getLocLogger() {
        return logger;
    }

    /**
     * Gives subclasses the localized message source used for errors.
     */
    protected ResourceManager getMessageManager() {
        return resourceManager;
    }

    /**
     * Changes the language only for createRepresentation; writeTo reads the language from each
     * request.
     */
    public void setExpectedLanguage(String expectedLanguage) {
        this.expectedLanguage = expectedLanguage;
    }

    /**
     * Converts each string into a Restlet MediaType, keeping the argument order; no arguments give
     * an empty list.
     */
    protected List<MediaType> supportedMediaTypes(String... mediaTypes) {
        List<MediaType> result = new ArrayList<MediaType>();
        for (String mediaType : mediaTypes) {
            result.add(new MediaType(mediaType));
        }
        return result;
    }

    /**
     * 获取当前的产品类型名称
     */
    public static String getProductType() {
        // Returns the enum constant name of the current product type, which buildTemplateModel
        // exposes as productType.
        return ProductTypeUtil.getProductType().name();
    }

    /**
     * 获取 session 变量.
     */
    private Map<String, Object> getSessionVariables() {
        // request.getSession() creates a session when none exists. Either attribute may be null,
        // and with no request the map stays empty.
        Map<String, Object> sessionMap = new HashMap<String, Object>();
        if (request != null) {
            HttpSession session = request.getSession();
            sessionMap.put("preview", session.getAttribute("preview"));
            sessionMap.put("homeConfigId", session.getAttribute("homeConfigId"));
        }
        return sessionMap;
    }
}
