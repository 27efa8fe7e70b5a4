/*
 * Binds each Restlet request to a configured resource: the constructor finds the ResourceConfig
 * bound to the concrete subclass, rejects with 404 any path that none of its URL templates fully
 * covers, then caches decoders, encoders and the method handler through initialize(). handle()
 * checks the HTTP method, or a _method query override on GET and POST, against supportedOperations
 * and forwards allowed requests to the method handler, which calls back into the abstract content
 * hooks that subclasses implement. Settings come from the RestContext held in the Restlet context
 * attributes and from beans in its appBeanMap attribute. URL parameters, optionally merged with a
 * mock-post entity, are parsed once and shared by the input check and the redirect and
 * returnContent flags, while helpers derive the remaining URL, child and parent listings and media
 * types from the templates.
 */
package com.torrerio.services.rest.resources;

import com.torrerio.services.InterfaceContext;
import com.torrerio.services.rest.AbstractMethodHandler;
import com.torrerio.services.rest.DefaultMethodHandler;
import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.InputUnsafeException;
import com.torrerio.services.rest.PostResult;
import com.torrerio.services.rest.PreInputValidater;
import com.torrerio.services.rest.ResourceStatusManager;
import com.torrerio.services.rest.RestConfig;
import com.torrerio.services.rest.RestContext;
import com.torrerio.services.rest.commontypes.ChildResourceInfo;
import com.torrerio.services.rest.commontypes.RequestEntityParamInfo;
import com.torrerio.services.rest.commontypes.ResourceConfig;
import com.torrerio.services.rest.commontypes.ResourceConfigList;
import com.torrerio.services.rest.decoders.Decoder;
import com.torrerio.services.rest.decoders.FlexRequestEntityDecoder;
import com.torrerio.services.rest.encoders.Encoder;
import com.torrerio.services.rest.util.HttpUtil;
import com.torrerio.services.rest.util.RequestEntityVariantHelper;
import com.torrerio.services.rest.util.ResponseEntityVariantHelper;
import com.torrerio.services.rest.util.URLParamVariantHelper;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.data.Tag;
import org.restlet.representation.Representation;
import org.restlet.representation.Variant;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Template;
import org.restlet.routing.Variable;
import org.slf4j.cal10n.LocLogger;

public abstract class ResourceBase extends ServerResource {

    /**
     * Message bundle shared by all resources; every string key passed to getMessage below is
     * looked up in it for localized exception and log texts.
     */
    private static final ResourceManager resourceManager = new ResourceManager("resource/rest");
    private static final LocLogger logger = LogUtil.getLocLogger(ResourceBase.class, resourceManager);
    /**
     * Applied only to the callback URL parameter in ensureInputSafe: one or more ASCII letters
     * first, then letters, digits, square brackets, dots or underscores, so "cb_1" or "ns.cb[0]"
     * pass while "1cb" or "cb()" fail. Both ends are anchored, so find() acts as a whole-string
     * match.
     */
    private static Pattern safeInputPattern = Pattern.compile("^[a-zA-Z]+[a-zA-Z0-9\\[\\]\\._]*$");

    /**
     * Message keys used by getMethodHandler for a bean name missing from appBeanMap and for a bean
     * that is not an AbstractMethodHandler; protected so subclasses can raise the same messages.
     */
    protected static final String BEANNOTEXIST = "ResourceBase.getMethodHandler.bean.notExist";
    protected static final String BEANNOTINSTANCE = "ResourceBase.getMethodHandler.bean.notInited";

    /**
     * Starts empty, so isMethodAllowed accepts nothing but an OPTIONS override until a subclass
     * adds names through addSupportedOperations or setSupportedOperations; entries are compared
     * case-sensitively.
     */
    private List<String> supportedOperations = new ArrayList<String>();

    /**
     * Null means not yet resolved; initialize() fills it, and getSupportedMediaTypes reads it to
     * decide where media types come from.
     */
    private List<Encoder> supportedEncoders;

    /**
     * Null means not yet resolved; once initialize() fills it, getSupportedDecoders returns this
     * list unchanged.
     */
    private List<Decoder> supportedDecoders;

    /**
     * Filled by initialize(); each handleX method forwards only when it is non-null.
     */
    private AbstractMethodHandler methodHandler;

    /**
     * Filled lazily from the matched ResourceConfig by getResourceConfigID, or set directly
     * through the setter.
     */
    private String resourceConfigID;

    /**
     * Once non-null, getSupportedMediaTypes returns it as is, so a list set through the setter or
     * computed on the first call stays for the life of the resource.
     */
    private List<MediaType> supportedMediaTypes;

    /** url的query部分和实体内容部分(具体的某一个media type的数据：eg.json报文结构)的参数 */
    private Map<String, String> urlParameter;

    /**
     * 构造函数
     *
     * @param context
     * @param request
     * @param response
     */
    public ResourceBase(Context context, Request request, Response response) {
        // init must come first: getResourceConfig and isRequestPathMatched read getContext() and
        // getRequest(), which the Restlet base class only holds after init.
        init(context, request, response);
        ResourceConfig resourceConfig = getResourceConfig();
        // A subclass with no bound configuration is a deployment error rather than a client error,
        // hence IllegalStateException instead of an HTTP status.
        if (null == resourceConfig) {
            throw new IllegalStateException(resourceManager.getMessage("ResourceBase.create.getResourceConfig.null", getClass().getName()));
        }
        // Configs flagged noMatch skip the template check, so such a resource accepts any path
        // routed to it.
        boolean noMatch = resourceConfig.isNoMatch();
        if (!noMatch) {
            // Thrown from the constructor, so a request whose path no template of this config
            // fully covers gets 404 before any handler runs.
            if (!isRequestPathMatched(request)) {
                throw new HttpException(Status.CLIENT_ERROR_NOT_FOUND, resourceManager.getMessage("ResourceBase.create.url.notMatched",
                        request.getResourceRef().getPath(), resourceConfig.getConfigID()));
            }
        }
        // Runs last because decoder, encoder and handler lookup all need the Restlet context and
        // the resolved configuration.
        initialize();
    }

    /**
     * 得到支持的Response的MediaType
     *
     * @return org.restlet.data.MediaType 返回支持的Response的MediaType。
     */
    public List<MediaType> getSupportedMediaTypes() {
        if (supportedMediaTypes != null) {// 用于支持子类，可以动态给其设置
            return supportedMediaTypes;
        }

        // With no encoders cached, the types come from every encoder registered for this class's
        // config, given as names and turned into MediaType objects; when no configs exist at all
        // the field stays null and null is returned.
        if (CollectionUtils.isEmpty(supportedEncoders)) {
            ResourceConfigList configs = getRestContext().getResourceManager().getAllResourceConfigs();
            if (configs != null && configs.size() > 0) {
                ResourceConfig resourceConfig = configs.findResourceConfigByClass(this.getClass());
                String[] mimeTypes = getSupportedMediaTypes(resourceConfig);
                if (mimeTypes != null) {
                    supportedMediaTypes = new ArrayList<MediaType>();
                    for (String type : mimeTypes) {
                        MediaType mt = new MediaType(type);
                        supportedMediaTypes.add(mt);
                    }
                }
            }
        } else {
            // Otherwise the cached encoders are walked in order, skipping null encoders and empty
            // lists and keeping the first occurrence of each type, so encoders offering [json,
            // xml] and [json, html] give [json, xml, html].
            List<Encoder> encoders = supportedEncoders;
            supportedMediaTypes = new ArrayList<MediaType>();
            for (Encoder encoder : encoders) {
                if (encoder == null) {
                    continue;
                }
                List<MediaType> aMediaTypes = encoder.getSupportedMediaTypes();
                if (!CollectionUtils.isNotEmpty(aMediaTypes)) {
                    continue;
                }
                for (MediaType mediaType : aMediaTypes) {
                    if (null != mediaType && !supportedMediaTypes.contains(mediaType)) {
                        supportedMediaTypes.add(mediaType);
                    }
                }
            }
        }
        // Both branches store the list in supportedMediaTypes, so every later call returns this
        // same list.
        return supportedMediaTypes;
    }

