/*
 * Implements an algorithm resource that takes POST bodies, decodes them into a parameter map, runs
 * the subclass's runArithmetic and keeps parameters and results in the TempObjRepository held by
 * the RestContext. The constructor reads the body as UTF-8 text, and getRequestEntityObject
 * decodes it with the decoder matching the request media type. createChild then validates the map
 * and either reserves an ID and runs an AsynchronizedTask on a Timer, or runs inline and returns
 * the result or stores it under a new child ID. getChildResourceStatus and both
 * getChildResourceInfos overloads read stored entries back by the arithmetic name, while PUT,
 * update and DELETE are refused with 405.
 */
package com.torrerio.services.rest.resources;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.PostResult;
import com.torrerio.services.rest.RestContext;
import com.torrerio.services.rest.TempObjRepository;
import com.torrerio.services.rest.commontypes.ChildResourceInfo;
import com.torrerio.services.rest.commontypes.MediaTypeMappingInfo;
import com.torrerio.services.rest.commontypes.RequestEntityParamInfo;
import com.torrerio.services.rest.commontypes.ResourceConfig;
import com.torrerio.services.rest.decoders.Decoder;
import com.torrerio.services.rest.util.HttpUtil;
import com.torrerio.services.util.ResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.Variant;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * 为算法类资源提供的基类。
 * 在{@link AlgorithmResultSetResource#createChild(Object)}中执行算法，并将算法参数和结果保存于临时对象仓库，
 * 支持同步和异步返回。
 */
public abstract class AlgorithmResultSetResource extends ResourceBase implements ArithmeticExecuter {
    /**
     * The conveyor, logger factory and logger are static, so all instances share one logger built
     * for the default locale at class load; here it only reports a missing RestContext.
     */
    private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());

    private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messageConveyor);

    private static LocLogger logger = loggerFactory.getLocLogger(AlgorithmResultSetResource.class);

    /**
     * Turns message keys such as requestEntity.null or put.method.notAllowed into exception and
     * log text; each instance creates its own manager.
     */
    private ResourceManager resourceManager = new ResourceManager("resource/rest");

    /**
     * 请求实体的文本内容（算法参数）。
     */
    private String entityText;

    /**
     * Only POST is added to the supported operations. For PUT and POST the body is read eagerly
     * after its character set is set to UTF-8, so the text is decoded as UTF-8; any failure while
     * reading becomes a 400 HttpException thrown from the constructor itself.
     */
    public AlgorithmResultSetResource(
        Context context, Request request,
        Response response) {
        super(context, request, response);
        List<String> supportedOperations = new ArrayList<String>();
        supportedOperations.add("POST");
        addSupportedOperations(supportedOperations);
        if(request.getMethod().equals(Method.PUT) || request.getMethod().equals(Method.POST)) {
            try {
                getRequest().getEntity().setCharacterSet(CharacterSet.UTF_8);
                entityText = getRequest().getEntityAsText();
            } catch (Exception exception) {
                throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, exception.getMessage(), exception);
            }
        }
    }

    /**
     * Gets the decoded parameter map from createChild, either on the request thread for
     * synchronous calls or later on a Timer thread through AsynchronizedTask.
     */
    @Override
    public abstract Object runArithmetic(Map arithParams);

    /**
     * 获得算法的名字。
     */
    protected abstract String getArithName();

    /**
     * {@inheritDoc}
     * <p>从Request中解析出对象。
     * </p>
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object getRequestEntityObject() {
        // The decoder is chosen by the request entity's media type. The body text is read again
        // here and replaces the constructor's value; null or empty text returns null, which
        // createChild answers with 400. Otherwise decoder.toMap uses createArithParamClassMappings
        // to give each parameter its type.
        Object orignObject = null;
        // 客户端传递来的参数必须要告诉服务端，用的何种格式。
        Variant resourceVariant = getRequestEntityVariant();
        Decoder decoder = getAdaptedDecoder(resourceVariant.getMediaType());
        if (decoder != null) {
            try {
                entityText = getRequest().getEntityAsText();
            } catch (Exception exception) {
                throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, exception.getMessage(), exception);
            }
            if (entityText == null || entityText.equals("")) {
                return orignObject;
            }
            orignObject = decoder.toMap(entityText, createArithParamClassMappings());
        } else {
            // When no decoder fits the media type the client gets 415, with the media type name
            // placed in the message.
            HttpException exception = new HttpException(resourceManager.getMessage(
                "AlgorithmResultSetResource.getRequestEntityObject.mediaType.notSupported",
                resourceVariant.getMediaType().getName()));
            exception.setErrorStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
            throw exception;
        }
        return orignObject;
    }

    /**
     * 在继承类中，必须重载此方法，有些以类为参数的算法，可以在此方法中返回算法参数的Map集合。
     * 注意：如果算法参数不是一个基本的Java类型，则算法参数被解析成一个Map。
     * @return 返回算法参数的类型。
     */
    public abstract Map<String, Class> createArithParamClassMappings();

    /**
     * A null entity gives 400; only a Map runs the algorithm, and any other object gets back an
     * empty PostResult.
     */
    @Override
    public PostResult createChild(Object entityObject) throws HttpException {
        PostResult postResult = new PostResult();
        if (entityObject == null) {
            HttpException exception = new HttpException(resourceManager.getMessage("requestEntity.null"));
            exception.setErrorStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            throw exception;
        }
        if (entityObject instanceof Map) {
            try {
                Map arithParams = (Map)entityObject; // 算法参数
                checkRequestEntityObjectValid(arithParams);

                // The hold time is worked out by HttpUtil from the configured default and the URL
                // parameters; both paths pass it to the repository.
                boolean asynchronizedReturn = isAsynchronousReturn();
                TempObjRepository depository = getArithParamAndResultDepository();
                Map urlParams = getURLParameter();
                double holdTime = HttpUtil.getTempObjHoldTime(
                    getRestContext().getRestConfig().getDefaultHoldTime(), urlParams);
                if (asynchronizedReturn) {
                    // Asynchronous path: the ID is reserved before any work, so the client gets a
                    // child URL at once; for a remaining URL of /algo and ID 7 the child URL is
                    // /algo/7, and the result is stored under that ID when the task ends.
                    String resultID = depository.getAsynchronizedID(getArithName());
                    String childResourceUrl = getRemainingURL() + "/" + resultID;
                    postResult.childUrl = childResourceUrl;
                    postResult.isAsynchronizedReturn = true;
                    AsynchronizedTask task = new AsynchronizedTask(
                        depository, getArithName(), arithParams,
                        resultID, holdTime, this);
                    // A new Timer runs the task once about 100 ms later on its own thread, so this
                    // request returns before the algorithm has run.
                    Timer timer = new Timer();
                    timer.schedule(task, 100);
                } else {
                    Object arithResult = runArithmetic(arithParams);
                    // creatingResourceReturn, from the base class, chooses between sending the
                    // result itself, which stores nothing, and saving parameters and result for
                    // later lookup.
                    if (creatingResourceReturn()) {
                        // 直接将算法结果返回给客户端。
                        postResult.childContent = arithResult;
                    } else {
                        String resultID = depository.saveParamResultEntity(getArithName(), arithParams,
                            arithResult, holdTime);
                        String childResourceUrl = getRemainingURL() + "/" + resultID;
                        postResult.childUrl = childResourceUrl;
                        postResult.childID = resultID;
                        // customResult is filled only when the URL carries
                        // returnCustomResult=true.
                        if (isReturnCustomResult()) {
                            postResult.customResult = getCustomResult(arithResult);
                        }

                    }

                }
            } catch (HttpException exception) {
                // HttpExceptions pass through unchanged so their status, such as 400 from
                // validation, reaches the client; every other exception becomes 500.
                throw exception;
            } catch (Exception exception) {
                throw new HttpException(Status.SERVER_ERROR_INTERNAL, exception.getMessage(), exception);
            }
        }
        return postResult;
    }

    /**
     * 获得自定义的返回结果。默认直接返回算法结果，子类可以重载此方法。
     */
    protected Object getCustomResult(Object arithResult) {
        return arithResult;
    }

    /**
     * True only when the URL parameters hold returnCustomResult equal to true in any letter case;
     * a null or empty parameter map gives false.
     */
    private boolean isReturnCustomResult() {
        Map urlParams = getURLParameter();
        if (urlParams == null || urlParams.size() <= 0) {
            return false;
        }
        String returnCustomResultValue = (String)urlParams.get("returnCustomResult");
        if (returnCustomResultValue != null && returnCustomResultValue.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * 获得算法结果集的存储仓库。
     */
    protected TempObjRepository getArithParamAndResultDepository() {
        // Returns null after logging a warning when no RestContext is set; otherwise returns the
        // repository that the RestContext shares.
        TempObjRepository depository = null;
        RestContext appContext = getRestContext();
        if (appContext == null) {
            logger.warn(resourceManager.getMessage("appContext.notInited"));
        } else {
            depository = appContext.getTempObjRepository();
        }
        return depository;
    }

    @Override
    public void addResourceContent(Object resourceContent) {
    }

    /**
     * 算法资源不允许PUT方法。
     */
    @Override
    public void create(Object resourceDefinition) throws HttpException {
        HttpException exception = new HttpException(resourceManager.getMessage("put.method.notAllowed",
            getResourceConfigID()));
        exception.setErrorStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
        throw exception;
    }

    /**
     * 算法资源不允许DELETE方法。
     */
    @Override
    public void doDelete() throws HttpException {
        HttpException exception = new HttpException(resourceManager.getMessage("delete.method.notAllowed",
            getResourceConfigID()));
        exception.setErrorStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
        throw exception;
    }

    @Override
    public Object getChildResourceStatus(String url) {
        // Accepts only an absolute http or https URL. The child ID is the text after the last
        // slash with its last extension removed, so a URL ending in /r12.json gives r12, which is
        // then looked up under the arithmetic name.
        if (url == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(
                "AlgorithmResultSetResource.getChildResourceStatus.argument.childResourceUrl.null"));
        }
        if ((url.indexOf("http://") == -1 && url.indexOf("https://") == -1) || url.indexOf('/') == -1) {
            throw new IllegalArgumentException(resourceManager.getMessage(
                "AlgorithmResultSetResource.getChildResourceStatus.argument.childResourceUrl.notValid"));
        }

        String childID = url.substring(url.lastIndexOf('/') + 1);
        if (childID.indexOf('.') != -1) {
            childID = childID.substring(0, childID.lastIndexOf('.'));
        }
        TempObjRepository repostory = getArithParamAndResultDepository();
        return repostory.getArithResult(getArithName(), childID);
    }

    @Override
    public Object getResourceContent() {
        return null;
    }

    /**
     * 算法资源不允许PUT方法，因此应该返回false。
     * @return false
     */
    @Override
    public boolean isAddContent() {
        return false;
    }

    @Override
    public boolean isResourceExist() {
        // An algorithm resource is never treated as an existing stored resource, and isUpdate
        // below also answers false.
        return false;
    }

    @Override
    public boolean isUpdate() {
        return false;
    }

    // 算法资源不允许PUT方法
    @Override
    public void update(Object resourceDefinition) throws HttpException {
        HttpException exception = new HttpException(resourceManager.getMessage("put.method.notAllowed",
            getResourceConfigID()));
        exception.setErrorStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
        throw exception;
    }

    /**
     * 如果method为POST，则返回创建算法资源的参数。
     */
    @Override
    public RequestEntityParamInfo getRequestEntityParamInfo(Method method) {
        if (method == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(
                "AlgorithmResultSetResource.getRequestEntityParamInfo.argument.method.null"));
        }
        if (method.equals(Method.POST)) {
            RequestEntityParamInfo paramInfo = new RequestEntityParamInfo();
            // POST bodies are marked as split into separate fields, each typed by
            // createArithParamClassMappings; any other method gets null.
            paramInfo.indiscerptible = false;
            paramInfo.fieldMapping = createArithParamClassMappings();
            return paramInfo;
        }
        return null;
    }

    /**
     * @return 是否是异步结果，根据变量asynchronousReturn获得。此变量从请求的URL上获得。
     */
    protected boolean isAsynchronousReturn() {
        // Any value other than true, ignoring case, and a missing value both mean a synchronous
        // call.
        Map params = getURLParameter();
        String asynchronousReturn = (String)params.get("asynchronousReturn");
        if (asynchronousReturn == null || asynchronousReturn.equals("")) {
            return false;
        }
        if (asynchronousReturn.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * 子资源信息查询。
     */
    protected Object getChildResourceInfos(String resourceConfigID) {
        // Builds one entry per status key the repository holds for this arithmetic name. An empty
        // configID skips every key, and a config that cannot be found still adds an entry whose
        // fields stay unset.
        List<ChildResourceInfo> childResourceInfos = new ArrayList<ChildResourceInfo>();
        TempObjRepository oepository = getRestContext().getTempObjRepository();
        Collection<String> statusKeys = oepository.getAllStatusKeys(getArithName());
        Iterator<String> iter = statusKeys.iterator();
        while (iter.hasNext()) {
            ChildResourceInfo info = new ChildResourceInfo();
            String childID = iter.next();
            String configID = resourceConfigID;
            if (configID == null || configID.equals("")) {
                continue;
            }
            ResourceConfig config = getResourceConfig(configID);
            // 此if在判断此资源来自动态的注册。在解析算法资源时，才有效。
            if (config != null) {
                info.name = childID;
                // The path adds the URL postfix for the preferred media type, so child 7 with
                // postfix json becomes the remaining URL followed by /7.json.
                info.path = getRemainingURL() + "/" + childID + "." + getPreferredUrlPostfix();
                info.supportedMediaTypes = getSupportedMediaTypes(getResourceConfig(configID));
                info.resourceType = config.getResourceType();
            }
            childResourceInfos.add(info);
        }
        return childResourceInfos;
    }

    /**
     * 算法资源子资源信息查询。
     */
    protected Object getChildResourceInfos(String resourceConfigID, String filterKey,
        String filterValue) {
        // Builds the same listing as the one-argument overload, but takes the child IDs from the
        // keys of the status object map.
        List<ChildResourceInfo> childResourceInfos = new ArrayList<ChildResourceInfo>();
        TempObjRepository oepository = getRestContext().getTempObjRepository();
        Map<String, Object> statusMap = oepository.getAllStatusObject(getArithName());
        Iterator<Entry<String, Object>> iter = statusMap.entrySet().iterator();
        while (iter.hasNext()) {
            ChildResourceInfo info = new ChildResourceInfo();
            Entry<String, Object> entry = iter.next();
            String childID = entry.getKey();
            String configID = resourceConfigID;
            if (configID == null || configID.equals("")) {
                continue;
            }
            ResourceConfig config = getResourceConfig(configID);
            // 此if在判断此资源来自动态的注册。在解析算法资源时，才有效。
            if (config != null) {
                info.name = childID;
                info.path = getRemainingURL() + "/" + childID + "." + getPreferredUrlPostfix();
                info.supportedMediaTypes = getSupportedMediaTypes(getResourceConfig(configID));
                info.resourceType = config.getResourceType();
            }
            childResourceInfos.add(info);
        }
        return childResourceInfos;
    }

    /**
     * Maps the preferred variant's media type to the URL postfix set in the RestConfig relation
     * infos. The last matching entry wins, and an empty string is returned when there is no
     * preferred type, no mapping or no match.
     */
    private String getPreferredUrlPostfix() {
        String prefer = "";
        Variant preferVariant = getPreferredVariant();
        if (preferVariant == null || preferVariant.getMediaType() == null) {
            return prefer;
        }
        MediaType preferType = preferVariant.getMediaType();
        List<MediaTypeMappingInfo> mediaMappings = getRestContext().getRestConfig().getRelationInfos();
        if (mediaMappings == null || mediaMappings.size() <= 0) {
            return prefer;
        }
        for (MediaTypeMappingInfo mediaTypeMappingInfo : mediaMappings) {
            if (mediaTypeMappingInfo != null && mediaTypeMappingInfo.getMediaType() != null
                && mediaTypeMappingInfo.getMediaType().equals(preferType)) {
                prefer = mediaTypeMappingInfo.getUrlPostfix();
            }
        }
        return prefer;
    }
}