    /**
     * 设置该资源(Resource)支持的数据类型
     *
     * @param supportedMediaTypes
     * @return void
     */
    public void setSupportedMediaTypes(List<MediaType> supportedMediaTypes) {
        this.supportedMediaTypes = supportedMediaTypes;
    }

    /**
     * 返回该资源的请求处理器
     *
     * @return
     */
    public AbstractMethodHandler getMethodHandler() {
        // Resolution order: the cached handler, then the handler bean named in this class's
        // config, then the bean named by the defaultHttpActionHandler entry of the REST config
        // map, and only when that entry is absent a new DefaultMethodHandler. The result is not
        // stored here; initialize() stores it.
        AbstractMethodHandler handler = null;
        if (methodHandler != null) {
            handler = methodHandler;
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> appBeanMap = (Map<String, Object>) getRestContext().getAttributes().get("appBeanMap");
            ResourceConfigList configs = getRestContext().getResourceManager().getAllResourceConfigs();
            ResourceConfig config = configs.findResourceConfigByClass(this.getClass());
            String beanName = config.getExtensionHttpActionHandlerBeanName();
            // A null or empty bean name means the config names no extension handler, so the
            // default path is taken.
            if (null != beanName && !beanName.equals("")) {
                Object handlerBean = appBeanMap.get(beanName);
                // A named bean that is missing or of the wrong type is thrown as a configuration
                // error and is never replaced by the default.
                if (handlerBean == null) {
                    throw new IllegalStateException(resourceManager.getMessage(BEANNOTEXIST, beanName));
                } else {
                    if (handlerBean instanceof AbstractMethodHandler) {
                        handler = (AbstractMethodHandler) handlerBean;
                    } else {
                        throw new IllegalStateException(resourceManager.getMessage(BEANNOTINSTANCE, beanName, AbstractMethodHandler.class.getName()));
                    }
                }
            } else {
                String defName = (String) getRestContext().getRestConfig().getRestConfigMap().get("defaultHttpActionHandler");
                if (defName == null) {
                    // Falling back to a fresh DefaultMethodHandler is only logged as a warning;
                    // the request still proceeds.
                    handler = new DefaultMethodHandler();
                    logger.warn(resourceManager.getMessage("ResourceBase.getMethodHandler.defaultMethodHandler.notInited"));
                } else {
                    // Unlike the absent-entry case, a configured default name that resolves to
                    // nothing or to a non-handler bean is both logged and thrown.
                    Object handlerBean = appBeanMap.get(defName);
                    if (handlerBean == null) {
                        logger.warn(resourceManager.getMessage(BEANNOTEXIST, defName));
                        throw new IllegalStateException(resourceManager.getMessage(BEANNOTEXIST, defName));
                    } else {
                        if (handlerBean instanceof AbstractMethodHandler) {
                            handler = (AbstractMethodHandler) handlerBean;
                        } else {
                            logger.warn(resourceManager.getMessage(BEANNOTINSTANCE, defName, AbstractMethodHandler.class.getName()));
                            throw new IllegalStateException(resourceManager.getMessage(BEANNOTINSTANCE, defName, AbstractMethodHandler.class.getName()));
                        }
                    }
                }
            }
        }
        return handler;
    }

    /**
     * 判断在Get情况下，Resource是否存在
     *
     * @return boolean true 存在，false:否则不存在
     */
    public abstract boolean isResourceExist();


    /**
     * 得到请求响应（response）数据的类型（variant）
     *
     * @return org.restlet.resource.Variant
     */
    public Variant getPreferredVariant() {
        // Negotiation is handed to the responseEntityVariantHelper bean from appBeanMap, together
        // with the request, the configured default media type and the REST config's relation
        // infos.
        RestConfig restConfig = getRestContext().getRestConfig();
        MediaType defaultTemplate = restConfig.getDefaultMediaType();
        @SuppressWarnings("unchecked")
        Map<String, Object> appBeanMap = (Map<String, Object>) getRestContext().getAttributes().get("appBeanMap");
        ResponseEntityVariantHelper helper = (ResponseEntityVariantHelper) appBeanMap.get("responseEntityVariantHelper");
        return helper.getPreferedVariant(getRequest(), defaultTemplate, restConfig.getRelationInfos());
    }

    /**
     * 得到发（requset）数据的类型
     *
     * @return org.restlet.data.MediaType Variant 返回请求数据的类型（variant）
     */
    public Variant getRequestEntityVariant() {
        // A new helper is built on each call and reads the request directly.
        RequestEntityVariantHelper h = new RequestEntityVariantHelper();
        return h.getRequestEntityVariant(getRequest());
    }

    /**
     * 返回某个请求的实体。
     *
     * @return java.lang.Object
     */
    public abstract Object getRequestEntityObject() throws HttpException;

    /**
     * 获取资源的当前状态，用来返回响应。
     *
     * @return Object 资源的当前状态。
     */
    public abstract Object getResourceContent();

    /**
     * 根据资源的更新内容，更新资源。
     *
     * @throws HttpException
     */
    public abstract void update(Object updateContent) throws HttpException;

    /**
     * 该请求是否为更新请求
     *
     * @return boolean
     */
    public abstract boolean isUpdate();

    /** 删除当前资源 **/
    public abstract void doDelete();

    /**
     * 在该资源下创建一个无状态资源。
     *
     * @param createContent
     * @throws HttpException
     */
    public abstract void create(Object createContent) throws HttpException;

    /**
     * 在该资源下创建一个子资源
     *
     * @param createContent
     * @throws HttpException
     * @return
     */
    public abstract PostResult createChild(Object createContent) throws HttpException;

    /**
     * 一些简单对象可以直接返回给resourceInfo， 输出的时候如果不满足要求，可以在update中添加。
     *
     * @param target
     */
    public abstract void addResourceContent(Object target);

    /**
     * 返回可以访问的子资源，注意：子资源一定是在资源配置中存在，否则不会得到这个。 此时可以重写supportChildResourceInfo方法，以便控制哪些子资源去掉。
     *
     * @return java.util.List<ChildResourceInfo>
     */
    public List<ChildResourceInfo> getChildResourceInfos() {
        // Children are found only from URL template text: a config is a child when its first
        // template equals this resource's first template plus exactly one literal segment. With
        // "/maps", "/maps/world" yields child "world", while "/maps/{id}" (a variable) and
        // "/maps/world/layers" (two segments) are skipped.
        List<ChildResourceInfo> infos = new ArrayList<ChildResourceInfo>();
        RestContext context = this.getRestContext();
        // Without a context or resource manager no configs can be read, so the listing fails with
        // 503.
        if (context == null || context.getResourceManager() == null) {
            throw new HttpException(Status.SERVER_ERROR_SERVICE_UNAVAILABLE, resourceManager.getMessage("appContext.notInited"));
        }
        ResourceConfigList configs = context.getResourceManager().getAllResourceConfigs();
        if (configs != null && configs.size() > 0) {
            // Only the first URL template of each config is used, both for this resource and for
            // every candidate child.
            String rootTemplate = configs.findResourceConfigByClass(getClass()).getUrlTemplates().get(0);
            if (rootTemplate == null || rootTemplate.equals("")) {
                throw new HttpException(Status.SERVER_ERROR_SERVICE_UNAVAILABLE, resourceManager.getMessage("ResourceBase.getChildResourceInfos.resourceTemplate.url.null",
                        this.getClass().getCanonicalName()));
            }
            rootTemplate = rootTemplate.trim();
            // The trailing slash is forced so that "/maps" does not claim "/mapsx" as a child.
            if (!rootTemplate.endsWith("/")) {
                rootTemplate += "/";
            }
            for (int i = 0; i < configs.size(); i++) {
                ResourceConfig config = configs.get(i);
                if (config.getUrlTemplates().size() == 0) {
                    continue;
                }
                String childTemplate = config.getUrlTemplates().get(0);
                if (childTemplate == null || childTemplate.equals("")) {
                    continue;
                }
                childTemplate = childTemplate.trim();
                if (childTemplate.startsWith(rootTemplate)) {
                    String name = childTemplate.substring(rootTemplate.length());
                    // An empty remainder is this resource's own template with a trailing slash; a
                    // remaining slash marks a deeper descendant.
                    if (name.equals("") || name.indexOf('/') != -1) {
                        continue;
                    }
                    name = name.trim();
                    if (name.startsWith("{") && name.endsWith("}")) {
                        continue;
                    }
                    ChildResourceInfo info = new ChildResourceInfo();
                    info.name = name;
                    // The child path is built on getRemainingURL, the request URL without
                    // extension or trailing slash, so a request for .../maps.json lists
                    // .../maps/world.
                    info.path = getRemainingURL() + "/" + name;
                    info.resourceConfigID = config.getConfigID();
                    info.resourceType = config.getResourceType();
                    info.supportedMediaTypes = getSupportedMediaTypes(config);
                    // supportChildResourceInfo is the subclass hook for dropping children; the
                    // base version keeps all.
                    boolean support = supportChildResourceInfo(info);
                    if (support) {
                        infos.add(info);
                    }
                }
            }
        }
        // Sorting is done by HttpUtil on every listing.
        return HttpUtil.sortChildResourceInfos(infos);
    }

    /**
     * 得到一个子资源状态。
     *
     * @param name 需要得到的子资源名称。
     * @return java.lang.Object 子资源的状态对象。
     */
    public abstract Object getChildResourceStatus(String name);

    /**
     * 得到支持的Decoder
     *
     * @return java.util.List<Decoder>
     */
    public List<Decoder> getSupportedDecoders() {
        List<Decoder> decoders;
        if (supportedDecoders != null) { // 用于支持子类,可以动态设置该值
            decoders = supportedDecoders;
        } else {
            // The built list holds system decoders named in the REST config first and this
            // config's extension decoders after them, both looked up in appBeanMap; order matters
            // because getAdaptedDecoder takes the first decoder that accepts a type.
            decoders = new ArrayList<Decoder>();
            RestContext context = getRestContext();
            List<String> systemDecoderNames = context.getRestConfig().getSystemDecoderBeanNames();
            String[] extensionDecoderNames = null;

            com.torrerio.services.rest.ResourceManager resMgr = context.getResourceManager();
            // Extension names are read only when a resource manager with at least one config
            // exists; otherwise only system decoders are used.
            if (resMgr != null) {
                ResourceConfigList configs = resMgr.getAllResourceConfigs();
                if (configs != null && configs.size() > 0) {
                    ResourceConfig config = configs.findResourceConfigByClass(this.getClass());
                    extensionDecoderNames = config.getExtensionDecoderBeanNames();
                }
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> appBeanMap = (Map<String, Object>) getRestContext().getAttributes().get("appBeanMap");
            if (systemDecoderNames != null && systemDecoderNames.size() > 0) {
                for (String name : systemDecoderNames) {
                    Decoder decoder = (Decoder) appBeanMap.get(name);
                    decoders.add(decoder);
                }
            }
            if (extensionDecoderNames != null && extensionDecoderNames.length > 0) {
                for (String name : extensionDecoderNames) {
                    Decoder decoder = (Decoder) appBeanMap.get(name);
                    decoders.add(decoder);
                }
            }
        }
        return decoders;
    }

    /**
     * 设置该资源(Resource)支持的Decoders,解码器,方便REST内部类型数据转换
     *
     * @param decoders
     * @return void
     */
    public void setSupportedDecoders(List<Decoder> decoders) {
        this.supportedDecoders = decoders;
    }

    /**
     * 得到支持的Encoder
     *
     * @return java.util.List<Encoder> java.util.List<Encoder>
     */
    public List<Encoder> getSupportedEncoders() {
        // Same two-stage build as getSupportedDecoders, except that system encoders come as
        // objects from the RestContext rather than bean names; extension encoders follow them, so
        // for a media type both accept, getAdaptedEncoder picks the system encoder.
        List<Encoder> encoders;
        if (supportedEncoders != null) {
            encoders = supportedEncoders;
        } else {
            encoders = new ArrayList<Encoder>();
            RestContext context = getRestContext();
            List<Encoder> systemEncoders = context.getSystemEncoders();
            String[] extensionEncoderNames = null;

            com.torrerio.services.rest.ResourceManager resMgr = context.getResourceManager();
            if (resMgr != null) {
                ResourceConfigList configs = resMgr.getAllResourceConfigs();
                if (configs != null && configs.size() > 0) {
                    ResourceConfig config = configs.findResourceConfigByClass(this.getClass());
                    extensionEncoderNames = config.getExtensionEncoderBeanNames();
                }
            }

            if (systemEncoders != null && systemEncoders.size() > 0) {
                for (Encoder encoder : systemEncoders) {
                    encoders.add(encoder);
                }
            }
            if (extensionEncoderNames != null && extensionEncoderNames.length > 0) {
                // appBeanMap is fetched only when the config lists extension encoders.
                @SuppressWarnings("unchecked")
                Map<String, Object> appBeanMap = (Map<String, Object>) getRestContext().getAttributes().get("appBeanMap");
                for (String name : extensionEncoderNames) {
                    Encoder encoder = (Encoder) appBeanMap.get(name);
                    encoders.add(encoder);
                }
            }
        }
        return encoders;
    }

    /**
     * 设置该资源(Resource)支持的encoders,编码器,方便REST内部类型数据转换
     *
     * @param encoders
     * @return void
     */
    public void setSupportedEncoders(List<Encoder> encoders) {
        this.supportedEncoders = encoders;
    }

    /**
     * 根据MediaType，在encoders中选择一个合适的Encoder
     *
     * @param mediaType 指定的数据类型
     * @return com.torrerio.services.rest.encoders.Encoder Encoder
     */
    public Encoder getAdaptedEncoder(MediaType mediaType) {
        // Returns the first non-null encoder, in getSupportedEncoders order, whose isEncodeAllow
        // accepts the type; a null type, no encoders or no accepting encoder all give null.
        Encoder adaptedEncoder = null;
        if (mediaType != null) {
            List<Encoder> encoders = getSupportedEncoders();
            if (encoders == null || encoders.isEmpty()) {
                return adaptedEncoder;
            }
            for (Encoder encoder : encoders) {
                if (encoder == null) {
                    continue;
                }
                if (encoder.isEncodeAllow(mediaType)) {
                    adaptedEncoder = encoder;
                    break;
                }
            }
        }
        return adaptedEncoder;
    }

    /**
     * 不能将restlet提供的context作为ResourceBase属性传入
     *
     * @return com.torrerio.services.rest.RestContext RestContext
     */
    public RestContext getRestContext() {
        // Without a Restlet context, as before init, the RestContext cannot be reached, so this
        // fails at once with HttpException.
        if (null == getContext()) {
            throw new HttpException(resourceManager.getMessage("ResourceBase.getRestContext.null"));
        }
        // The RestContext is stored as an attribute of the Restlet context; when the attribute is
        // absent the cast yields null, which getChildResourceInfos and getResourceSign check for.
        return (RestContext) getContext().getAttributes().get("org.supermap.rest.restContext");
    }

    /**
     * 根据MediaType，在decoders中选择一个合适的Decoder
     *
     * @param mediaType 指定的数据类型
     * @return com.torrerio.services.rest.decoders.Decoder Decoder
     */
    public Decoder getAdaptedDecoder(MediaType mediaType) {
        // Same first-match rule as getAdaptedEncoder, using isDecoderAllow over
        // getSupportedDecoders in list order.
        Decoder adaptedDecoder = null;
        if (mediaType != null) {
            List<Decoder> decoders = getSupportedDecoders();
            if (decoders == null || decoders.isEmpty()) {
                return adaptedDecoder;
            }
            for (Decoder decoder : decoders) {
                if (decoder.isDecoderAllow(mediaType)) {
                    adaptedDecoder = decoder;
                    break;
                }

            }
        }
        return adaptedDecoder;
    }

    /**
     * GET请求是否被允许
     *
     * @return
     */
    public boolean allowGet() {
        // Goes through isMethodAllowed, so for GET and POST a _method query parameter may change
        // which operation is checked.
        return isMethodAllowed("GET");
    }

    /**
     * PUT请求是否被允许
     *
     * @return
     */
    public boolean allowPut() {
        // Unlike GET and POST, a _method override is ignored here, so PUT itself must be listed in
        // supportedOperations.
        return isMethodAllowed("PUT");
    }

    /**
     * POST请求是否被允许
     *
     * @return
     */
    public boolean allowPost() {
        return isMethodAllowed("POST");
    }

    /**
     * DELETE请求是否被允许
     *
     * @return
     */
    public boolean allowDelete() {
        return isMethodAllowed("DELETE");
    }

    /**
     * HEAD请求是否被允许
     *
     * @return
     */
    public boolean allowHead() {
        // HEAD must be listed on its own; it is not implied by GET.
        return isMethodAllowed("HEAD");
    }

    /**
     * 获取资源tag
     *
     * @return
     */
    public Tag getResourceTag() {
        // The base resource offers no entity tag; subclasses that support tags override this.
        return null;

    }

    /**
     * The base class reports -1; subclasses that track modification times override this.
     */
    public long getLastModified() {
        return -1;
    }

    /**
     * 设置最近修改时间
     *
     * @param date
     */
    public void setLastModifined(Date date) {
        // The status is keyed by the full resource reference string, so the same path with
        // different query parameters is tracked as separate entries; without a
        // ResourceStatusManager the call does nothing.
        String uri = getRequest().getResourceRef().toString();
        ResourceStatusManager rsm = getRestContext().getResourceStatusManager();
        if (rsm != null) {
            rsm.setResourceStatusModifier(uri, date);
        }
    }

    /**
     * 禁止内容注入
     *
     * @throws InputUnsafeException
     */
    public final void ensureInputSafe() throws InputUnsafeException {
        // Checks run in two stages: the shared URL parameter map is validated first, then the
        // subclass hook doEnsureInputSafe runs; a failure in either ends in InputUnsafeException.
        // The method is final so subclasses cannot drop the first stage.
        Map<String, String> urlMaps = getURLParameter();
        // Only the callback parameter gets this pattern check; see safeInputPattern for examples.
        PreInputValidater.InputElementValidater callbackValidater = new PreInputValidater.InputElementValidater() {
            @Override
            public boolean check(String input) {
                Matcher m = safeInputPattern.matcher(input);
                return m.find();
            }
        };
        // This map pairs getMethodForm with Boolean and is handed to check together with the URL
        // parameters.
        Map<String, Class> map = new HashMap<String, Class>();
        map.put("getMethodForm", Boolean.class);
        PreInputValidater validater = new PreInputValidater();
        try {
            validater.addValidaterByName("callback", callbackValidater).check(map, urlMaps);
        } catch (PreInputValidater.PreInputValidateFailedException e) {
            throw new InputUnsafeException();
        }
        // Reached only after the validator has passed.
        boolean inputSafe = doEnsureInputSafe();
        if (!inputSafe) {
            throw new InputUnsafeException();
        }
    }

    /**
     * 检查一个请求内容的有效性。一般的用在POST和PUT的时候，判断
     *
     * @param requestEntity
     */
    public void checkRequestEntityObjectValid(Object requestEntity) {
        // Only null is rejected, with 400; subclasses needing more checks override this.
        if (requestEntity == null) {
            throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, resourceManager.getMessage("requestEntity.null"));
        }
    }

    /**
     * 允许子类添加新的操作(GET,POST,PUT,DELETE)
     *
     * @param operations
     */
    public void addSupportedOperations(List<String> operations) {
        // Null or empty input changes nothing; names already present are not added again, and the
        // order of first addition is kept.
        if (null != operations && !operations.isEmpty()) {
            for (String operation : operations) {
                if (!supportedOperations.contains(operation)) {
                    supportedOperations.add(operation);
                }
            }
        }
    }

    /**
     * 获取默认的数据类型
     *
     * @return
     */
    public MediaType getDefaultMeidaType() {
        // The same default media type that getPreferredVariant passes to the response helper.
        return getRestContext().getRestConfig().getDefaultMediaType();
    }

    /**
     * Abstract hook with no default in ResourceBase; each subclass must answer it.
     */
    public abstract boolean isAddContent();

    /**
     * GET请求的响应
     */
    public void handleGet() {
        // Each handleX passes the resource itself with the current request and response, so the
        // handler can call back into the content hooks; with no handler nothing is done.
        if (null != methodHandler) {
            methodHandler.handleGet(this, getRequest(), getResponse());
        }
    }

    /**
     * PUT请求的响应
     */
    public void handlePut() {
        if (null != methodHandler) {
            methodHandler.handlePut(this, getRequest(), getResponse());
        }

    }

    /**
     * POST请求的响应
     */
    public void handlePost() {
        if (null != methodHandler) {
            methodHandler.handlePost(this, getRequest(), getResponse());
        }
    }

    /**
     * DELETE请求的响应
     */
    public void handleDelete() {
        if (null != methodHandler) {
            methodHandler.handleDelete(this, getRequest(), getResponse());
        }
    }

    /**
     * HEAD请求的响应
     */
    public void handleHead() {
        if (null != methodHandler) {
            methodHandler.handleHead(this, getRequest(), getResponse());
        }
    }

    /**
     * OPTIONS请求的响应
     */
    public void handleOptions() {
        if (null != methodHandler) {
            methodHandler.handleOptions(this, getRequest(), getResponse());
        }
    }

    /**
     * 获取当前资源的配置ID
     *
     * @return
     */
    public String getResourceConfigID() {
        // Only a non-null ID is cached, so a resource without a config ID repeats the lookup on
        // every call.
        if (resourceConfigID == null) {
            ResourceConfig rc = getResourceConfig();
            if (rc != null && rc.getConfigID() != null) {
                resourceConfigID = rc.getConfigID();
            }
        }
        return resourceConfigID;
    }

    /**
     * 设置当前资源的配置ID
     *
     * @param resourceConfigID
     */
    public void setResourceConfigID(String resourceConfigID) {
        this.resourceConfigID = resourceConfigID;
    }

    /**
     * 是否用form提交Get，在配置文件中设置。
     *
     * @return boolean true表示使用form提交
     */
    public boolean isGetMethodAsForm() {
        boolean result = false;
        // False when no configs exist or none is bound to this class.
        ResourceConfigList configs = this.getRestContext().getResourceManager().getAllResourceConfigs();
        if (configs != null && configs.size() > 0) {
            ResourceConfig config = configs.findResourceConfigByClass(this.getClass());
            if (config != null) {
                result = config.isGetMethodAsForm();
            }
        }
        return result;
    }

    /**
     * 得到URL参数
     *
     * @return
     */
    public Map<String, String> getURLParameter() {
        // Built once per resource and cached; setURLParameter replaces the cache. The query string
        // is taken undecoded.
        if (urlParameter == null) {
            String queryString = getRequest().getResourceRef().getQuery(false);
            String rawEntityText = null;
            boolean getMockPost = false;
            // A getMockPost request attribute that is Boolean true makes the entity text count as
            // parameters as well, next to the query.
            Object obj = getRequest().getAttributes().get("getMockPost");
            if (obj instanceof Boolean) {
                getMockPost = (Boolean) obj;
            }
            if (getMockPost && getRequest().getEntity() != null) {
                rawEntityText = getRequest().getEntityAsText();
                Decoder decoder = getAdaptedDecoder(getRequestEntityVariant().getMediaType());
                // A body for a FlexRequestEntityDecoder is first turned into a JSON string; other
                // decoders leave the raw text as it is.
                if (decoder instanceof FlexRequestEntityDecoder) {
                    if (rawEntityText != null && rawEntityText.length() > 0) {
                        FlexRequestEntityDecoder flexDecoder = (FlexRequestEntityDecoder) decoder;
                        rawEntityText = flexDecoder.getJsonString(rawEntityText);
                    }
                }
            }
            // HttpUtil merges the query string and the optional entity text into one map.
            urlParameter = HttpUtil.getURLParameters(queryString, rawEntityText);
        }
        return urlParameter;
    }

    /**
     * 修改url的query部分和实体内容部分(具体的某一个media type的数据：eg.json报文结构)的参数
     *
     * @param urlParams url的query部分
     */
    public void setURLParameter(Map<String, String> urlParams) {
        urlParameter = urlParams;
    }

    /**
     * 得到剩余URL
     *
     * @return String 剩余URL
     */
    public String getRemainingURL() {
        // The reference is taken without query and fragment, then decoded.
        String url = Reference.decode(getRequest().getResourceRef().toString(false, false));
        String result = url;
        // The trimmed copy drives the checks; with a trailing slash only that one slash is
        // removed, so ".../maps/" gives ".../maps".
        String temp = url.trim();
        // Without a trailing slash, the last segment loses its extension when its dot is not the
        // final character and the text after the last dot does not start with a digit:
        // ".../maps/world.json" gives ".../maps/world", while ".../v1.2" stays as is.
        if (!temp.endsWith("/")) {
            int index = temp.lastIndexOf('/');
            String lastString = temp.substring(index + 1);
            if (lastString.indexOf('.') != -1 && !lastString.endsWith(".")) {
                int lastDocIndex = lastString.lastIndexOf('.');
                String afterLastDoc = lastString.substring(lastDocIndex + 1);
                if (!afterLastDoc.matches("^\\d.*")) {
                    // A segment that is only an extension, as in ".../maps/.json", has
                    // lastDocIndex 0, and the cut then drops the slash too, leaving ".../maps".
                    result = temp.substring(0, lastDocIndex == 0 ? index : index + 1 + lastDocIndex);
                }
            }
        } else
            result = temp.substring(0, temp.length() - 1);
        return result;
    }

    /**
     * 得到当前资源的ID
     *
     * @return
     */
    public String getResourceID() {
        // The resource ID is the config ID.
        return getResourceConfigID();
    }

    /**
     * 创建资源后是否返回
     *
     * @return boolean true，创建后返回,false 不返回
     */
    public boolean creatingResourceReturn() {
        // Off by default; returnContent turns it on only when Boolean.parseBoolean accepts it,
        // that is "true" in any letter case, so "yes" or "1" leave it false.
        boolean returnContent = false;
        Map<String, String> urlParams = getURLParameter();
        if (urlParams != null && urlParams.size() > 0) {
            if (urlParams.containsKey("returnContent")) {
                String content = urlParams.get("returnContent");
                try {
                    returnContent = Boolean.parseBoolean(content);
                } catch (Exception e) {
                    logger.warn(resourceManager.getMessage("ResourceBase.creatingResourceReturn.parseParam.failed"));
                }
            }
        }
        return returnContent;
    }

    /**
     * 得到Url参数对应的Variant
     *
     * @return Variant Variant
     */
    public Variant getUrlParamsVariant() {
        // A new helper is built on each call and reads the request directly.
        URLParamVariantHelper helper = new URLParamVariantHelper();
        return helper.getURLParamVariant(getRequest());
    }

    /**
     * @return the operations
     */
    public List<String> getSupportedOperations() {
        // The live list is returned, so a caller that changes it changes which methods
        // isMethodAllowed accepts.
        return supportedOperations;
    }

    /**
     * @param operations the operations to set
     */
    public void setSupportedOperations(List<String> operations) {
        // Replaces the whole list, including names added earlier.
        this.supportedOperations = operations;
    }

    /**
     * @return String sign标识
     * @throws java.lang.IllegalArgumentException
     */
    public String getResourceSign(String remainURL) {
        // Each missing prerequisite raises IllegalArgumentException with its own message.
        RestContext rs = getRestContext();
        if (rs == null) {
            throw new IllegalArgumentException(resourceManager.getMessage("ResourceBase.getResourceSign.restContext.notInited"));
        }
        RestConfig rc = rs.getRestConfig();
        if (rc == null) {
            throw new IllegalArgumentException(resourceManager.getMessage("RestConfig.notInited"));
        }
        String root = rc.getRootPath();
        if (root == null || root.length() == 0) {
            throw new IllegalArgumentException(resourceManager.getMessage("ResourceBase.getResourceSign.rootPathinrestConfig.notInited"));
        }
        // The sign is the text after the first occurrence of the root path, so root "/rest" and
        // ".../app/rest/maps/world" give "/maps/world"; a URL without the root path is rejected.
        if (!remainURL.contains(root)) {
            throw new IllegalArgumentException(resourceManager.getMessage("ResourceBase.rootPathInURL.notFound", remainURL, root));
        }
        return remainURL.substring(remainURL.indexOf(root) + root.length());
    }

    /**
     * 得到请求实体参数描述信息。主要是定义针对实体参数的描述，eg xml schema,json schema or rules using json
     *
     * @param methodName method name
     * @return RequestEntityParamInfo RequestEntityParamInfo
     */
    public abstract RequestEntityParamInfo getRequestEntityParamInfo(Method methodName);

    /**
     * 创建资源时，进行content的校验一致性校验，以及其他类型的设置，比如设置当前reourfce的parent
     *
     * @return
     */
    public Object getUpdatingContent() {
        // Defaults to the current content, so updates start from the resource's own state unless a
        // subclass supplies another object.
        return getResourceContent();
    }

    /**
     * 扩展模板变量表，收集扩展模板变量
     *
     * @return Map
     */
    public Map getCustomVariableMap() {
        // A new empty raw map on each call; subclasses override to add template variables.
        return new HashMap();
    }

    /**
     * 判断请求是否需要进行redirect
     *
     * @param request 请求
     * @return 是否进行redirect的判定
     */
    public boolean isRedirect(Request request) {
        // Only a value that trims to exactly lowercase "true" enables redirect, unlike
        // returnContent, which accepts any letter case.
        boolean redirect = false;
        Map<String, String> map = getURLParameter();
        if (map.containsKey("redirect")) {
            String value = map.get("redirect");
            if (value != null && !value.equals("") && value.trim().equals("true")) {
                redirect = true;
            }
        }
        return redirect;
    }

    /**
     * 是否进行子资源信息的排序
     *
     * @return true/false
     */
    public boolean isSortChildResourceInfos() {
        // Base default is false; subclasses override to ask for sorting.
        return false;
    }

    /**
     * 获取业务代为存储的参数
     *
     * @return infoContext
     */
    public InterfaceContext getInterfaceContext() {
        return getRestContext().getInterfaceContext();
    }

    /**
     * 父资源的信息
     *
     * @return 父资源的
     */
    public Object getParentResourceInfos() {
        // Parent lookup is done by HttpUtil from this class, the remaining URL, the root path and
        // all configs.
        String rootPath = getRestContext().getRestConfig().getRootPath();
        String remainURL = getRemainingURL();
        ResourceConfigList configs = getRestContext().getResourceManager().getAllResourceConfigs();
        return HttpUtil.getParentResourceInfos(this.getClass(), remainURL, rootPath, configs);
    }

    /**
     * 请求响应
     */
    @Override
    public Representation handle() {
        // Permission comes from checkMethodAllowOrNot, which for GET and POST may test a _method
        // override, but dispatch below always uses the real method: a POST with _method=PUT is
        // allowed when PUT is listed, yet still runs handlePost.
        Method method = getMethod();
        boolean allowed = checkMethodAllowOrNot(method.getName());
        if (allowed) {
            if (Method.GET.equals(method)) {
                handleGet();
            } else if (Method.POST.equals(method)) {
                handlePost();
            } else if (Method.PUT.equals(method)) {
                handlePut();
            } else if (Method.DELETE.equals(method)) {
                handleDelete();
            } else if (Method.OPTIONS.equals(method)) {
                handleOptions();
            } else if (Method.HEAD.equals(method)) {
                handleHead();
            } else {
                // This branch and the refused branch both answer 405 Method Not Allowed.
                setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
            }
        } else {
            setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
        }
        // The method handler writes to getResponse(), so no representation is returned here.
        return null;
    }

    /////////////////////////////////////////////////////////////////////////
    //**************************protected func**************************//
    /////////////////////////////////////////////////////////////////////////

    protected void initialize() {
        // After these calls getSupportedDecoders and getSupportedEncoders return the cached lists
        // and getSupportedMediaTypes uses the encoders; getMethodHandler throws on misconfigured
        // beans, which aborts construction.
        supportedDecoders = getSupportedDecoders();
        supportedEncoders = getSupportedEncoders();
        methodHandler = getMethodHandler();
    }

    /**
     * 得到支持的Media,如APPLICATION_XML,APPLICATION_JSON
     *
     * @param resouceConfig 指定的资源类型（resouceConfig）
     * @return java.lang.String[]
     */
    protected String[] getSupportedMediaTypes(ResourceConfig resouceConfig) {
        // Unlike the no-argument overload, this reads encoders for the given config instead of the
        // cached list, so getChildResourceInfos can use it for other resources' configs.
        if (resouceConfig == null) {
            throw new IllegalArgumentException(resourceManager.getMessage("ResourceBase.getSupportedMediaTypes.argument.resouceConfig.null"));
        }

        List<String> types = new ArrayList<String>();

        RestContext context = getRestContext();
        List<Encoder> encoders = new ArrayList<Encoder>();
        List<Encoder> systemEncoders = context.getSystemEncoders();
        encoders.addAll(systemEncoders);
        String extensionEncoderNames[] = resouceConfig.getExtensionEncoderBeanNames();
        if (extensionEncoderNames != null) {
            for (String name : extensionEncoderNames) {
                // Extension encoders are fetched by name through RestContext.get, not from
                // appBeanMap as in getSupportedEncoders; null results are skipped below.
                Encoder encoder = (Encoder) context.get(name);
                encoders.add(encoder);
            }
        }
        if (encoders.size() > 0) {
            for (Encoder encoder : encoders) {
                if (encoder == null) {
                    continue;
                }
                List<MediaType> mimeTypes = encoder.getSupportedMediaTypes();
                if (mimeTypes != null) {
                    if (mimeTypes.size() > 0) {
                        for (MediaType type : mimeTypes) {
                            String name = type.getName();
                            // Names keep first-seen order without duplicates, system encoders
                            // first.
                            if (!types.contains(name)) {
                                types.add(name);
                            }
                        }
                    }
                }

            }
        }
        // An array is returned in every case, empty when no encoder offers a type.
        String[] result = new String[types.size()];
        result = types.toArray(result);
        return result;
    }

    /**
     * 阻止不安全的输入，详细说明见ensureInputSafe()注释。
     * 由于底层没有阻止不安全输入的设计，而ensureInputSafe()只能在子类中调用，底层必须继续这么做。
     * 如果子类需要阻止这类问题，可重写这个方法。
     * 这个方法并不是ensureInputSafe()调用的重写方法，而是ensureInputSafe()在进行完安全检查之后询问检查结果是否合法的方法。
     * 在子类中重写时，先调用父类的doEnsureInputSafe()。如果返回false，那么这个方法也不必继续进行其它的检查，直接返回false。
     *
     * @return
     */
    protected boolean doEnsureInputSafe() {
        // The base resource accepts; see the Javadoc for how overrides should chain.
        return true;
    }

    /**
     * 得到ResourceConfig对象
     */
    protected ResourceConfig getResourceConfig() {
        // Not cached: the constructor, getResourceConfigID and isRequestPathMatched each repeat
        // this lookup.
        ResourceConfigList configs = this.getRestContext().getResourceManager().getAllResourceConfigs();
        List<ResourceConfig> candidates = configs.findAllResourceConfigByClass(this.getClass());
        if (candidates == null || candidates.size() == 0) {
            // Returning null lets the constructor report the missing config with the class name.
            logger.warn(resourceManager.getMessage("ResourceBase.getResourceConfig.notFound", this.getClass().getName()));
            return null;
        } else if (candidates.size() == 1) {
            return candidates.get(0);
        } else {
            // With several configs bound to the class, the first candidate is the fallback, and a
            // candidate replaces it when one of its templates matches more leading characters of
            // the request path than the best so far. Templates "/maps" and "/maps/{name}" against
            // "/maps/world" match 5 and 11 characters, so the second config wins.
            ResourceConfig result = candidates.get(0);
            int count = 0;
            for (ResourceConfig candidate : candidates) {
                List<String> templates = candidate.getUrlTemplates();
                String rootPath = this.getRestContext().getRestConfig().getRootPath();
                for (String templet : templates) {
                    String url = "";
                    // Extension templates are matched against the remaining URL, without its
                    // extension; other templates against the raw path.
                    if (hasExtensionTemplate(templet)) {
                        url = getRemainingURL();
                    } else {
                        url = getRequest().getResourceRef().getPath();
                    }
                    // The request URL must contain the REST root path; everything up to and
                    // including its first occurrence is cut before matching.
                    if (!url.contains(rootPath)) {
                        throw new IllegalStateException(resourceManager.getMessage("ResourceBase.rootPathInURL.notFound", url, rootPath));
                    }
                    url = url.substring(url.indexOf(rootPath) + rootPath.length());
                    // A starts-with template returns how many leading characters it covered; a
                    // failed match is not positive and is ignored.
                    Template template = new Template(templet, Template.MODE_STARTS_WITH, Variable.TYPE_URI_SEGMENT, "", true, false);
                    int matchLength = template.match(url);
                    if (matchLength > 0) {
                        if (matchLength > count) {
                            count = matchLength;
                            result = candidate;
                            // The break skips only this candidate's remaining templates; the outer
                            // loop still tests later candidates.
                            break;
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * 获取class的类中的名称信息，包括字段、bean信息
     *
     * @param cls Class
     * @return Map val:name,key:type
     * @throws java.lang.IllegalArgumentException
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Map<String, Class> getFieldMappingForClass(Class cls) {

        // Keys are member names and values their Java types.
        if (cls == null) {
            throw new IllegalArgumentException(resourceManager.getMessage("argument.class.null"));
        }
        //首先，获取字段
        Map map = new HashMap();
        // Public fields, inherited ones included, go in first.
        for (Field field : cls.getFields()) {
            map.put(field.getName(), field.getType());
        }
        //其次，获取bean 信息
        try {
            BeanInfo info = Introspector.getBeanInfo(cls);
            PropertyDescriptor[] properties = info.getPropertyDescriptors();
            // Then every writable bean property, skipping class and read-only properties, is keyed
            // by name with its setter's parameter type; a property sharing a field's name
            // overwrites that field's entry.
            for (PropertyDescriptor property : properties) {
                String name = property.getName();
                java.lang.reflect.Method write = property.getWriteMethod();
                if ("class".equals(name)) {
                    continue;
                }
                if (write == null) {
                    continue;
                }

                Class<?>[] paramtypes = write.getParameterTypes();
                map.put(name, paramtypes[0]);
            }
        } catch (Exception ex) {
            // An introspection failure is logged and the map built so far, holding the fields, is
            // returned.
            LogUtil.logException(logger, ex);
            logger.warn(resourceManager.getMessage("ResourceBase.getFieldMappingForClass.getBeanInfo.failed", ex.getMessage()));
        }

        return map;
    }


    /**
     * 从request获取Entity,因为Rest的Entity要么是对象，要么是二进制流(根据Method类型筛选方法，一般情况下用Variant)，但还有一些业务型的Entity实体，由于需要Resource自己根据业务解码
     *
     * @param requestEntityClass 实体类
     * @return T  T对象
     * @throws com.torrerio.services.rest.HttpException
     */
    protected <T> T getRequestEntityObject(Class<T> requestEntityClass) {
        // No entity text gives null before any decoder is chosen.
        String text = getRequest().getEntityAsText();
        if (text == null) {
            return null;
        }
        Variant variant = getRequestEntityVariant();
        MediaType type = variant.getMediaType();
        Decoder decoder = getAdaptedDecoder(type);
        // A media type with no matching decoder is answered with 406.
        if (decoder == null) {
            throw new HttpException(Status.CLIENT_ERROR_NOT_ACCEPTABLE, resourceManager.getMessage("ResourceBase.getRequestEntityObject.mediaType.notSupported", type.getName()));
        }
        try {
            return decoder.toObject(text, requestEntityClass);
        } catch (Exception ex) {
            logger.debug(ex.getMessage(), ex.getCause());
            // Decoding errors become 400 carrying the decoder's message and cause.
            throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, ex.getMessage(), ex);
        }
    }

    /**
     * 根据id获取resourceConfig
     *
     * @param id id
     * @return com.torrerio.services.rest.commontypes.ResourceConfig  Resource config
     */
    protected ResourceConfig getResourceConfig(String id) {
        // A blank ID or a missing context or resource manager gives a new empty ResourceConfig
        // instead of null.
        ResourceConfig config = new ResourceConfig();
        if (id == null || id.equals("")) {
            return config;
        }
        RestContext rc = getRestContext();
        if (rc == null || rc.getResourceManager() == null) {
            return config;
        }
        ResourceConfigList configs = rc.getResourceManager().getAllResourceConfigs();
        if (configs != null && configs.size() > 0) {
            // Otherwise the result is whatever findResourceConfigByID returns for the ID.
            config = configs.findResourceConfigByID(id);
        }
        return config;
    }

    /**
     * Reads the _method parameter from the decoded query and uppercases it, so "?_method=delete"
     * gives "DELETE"; null when the query lacks it.
     */
    protected String getMockMethod() {
        String method = null;
        String q = getRequest().getResourceRef().getQuery();
        Map<String, String> map = new HashMap<String, String>();
        if (q != null) {
            map = HttpUtil.getURLParameters(q);
        }
        if (map.containsKey("_method")) {
            method = map.get("_method");
        }
        if (method != null) {
            method = method.toUpperCase();
        }
        return method;
    }

    /**
     * Maps an HTTP method name in any letter case to its allowX check. OPTIONS is always allowed,
     * while null and names outside GET, POST, PUT, DELETE, OPTIONS and HEAD are refused.
     */
    protected boolean checkMethodAllowOrNot(String methodName) {
        boolean allow = false;
        if (methodName == null) {
            return allow;
        }
        if ("GET".equalsIgnoreCase(methodName)) {
            allow = allowGet();
        } else if ("POST".equalsIgnoreCase(methodName)) {
            allow = allowPost();
        } else if ("PUT".equalsIgnoreCase(methodName)) {
            allow = allowPut();
        } else if ("DELETE".equalsIgnoreCase(methodName)) {
            allow = allowDelete();
        } else if ("OPTIONS".equalsIgnoreCase(methodName)) {
            allow = true;
        } else if ("HEAD".equalsIgnoreCase(methodName)) {
            allow = allowHead();
        }
        return allow;
    }

    /**
     * 判断method是否可以响应
     *
     * @param method
     * @return 判断是否满足
     */
    private boolean isMethodAllowed(String method) {
        // The override counts only when the checked method is POST or GET: a GET with _method=PUT
        // passes only if PUT is listed, and an OPTIONS override passes outright.
        boolean allowed = false;
        String mockMethod = getMockMethod();
        String targetMethod = method;
        if (mockMethod != null && (method.equals("POST") || method.equals("GET"))) {
            targetMethod = mockMethod;
            if ("OPTIONS".equals(targetMethod)) {
                return true;
            }
        }
        // The comparison is case-sensitive, so listed names must be uppercase to match standard
        // method names and uppercased overrides.
        for (String med : supportedOperations) {
            if (med != null && med.equals(targetMethod)) {
                allowed = true;
                break;
            }
        }
        return allowed;
    }

    /**
     * 判断请求的URI是否匹配
     *
     * @param request 请求request
     * @return request的URI是否匹配
     */
    private boolean isRequestPathMatched(Request request) {
        boolean matched = false;
        // Spaces in the root path and '+' in the request path both become %20, so both sides
        // compare in the same encoded form.
        String rootPath = getRestContext().getRestConfig().getRootPath().replace(" ", "%20");
        String path = request.getResourceRef().getPath().replace("+", "%20");
        // One trailing slash is dropped, so ".../maps/" is matched like ".../maps".
        if (path.endsWith("/")) {//删除末尾的/
            path = path.substring(0, path.length() - 1);
        }
        String lastStr = path;
        if (path.indexOf('/') != -1) {
            lastStr = path.substring(path.lastIndexOf('/') + 1);
        }
        List<String> crTemplates = getResourceConfig().getUrlTemplates();// 获取该资源Config下不同的url模板
        boolean hasExt;
        // 遍历，查找匹配路径
        for (String crTemplate : crTemplates) {
            crTemplate = crTemplate.trim();
            String matchPath = path;
            // 判断是否为后缀名模板({oper}.{ext}),如果不是，就先去除请求路径中的后缀名
            hasExt = hasExtensionTemplate(crTemplate);
            // For templates without an extension variable, a non-blank extension on the last
            // segment is cut first: "/rest/maps/world.json" is tested as "/rest/maps/world"
            // against "/maps/{name}", while "/maps/{name}.{ext}" sees the full path.
            if (!hasExt) {
                if (lastStr.contains(".")) {
                    String lastext = lastStr.substring(lastStr.lastIndexOf('.') + 1);
                    if (StringUtils.isNotEmpty(lastext.trim())) {
                        matchPath = matchPath.substring(0, path.lastIndexOf('.'));
                    }
                }
            }
            // 获取相对路径
            if (matchPath.equals(rootPath)) {
                // A request for the root path itself is accepted by the first template examined.
                return true;
            } else {
                // With root "/rest", "/rest/maps/world" leaves "/maps/world"; a path that lacks
                // the root becomes empty.
                matchPath = StringUtils.substringAfter(matchPath, rootPath);
            }
            Template template = new Template(crTemplate, Template.MODE_STARTS_WITH, Variable.TYPE_URI_SEGMENT, "", true, false);
            int matchLength = template.match(matchPath);
            // Unlike getResourceConfig, the template must cover the whole remaining path:
            // "/maps/{name}" matches "/maps/world" (11 of 11 characters) but not
            // "/maps/world/layers".
            if (matchLength == matchPath.length()) {
                matched = true;
                break;
            }
        }
        if (!matched) {
            // A mismatch is only logged at info level here; the constructor turns it into 404.
            logger.info("request path not matched. rootPath: {}, path: {}, id: {}", rootPath, lastStr, this.getResourceConfigID());
        }
        return matched;
    }

    /**
     * 查看这个资源URL中是否包含资源扩展名模板
     *
     * @param crTemplate
     * @return 是否包含资源扩展名模板
     */
    private boolean hasExtensionTemplate(String crTemplate) {
        boolean hasExtension = false;
        // Only the template's last segment is examined; it qualifies when it contains a dot, ends
        // with '}', and the part after its last dot starts with '{', so "{name}.{ext}" qualifies
        // while "{name}" and "world.json" do not.
        crTemplate = crTemplate.trim();
        if (crTemplate.indexOf('/') != -1) {
            crTemplate = crTemplate.substring(crTemplate.lastIndexOf('/') + 1);
        }
        String lastStr;
        if (crTemplate.indexOf('.') != -1 && crTemplate.endsWith("}")) {
            lastStr = crTemplate.substring(crTemplate.lastIndexOf('.') + 1);
            if (lastStr.trim().startsWith("{")) {
                hasExtension = true;
            }
        }
        return hasExtension;
    }

    /////////////////////////
    //******** protected函数区
    ////////////////////////

    /**
     * 该子资源是否需要被添加到自己的children中。
     *
     * @param child 子资源 ResourceConfig
     * @return boolean true,添加,false不添加
     */
    protected boolean supportChildResourceInfo(ChildResourceInfo child) {
        // The base resource keeps every child.
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Map<String, Object> createRootURLAndContextNameMapping() {
        // rootUrl is the remaining URL cut just after the first occurrence of the root path, so
        // ".../app/rest/maps" with root "/rest" gives ".../app/rest".
        Map<String, Object> mapping = new HashMap();
        String rootPath = this.getRestContext().getRestConfig().getRootPath();
        String rootUrl = getRemainingURL();
        rootUrl = rootUrl.substring(0, rootUrl.indexOf(rootPath) + rootPath.length());
        mapping.put("rootUrl", rootUrl);
        // contextName is added only when the context path system property is set; a non-empty
        // value loses its first character, so "/app" becomes "app", and an empty value is stored
        // empty.
        if (System.getProperty("iserver.contextpath") != null) {
            String contextName = System.getProperty("iserver.contextpath");
            if (!"".equals(contextName)) {
                contextName = contextName.substring(1);
            }
            mapping.put("contextName", contextName);
        }
        return mapping;
    }

    /**
     * 判断返回结果mediaType是否为html
     *
     * @return boolean true为html
     */
    public boolean isHtmlMediaTypeReturn() {
        // Compares the negotiated response media type with text/html; a missing variant or media
        // type gives false.
        boolean result = false;
        Variant v = getPreferredVariant();
        if (v == null || v.getMediaType() == null) {
            return result;
        }
        if (v.getMediaType().equals(MediaType.TEXT_HTML)) {
            result = true;
        }
        return result;
    }
}
