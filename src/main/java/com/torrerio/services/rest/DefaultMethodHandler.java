/*
 * Handles the REST methods on a ResourceBase: GET, PUT, POST, DELETE, HEAD and OPTIONS. Each
 * handler adds the configured cross-origin header, picks an Encoder for the resource's preferred
 * variant, lets checkJsonpCallback answer JSONP requests early, and checks that the resource
 * exists. It then evaluates conditional headers against the resource tag and last-modified time,
 * which can end in a 304 or 412 response. Content is encoded, or rendered through a template whose
 * map comes from fillTemplateMap, and exceptions become encoded error results. Before any of this,
 * GET can rebuild one request from several segmented calls kept under entityLock in the context's
 * TempObjRepository. A `_method` query parameter lets GET and POST stand in for other methods, and
 * debug mode forces the final status to 200.
 */
package com.torrerio.services.rest;

import com.torrerio.services.components.commontypes.UnauthorizedException;
import com.torrerio.services.rest.commontypes.MediaTypeMappingInfo;
import com.torrerio.services.rest.commontypes.RequestEntityParamInfo;
import com.torrerio.services.rest.encoders.Encoder;
import com.torrerio.services.rest.encoders.GeoJSONEncoder;
import com.torrerio.services.rest.encoders.JsonEncoder;
import com.torrerio.services.rest.encoders.JsonpEncoder;
import com.torrerio.services.rest.encoders.RJsonEncoder;
import com.torrerio.services.rest.encoders.TemplateEncoder;
import com.torrerio.services.rest.resources.ResourceBase;
import com.torrerio.services.rest.util.HttpUtil;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CharacterSet;
import org.restlet.data.Conditions;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.data.Tag;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.RepresentationInfo;
import org.restlet.representation.StringRepresentation;
import org.restlet.representation.Variant;
import org.slf4j.cal10n.LocLogger;

/**
 * 默认的请求处理方法。
 */
public class DefaultMethodHandler extends AbstractMethodHandler {
    /**
     * Cache category for segment records in the TempObjRepository. handleSubsectionRequest builds
     * the key inside this category from the remaining URL, the request method and jsonpUserID.
     */
    protected static final String subsectionRequestEntityCacheName = "subsectionRequestEntity";
    /**
     * Passed as the hold time to TempObjRepository.save each time a new segment record is created.
     * A record that is found again and reused is not saved a second time.
     */
    protected static final double subsectionRequestEntityHoldTime = 40;
    private static final String sectionIndexParamName = "sectionIndex";
    /**
     * Media type that convertFieldsToJson hands to RJsonEncoder. handleGet also relabels any
     * response entity of this type as text/plain.
     */
    private static final String rjsonMediaTypeName = "application/rjson";
    /**
     * Map key under which template models carry the main object: resource content, a delete
     * result, created child content or an unauthorized result.
     */
    private static final String contentKey = "content";
    /**
     * Flag parameters are trimmed and then compared case-sensitively with this value. So " true "
     * enables a flag, while "TRUE" and "1" do not.
     */
    private static final String trueValue = "true";
    private static ResourceManager resourceManager = new ResourceManager("resource/rest");
    private static LocLogger logger = LogUtil.getLocLogger(DefaultMethodHandler.class, resourceManager);
    /**
     * Prefix passed to Tool.getExceptionMsg when an exception is logged without a more specific
     * message key.
     */
    private String errorPrefix = "error"; // 公共异常信息前缀
    /**
     * Guards the lookup-or-create of a segment record. Without it, two segments of the same
     * sequence arriving together could each find no record, and each would save a fresh one,
     * dropping the other's part.
     */
    private ReentrantLock entityLock = new ReentrantLock(); // 请求实体缓存锁。


    /**
     * Runs in this order: segment reassembly, `_method` tunnelling, the JSONP check, the existence
     * and media-type checks, then setResponseEntity, with its exceptions mapped by
     * handleException. The status adjustments for debug mode and JSONP, and the rjson relabel, are
     * applied last.
     */
    @Override
    public void handleGet(ResourceBase resource, Request request, Response response) {
        setAccessControlAllowOrigin(response, resource,false);
        Variant preferredVariant = resource.getPreferredVariant();
        // The encoder can be null when nothing is adapted to the preferred media type. Every later
        // branch that uses it checks for this first, or reaches handleNotAcceptable or
        // handleResourceNotExist.
        Encoder encoder = resource.getAdaptedEncoder(preferredVariant.getMediaType());

        Map<String, String> parameterMap = resource.getURLParameter();
        // A lone requestEntity parameter also enters this branch. handleSubsectionRequest then
        // uses its defaults of count 1 and index 0, so the sequence completes at once. Example:
        // ?requestEntity={"a":1} sets a JSON request entity, and the GET continues normally.
        if ((parameterMap.containsKey("sectionCount") && parameterMap.containsKey("sectionIndex"))
                || parameterMap.containsKey("requestEntity")) {
            // 获取请求实体的Part部分。

            String sectionIndexStr = getUrlParameter(resource, sectionIndexParamName);

            // True only when this call delivered the last missing segment. By then the request
            // entity and query have been replaced by the merged ones, and the resource's URL
            // parameter map has been set to null.
            boolean isFinished = handleSubsectionRequest(request, response, resource, encoder, preferredVariant);

            if (!isFinished) {
                logger.debug(resourceManager.getMessage(DefaultMethodHandler.class.getSimpleName() + ".handleGet.spiltRequest", sectionIndexStr));
            } else {
                logger.debug(resourceManager.getMessage(DefaultMethodHandler.class.getSimpleName() + ".handleGet.spiltRequestFinish", sectionIndexStr));
            }
            // For an unfinished sequence, handleSubsectionRequest has already set the status (200,
            // or 400 with an error entity), so nothing more is written.
            if (!isFinished) {
                return;
            }
        }
        //增加判断,判断请求中是否有内部模拟的方法参数
        String _method = getUrlParameter(resource, "_method"); // 如果存在,则这中间的值
        if (_method != null && !_method.equals("")) {
            // 说明上述情况存在,则根据模拟的方法来发送
            if (_method.equals("PUT")) {
                request.setMethod(Method.PUT);
                handlePut(resource, request, response);
                return;
            } else if (_method.equals("POST")) {
                request.setMethod(Method.POST);
                // This calls handlePostMethod, not handlePost, so the `_method` parameter is not
                // dispatched a second time. Because the method returns here, the debug-mode 200
                // override is repeated inline.
                handlePostMethod(resource, request, response);
                //当处于调试模式时，响应状态码为200
                boolean isDebugMode = HttpUtil.isCurrentRequestDebug(request) || resource.getRestContext().getRestConfig().isDebug();
                if (isDebugMode){
                    response.setStatus(Status.SUCCESS_OK);
                }
                return;
            } else if (_method.equals("DELETE")) {
                request.setMethod(Method.DELETE);
                handleDelete(resource, request, response);
                return;
            } else if (_method.equals("HEAD")) {
                request.setMethod(Method.HEAD);
                handleHead(resource, request, response);
                return;
            } else if (!_method.equals("GET")) {//_method=GET则当做正常请求处理
                throw new HttpException(resourceManager.getMessage("DefaultMethodHandler.handleGet.GetMockGet.unsupport", _method));
            }
        }
        // False means checkJsonpCallback has already written the whole response: a help page, an
        // invalid-callback error or a not-found error.
        if (!checkJsonpCallback(encoder, request, response, resource)) return;

        // 若该资源不存在，则返回资源不存在的错误。
        if (!resource.isResourceExist()) {
            handleResourceNotExist(resource, request, response, encoder, preferredVariant.getMediaType());
        } else {
            // Both tests are needed. getAdaptedEncoder may return an encoder for a type that is
            // not in the resource's own supported list, and that case also ends as 406.
            if (isMediaTypeSupported(preferredVariant.getMediaType(), resource) && encoder != null) {
                try {
                    // 设置响应的实体。
                    setResponseEntity(resource, preferredVariant, encoder, request, response);
                } catch (Exception e) {
                    // How exceptions are logged: a non-HttpException at info level with its stack
                    // trace; an HttpException with no status or a status below 500 at debug level;
                    // a server-side HttpException at info level with its message only.
                    String message = Tool.getExceptionMsg(errorPrefix, e);
                    if (!(e instanceof HttpException)) {
                        logger.info(e.getMessage(), e);
                    } else if (((HttpException) e).getErrorStatus() == null || ((HttpException) e).getErrorStatus().getCode() < Status.SERVER_ERROR_INTERNAL.getCode()) {
                        // 上面的if条件成立时，代表系统内部没有错误，只是输入参数值或者其他不满足要求。
                        logger.debug(e.getMessage(), e);
                    } else {
                        logger.info(message);
                    }
                    // 对类型为HttpException的异常进行特殊处理。因为对于HttpException，说明有状态码。
                    handleException(e, encoder, preferredVariant, resource, response);
                }
            } else {
                handleNotAcceptable(resource, request, response);
            }
        }
        //当处于调试模式时，响应状态码为200
        boolean isDebugMode = HttpUtil.isCurrentRequestDebug(request) || resource.getRestContext().getRestConfig().isDebug();
        if (isDebugMode){
            response.setStatus(Status.SUCCESS_OK);
        }
        // Runs after the debug override. A JSONP response ends as 200 unless it is 304; the real
        // code travels to the encoder through setJsonpStatus.
        ensureJsonpOkStatus(encoder, response);

        // 如果响应时的媒体类型是application/rjson,这设置为text/plain;
        if (null != response.getEntity() && response.getEntity().getMediaType().equals(new MediaType(DefaultMethodHandler.rjsonMediaTypeName))) {
            response.getEntity().setMediaType(MediaType.TEXT_PLAIN);
        }
    }

    /**
     * A missing resource is rejected only when the PUT is an update. A creating PUT (isUpdate
     * false) may target a resource that does not exist yet, and handlePutUpdate then calls create.
     */
    @Override
    public void handlePut(ResourceBase resource, Request request, Response response) {
        setAccessControlAllowOrigin(response, resource,false);
        MethodResult result = null;
        Variant preferredVariant = resource.getPreferredVariant();
        Encoder encoder = resource.getAdaptedEncoder(preferredVariant.getMediaType());

        if (!checkJsonpCallback(encoder, request, response, resource)) return;

        if (!resource.isResourceExist() && resource.isUpdate()) {
            handleResourceNotExist(resource, request, response, encoder, preferredVariant.getMediaType());
        } else if (encoder == null) {
            handleNotAcceptable(resource, request, response);
        } else {
            // 判断资源的标签是否相同
            Conditions conditions = resource.getRequest().getConditions();
            Status status = null;
            if (conditions.hasSome()) {
                // The tag comes from the resource, and an unknown (negative) last-modified time
                // becomes the current time. A null status from getStatus means the PUT may
                // proceed.
                RepresentationInfo info = buildRepresentationInfo(resource);
                status = conditions.getStatus(Method.PUT, info);
                // Only a null status or 412 produces a response here. Any other status returned by
                // the conditions leaves the response untouched by this branch.
                if (status == null) {  //表示可以修改
                    handlePutUpdate(resource, request, response, preferredVariant, encoder);
                } else if (status.equals(Status.CLIENT_ERROR_PRECONDITION_FAILED)) {
                    result = new MethodResult();
                    result.setSucceed(false);
                    result.setError(new HttpError(Status.CLIENT_ERROR_PRECONDITION_FAILED.getCode(), resourceManager.getMessage(DefaultMethodHandler.class.getSimpleName()
                            + ".precondition.failed")));
                    response.setEntity(encoder.toRepresentation(preferredVariant.getMediaType(), result));
                    response.setStatus(Status.CLIENT_ERROR_PRECONDITION_FAILED);
                }
            } else {
                handlePutUpdate(resource, request, response, preferredVariant, encoder);
            }

        }
        //当处于调试模式时，响应状态码为200
        boolean isDebugMode = HttpUtil.isCurrentRequestDebug(request) || resource.getRestContext().getRestConfig().isDebug();
        if (isDebugMode){
            response.setStatus(Status.SUCCESS_OK);
        }
        ensureJsonpOkStatus(encoder, response);
    }

    @Override
    public void handlePost(ResourceBase resource, Request request, Response response) {
        setAccessControlAllowOrigin(response, resource,false);
        // Unlike handleGet, `_method` is read straight from the request's query form and not from
        // the resource's URL parameter map. Apart from the GET case, the request method itself is
        // not rewritten here.
        Form form = request.getResourceRef().getQueryAsForm();
        String _method = form == null ? null : form.getValues("_method");
        if (_method != null && !_method.equals("")) {
            if (_method.equals("GET")) {
                // 将getMockPost放进Request中，以标识这是一种模拟处理。
                request.getAttributes().put("getMockPost", true);
                handleGet(resource, request, response);
            } else if (_method.equals("PUT")) {
                handlePut(resource, request, response);
            } else if (_method.equals("POST")) {
                handlePostMethod(resource, request, response);
            } else if (_method.equals("DELETE")) {
                handleDelete(resource, request, response);
            } else if (_method.equals("HEAD")) {
                handleHead(resource, request, response);
            } else {
                // Unknown `_method` values throw, and are not turned into an encoded error by this
                // method.
                throw new HttpException(resourceManager.getMessage("DefaultMethodHandler.handlePost.PostMock.unsupport", _method));
            }
        } else {
            handlePostMethod(resource, request, response);
        }
        //当处于调试模式时，响应状态码为200
        boolean isDebugMode = HttpUtil.isCurrentRequestDebug(request) || resource.getRestContext().getRestConfig().isDebug();
        if (isDebugMode){
            response.setStatus(Status.SUCCESS_OK);
        }
    }

    /**
     * Order of checks: JSONP callback, existence (404), encoder (406), then conditional headers,
     * and only after those the actual delete in handleDeleteResource.
     */
    @Override
    public void handleDelete(ResourceBase resource, Request request, Response response) {
        setAccessControlAllowOrigin(response, resource,false);
        Variant preferredVariant = resource.getPreferredVariant();
        Encoder encoder = resource.getAdaptedEncoder(preferredVariant.getMediaType());
        if (!checkJsonpCallback(encoder, request, response, resource)) return;

        // 若该资源不存在，则返回资源不存在的错误。
        if (!resource.isResourceExist()) {
            handleResourceNotExist(resource, request, response, encoder, preferredVariant.getMediaType());
        } else if (encoder == null) {
            handleNotAcceptable(resource, request, response);
        } else {
            try {
                Conditions conditions = resource.getRequest().getConditions();
                if (conditions.hasSome()) {
                    //在资源的Last-Modified获取异常时，将当前时间设置为Last-Modified
                    RepresentationInfo info = new StringRepresentation("");
                    info.setTag(resource.getResourceTag());
                    long lastModified = resource.getLastModified();
                    // A negative last-modified value means unknown and is replaced by the current
                    // time. Zero is kept as the epoch.
                    if (lastModified < 0) {
                        lastModified = System.currentTimeMillis();
                    }
                    info.setModificationDate(new Date(lastModified));
                    Status status = conditions.getStatus(resource.getRequest().getMethod(), info);
                    // Any status other than 412, including 304, lets the delete go ahead.
                    if (status != null && status.equals(Status.CLIENT_ERROR_PRECONDITION_FAILED)) {
                        MethodResult result = new MethodResult();
                        result.setSucceed(false);
                        result.setError(new HttpError(Status.CLIENT_ERROR_PRECONDITION_FAILED.getCode(), resourceManager
                                .getMessage(DefaultMethodHandler.class.getSimpleName() + ".precondition.failed")));
                        response.setEntity(encoder.toRepresentation(preferredVariant.getMediaType(), result));
                        response.setStatus(Status.CLIENT_ERROR_PRECONDITION_FAILED);
                    } else {
                        handleDeleteResource(resource, request, response, preferredVariant, encoder);
                    }
                } else {
                    handleDeleteResource(resource, request, response, preferredVariant, encoder);
                }
            } catch (HttpException e) {
                String message = Tool.getExceptionMsg(errorPrefix, e);
                logger.warn(message);
            }
        }
        //当处于调试模式时，响应状态码为200
        boolean isDebugMode = HttpUtil.isCurrentRequestDebug(request) || resource.getRestContext().getRestConfig().isDebug();
        if (isDebugMode){
            response.setStatus(Status.SUCCESS_OK);
        }
    }

    /**
     * Reuses the GET entity path and then strips the body. Missing resources give 404 and
     * unsupported types give 406, both with a null entity. This method does not run the JSONP
     * callback check.
     */
    @Override
    public void handleHead(ResourceBase resource, Request request, Response response) {
        setAccessControlAllowOrigin(response, resource,false);
        boolean isResourceComplete = true;

        // 若资源不存在，则直接返回404状态码。
        if (!resource.isResourceExist()) {
            isResourceComplete = false;
            response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            response.setEntity(null);
        }

        Variant variant = null;
        Encoder encoder = null;
        if (isResourceComplete) {
            variant = resource.getPreferredVariant();
            encoder = resource.getAdaptedEncoder(variant.getMediaType());

            if (!isMediaTypeSupported(variant.getMediaType(), resource) || encoder == null) {
                response.setStatus(Status.CLIENT_ERROR_NOT_ACCEPTABLE);
                response.setEntity(null);
                isResourceComplete = false;
            }
        }

        if (isResourceComplete) {
            try {
                // Through setResponseEntity, conditional headers apply here too, so a HEAD can end
                // as 304 or 204 with no entity.
                handleHeadEntity(resource, request, response, variant, encoder);
            } catch (Exception e) {
                // handleException sets the error status and an entity; the entity is then dropped,
                // because a HEAD response carries only headers.
                handleException(e, encoder, variant, resource, response);
                // 只把实体置为空即可，状态码不用重新设置。
                response.setEntity(null);
            }
        }
        //当处于调试模式时，响应状态码为200
        boolean isDebugMode = HttpUtil.isCurrentRequestDebug(request) || resource.getRestContext().getRestConfig().isDebug();
        if (isDebugMode){
            response.setStatus(Status.SUCCESS_OK);
        }
    }

    @Override
    public void handleOptions(ResourceBase resource, Request request, Response response) {
        // OPTIONS only gets the cross-origin headers, including the allowed methods. No entity or
        // explicit status is set here.
        setAccessControlAllowOrigin(response, resource,true);

    }

    /**
     * 设置默认跨域响应信息
     *
     * @param response
     * @param resource
     * @param isOptions 是否来自于Options请求
     */
    protected void setAccessControlAllowOrigin(Response response, ResourceBase resource,boolean isOptions) {
        // Nothing is added when the configured origin is blank. For OPTIONS, each name from
        // getSupportedOperations is turned into a Method through Method.valueOf and added to
        // Access-Control-Allow-Methods.
        String accessControlAllowOrigin = resource.getRestContext().getRestConfig().getAccessControlAllowOrigin();
        if (StringUtils.isNotBlank(accessControlAllowOrigin)) {
            response.setAccessControlAllowOrigin(accessControlAllowOrigin);
            if (isOptions) {
                List<String> supportedOperations = resource.getSupportedOperations();
                for (int i = 0; i < supportedOperations.size(); i++) {
                    response.getAccessControlAllowMethods().add(Method.valueOf(supportedOperations.get(i)));
                }
            }
        }
    }

    /**
     * 获取当前资源支持的URL后缀信息。
     *
     * @param resource
     * @return
     */
    protected List<String> getSupportedPostfixs(ResourceBase resource) {
        // For each supported media type, the first mapping with an equal media type supplies the
        // postfix. An unmapped type falls back to its subtype, added only if not already present.
        // Example: types [application/json, text/html] with only json mapped to "json" give
        // ["json", "html"].
        List<String> postfixs = new CopyOnWriteArrayList<String>();
        List<MediaType> supportedTypes = resource.getSupportedMediaTypes();

        RestContext context = resource.getRestContext();
        RestConfig config = context.getRestConfig();
        // A missing config or an empty mapping list yields an empty list with a warning. Without
        // mappings even the subtype fallback is skipped.
        if (config == null) {
            logger.warn(resourceManager.getMessage("RestConfig.notInited"));
        } else {
            List relationInfos = config.getRelationInfos();

            if (relationInfos == null || relationInfos.size() == 0) {
                logger.warn(resourceManager.getMessage("DefaultMethodHandler.getSupportedPostfixs.getRelationInfos.null"));
            } else {
                if (supportedTypes != null && supportedTypes.size() > 0) {
                    for (int i = 0; i < supportedTypes.size(); i++) {
                        boolean isMapped = false;
                        MediaType type = supportedTypes.get(i);
                        for (int j = 0; j < relationInfos.size(); j++) {
                            MediaTypeMappingInfo info = (MediaTypeMappingInfo) relationInfos.get(j);
                            if (info != null && info.getMediaType() != null && type != null) {
                                if (info.getMediaType().equals(type)) {
                                    postfixs.add(info.getUrlPostfix());
                                    isMapped = true;
                                    break;
                                }
                            }
                        }
                        // 只在没有postfix的情况下，才将媒体类型的子类型当做后缀
                        if (!isMapped && type != null) {
                            String postfix = type.getSubType();
                            if (!postfixs.contains(postfix)) {
                                postfixs.add(postfix);
                            }
                        }
                    }
                }
            }
        }
        return postfixs;
    }

    /**
     * 分段请求实体的缓存类型。
     */
    static class SubsectionEntity implements Serializable {
        public String[] urlQueryStrs; // URL地址的查询字符串
        public String[] requestEntitySections; // 各个分段的请求实体
        /**
         * Completeness is judged only from these flags. A segment that arrived with empty or null
         * text still counts as received.
         */
        public boolean[] receiptSubsection; // 各个分段是否已经被接收过，如果已经被接收过改分段值设置为true

        /**
         * subsectionCount has already been checked to lie between 1 and
         * SubsectionRequestTool.MAX_SECTION_COUNT, so the arrays are never empty.
         */
        public SubsectionEntity(int subsectionCount) {
            urlQueryStrs = new String[subsectionCount];
            requestEntitySections = new String[subsectionCount];
            receiptSubsection = new boolean[subsectionCount];
        }
    }

    /**
     * Jsonp 编码时，除 304 外统一将响应状态设置为 200。
     *
     * @param encoder
     * @param response
     */
    private void ensureJsonpOkStatus(Encoder encoder, Response response) {
        // 304 is left alone; every other status becomes 200 for a JSONP encoder. Handlers that
        // want to report a different code pass it to the encoder beforehand through
        // setJsonpStatus.
        if (encoder instanceof JsonpEncoder && !Status.REDIRECTION_NOT_MODIFIED.equals(response.getStatus())) {
            response.setStatus(Status.SUCCESS_OK);
        }
    }

    /**
     * 处理分段请求情形。
     *
     * @param request           请求
     * @param response          响应
     * @param resource
     * @param targetEncoder
     * @param expectedVariant
     * @return 分段请求是否完成，true表示完成。
     */
    private boolean handleSubsectionRequest(Request request,
                                            Response response,
                                            ResourceBase resource,
                                            Encoder targetEncoder,
                                            Variant expectedVariant) {

        // Stores this segment's entity text and query in the shared record, then checks whether
        // every index has arrived. When all have, it joins the texts in index order into a JSON
        // request entity and merges the queries into one. Returns true only in that case.
        String requestEntityStr = getUrlParameter(resource, "requestEntity");

        // 分段数量，默认是1，即不用分段。
        int sectionCount = 1;

        // 当前分段的索引，默认是0，即第一段。
        int sectionIndex = 0;

        String sectionCountStr = getUrlParameter(resource, "sectionCount");
        String sectionIndexStr = getUrlParameter(resource, sectionIndexParamName);
        try {
            // Only when both parameters are present are they parsed after trimming. Otherwise the
            // defaults describe a single-segment request. A non-numeric value becomes a 400
            // HttpException.
            if (sectionCountStr != null && sectionIndexStr != null) {
                sectionCountStr = sectionCountStr.trim();
                sectionIndexStr = sectionIndexStr.trim();

                try {
                    sectionCount = Integer.parseInt(sectionCountStr);
                } catch (NumberFormatException e) {
                    throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, resourceManager.getMessage(DefaultMethodHandler.class.getSimpleName()
                            + ".handSubsectionRequest.sectionCount.illegal", sectionCountStr), e);
                }
                try {
                    sectionIndex = Integer.parseInt(sectionIndexStr);
                } catch (NumberFormatException e) {
                    throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, resourceManager.getMessage(DefaultMethodHandler.class.getSimpleName()
                            + ".handSubsectionRequest.sectionIndex.illegal", sectionIndexStr), e);
                }

            }
            // Range checks. Example: sectionCount=3 with sectionIndex=3 fails the second test and
            // throws 400; sectionCount=0 fails the first.
            if (sectionCount < 1 || sectionCount > SubsectionRequestTool.MAX_SECTION_COUNT) {
                throw new HttpException(
                        Status.CLIENT_ERROR_BAD_REQUEST.getCode(),
                        resourceManager
                                .getMessage(DefaultMethodHandler.class.getSimpleName() + ".handSubsectionRequest.sectionCount.illegal",
                                        String.valueOf(sectionCount)));
            }
            if (sectionIndex < 0 || sectionIndex >= sectionCount) {
                throw new HttpException(
                        Status.CLIENT_ERROR_BAD_REQUEST.getCode(), resourceManager
                        .getMessage(DefaultMethodHandler.class
                                        .getSimpleName()
                                        + ".handSubsectionRequest.sectionIndex.illegal",
                                String.valueOf(sectionIndex)));
            }

            TempObjRepository tempObjRepository = resource.getRestContext().getTempObjRepository();
            String remainingUrl = resource.getRemainingURL();

            String jsonpUserId = getUrlParameter(resource, "jsonpUserID");
            // Key example: remaining URL ".../query", method GET and no jsonpUserID give
            // ".../query!!GET!!null", since Java string concatenation renders a null as "null".
            String cacheNameByEntity = remainingUrl + "!!" + request.getMethod() + "!!" + jsonpUserId;

            SubsectionEntity subsectionEntity = null;

            try {
                entityLock.lock();
                subsectionEntity = (SubsectionEntity) tempObjRepository.get(subsectionRequestEntityCacheName,
                        cacheNameByEntity);
                // 缓存的分段数量与本次请求不同时，重新开始接收
                if (subsectionEntity != null && subsectionEntity.receiptSubsection.length == sectionCount) {
                    logger.debug(resourceManager.getMessage(DefaultMethodHandler.class.getSimpleName()
                            + ".handSubsectionRequest.tempObjRepository.has", cacheNameByEntity));
                } else {
                    logger.debug(resourceManager.getMessage(DefaultMethodHandler.class.getSimpleName()
                            + ".handSubsectionRequest.tempObjRepository.hasnot", cacheNameByEntity));
                    subsectionEntity = new SubsectionEntity(sectionCount);
                    tempObjRepository.save(subsectionRequestEntityCacheName, cacheNameByEntity, subsectionEntity,
                            subsectionRequestEntityHoldTime);
                }
            } finally {
                entityLock.unlock();
            }
            // Resending the same index overwrites that slot's text and query.
            subsectionEntity.requestEntitySections[sectionIndex] = requestEntityStr;
            subsectionEntity.urlQueryStrs[sectionIndex] = request.getResourceRef().getQuery();

            // 当前的所有分段是否都已经收到。
            boolean isAllReceived = true;
            // The flag is set and the scan runs under the record's monitor, so the scan sees the
            // flags set by other segments. The current index is skipped in the scan because it was
            // just set.
            synchronized (subsectionEntity) {
                subsectionEntity.receiptSubsection[sectionIndex] = true;
                for (int i = 0; i < sectionCount; i++) {
                    if (i != sectionIndex && !subsectionEntity.receiptSubsection[i]) {
                        isAllReceived = false;
                        break;
                    }
                }
            }

            if (isAllReceived) {
                // The record is removed first, so a later sequence on the same key starts with a
                // fresh record.
                tempObjRepository.remove(subsectionRequestEntityCacheName, cacheNameByEntity);
                StringBuffer buffer = new StringBuffer();
                // Segments are joined in index order, and null or empty parts are skipped.
                // Example: parts {"a" then :1 then } become {"a":1}.
                for (int i = 0; i < subsectionEntity.requestEntitySections.length; i++) {
                    if (subsectionEntity.requestEntitySections[i] != null && !subsectionEntity.requestEntitySections[i].equals("")) {
                        buffer.append(subsectionEntity.requestEntitySections[i]);
                    }
                }
                String requestEntity = buffer.toString();

                JsonRepresentation resultRepresentation = new JsonRepresentation(
                        requestEntity);
                resultRepresentation.setCharacterSet(CharacterSet.UTF_8);
                request.setEntity(resultRepresentation);
                // parseQueryString strips requestEntity, sectionCount and sectionIndex from each
                // stored query. The rebuilt query therefore carries only the ordinary parameters,
                // merged across segments.
                Map<String, String> parametersMap = new HashMap<String, String>();
                for (int i = 0; i < subsectionEntity.urlQueryStrs.length; i++) {
                    if (subsectionEntity.urlQueryStrs[i] != null && !subsectionEntity.urlQueryStrs[i].equals("")) {
                        Map<String, String> findMap = parseQueryString(subsectionEntity.urlQueryStrs[i]);
                        mergeUrlParameters(parametersMap, findMap);
                    }
                }
                String queryStr = buildQueryString(parametersMap);
                // buildQueryString returns null for an empty map, so a sequence whose queries held
                // only segment parameters ends with a null query.
                request.getResourceRef().setQuery(queryStr);

                // 最后一段请求实体到达之后，将URL参数规整集中起来，然后再根据最终的URL参数对这个请求进行处理。
                resource.setURLParameter(null);

                return true;
            }

            // Intermediate segments get a bare 200 with no entity set here. handleGet stops
            // processing for them.
            response.setStatus(Status.SUCCESS_OK);
            return false;
        } catch (NumberFormatException e) {
            // Encodes a 400 error result with the caller's encoder and preferred media type.
            MethodResult result = new MethodResult();
            result.setSucceed(false);
            result.setError(new HttpError(Status.CLIENT_ERROR_BAD_REQUEST.getCode(), resourceManager
                    .getMessage("parameter.illegal.isNotNumber")));
            response
                    .setEntity(targetEncoder.toRepresentation(expectedVariant.getMediaType(),
                            result));
            response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        }

        return false;
    }

    /**
     * 合并URL参数，同名参数的值不同时将其拼接。
     *
     * @param tagParametersMap
     * @param souceParametersMap
     */
    private void mergeUrlParameters(Map<String, String> tagParametersMap,
                                    Map<String, String> souceParametersMap) {
        // Values for the same key are joined with no separator when they differ, and kept once
        // when equal. The outer loop runs in segment order. Example: segment 0 has name=ab and
        // segment 1 has name=cd, giving "abcd"; equal values x and x stay "x".
        if (souceParametersMap == null) {
            return;
        }
        Set<String> keySet = souceParametersMap.keySet();
        for (String key : keySet) {
            // requestEntity is skipped here as well, although parseQueryString has normally
            // removed it already.
            if (key.equals("requestEntity")) {
                continue;
            }
            String value = souceParametersMap.get(key);
            if (tagParametersMap.containsKey(key)) {
                String temp = tagParametersMap.get(key);
                if (!temp.equals(value)) {
                    value = temp + value;
                }
            }
            tagParametersMap.put(key, value);
        }
    }

    /**
     * 根据URL参数表构造查询字符串。
     *
     * @param urlParameterMap
     * @return
     */
    private String buildQueryString(Map<String, String> urlParameterMap) {
        // Returns null for a null or empty map. Pairs are joined as key=value with "&", in HashMap
        // iteration order, and values are appended as stored, with no further encoding.
        if (urlParameterMap == null || urlParameterMap.size() == 0) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        boolean isFirst = true;
        Set<String> keySet = urlParameterMap.keySet();
        for (String key : keySet) {
            String value = urlParameterMap.get(key);
            if (!isFirst) {
                buffer.append("&");
            } else {
                isFirst = false;
            }
            buffer.append(key);
            buffer.append("=");
            buffer.append(value);
        }
        return buffer.toString();
    }

    private Map<String, String> parseQueryString(String queryStr) {
        Map<String, String> parametersMap = new HashMap<String, String>();
        // A null query gives an empty mutable map, so mergeUrlParameters never sees null from this
        // path.
        if (queryStr == null) {
            return parametersMap;
        }
        parametersMap = HttpUtil.getURLParameters(queryStr);
        parametersMap.remove("requestEntity");
        parametersMap.remove("sectionCount");
        parametersMap.remove(sectionIndexParamName);
        return parametersMap;
    }

    /**
     * @param e
     * @param encoder
     * @param preferredVariant
     * @param resource
     * @param response
     */
    private void handleException(Exception e, Encoder encoder, Variant preferredVariant, ResourceBase resource, Response response) {
        // HttpException keeps its own status. UnauthorizedException becomes 401. Anything else is
        // wrapped as a 500 HttpException carrying the original message and cause.
        if (e instanceof HttpException) {
            handleHttpException((HttpException) e, encoder, preferredVariant, resource, response);
            return;
        } else if (e instanceof UnauthorizedException) {
            handleUnauthorized((UnauthorizedException) e, encoder, preferredVariant, resource, response);
        } else {
            handleHttpException(new HttpException(Status.SERVER_ERROR_INTERNAL, e == null ? "" : e.getMessage(), e),
                    encoder, preferredVariant, resource, response);
        }
    }

    /**
     * 处理Unauthorized异常的错误。
     *
     * @param e
     * @param encoder
     * @param preferredVariant
     * @param resource
     * @param response
     */
    private void handleUnauthorized(UnauthorizedException e, Encoder encoder, Variant preferredVariant, ResourceBase resource, Response response) {
        // The result carries the exception message and the application context path. A template
        // encoder renders it through the error template, always as text/html. Other encoders go
        // through writeResponseEntity with JSONP status 401. The HTTP status is 401 in both cases.
        UnauthorizedResult result = new UnauthorizedResult();
        result.errorMsg = e.getMessage();
        result.contextPath = getContextPath(resource);
        if (encoder instanceof TemplateEncoder) {
            Map<String, Object> resultMap = new HashMap<String, Object>();

            resultMap.put(DefaultMethodHandler.contentKey, result);

            TemplateEncoder templateEncoder = (TemplateEncoder) encoder;
            // The template name is set after any earlier fillTemplateMap call, so the error
            // template replaces the resource's own template.
            templateEncoder.setTemplateName("error.ftl");
            response.setEntity(templateEncoder.toRepresentation(MediaType.TEXT_HTML, resultMap));
        } else {
            setJsonpStatus(encoder, Status.CLIENT_ERROR_UNAUTHORIZED.getCode());
            writeResponseEntity(result, encoder, preferredVariant, resource, response);
        }
        response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
    }

    /**
     * Returns the request path before "/services", or a fixed default when there is no reference,
     * no path or no "/services". Example: "/app/services/maps" gives "/app"; "/services/maps"
     * gives "".
     */
    private String getContextPath(ResourceBase resource) {
        String defaultPath = "/iserver";
        Reference rootReference = resource.getReference();
        if (rootReference == null) {
            return defaultPath;
        }
        String appPath = rootReference.getPath();
        if (appPath == null) {
            return defaultPath;
        }
        int rootIndex = appPath.indexOf("/services");
        if (rootIndex > -1) {
            return appPath.substring(0, rootIndex);
        }
        return defaultPath;
    }

    /**
     * 处理内部的 HTTPException 异常。
     *
     * @param e
     * @param encoder
     * @param preferredVariant
     * @param resource
     * @param response
     */
    private void handleHttpException(HttpException e, Encoder encoder, Variant preferredVariant, ResourceBase resource, Response response) {
        // The error code and message come from the exception's status and message. A template
        // encoder gets the method-result template and returns early without the JSONP handling.
        MethodResult result = new MethodResult();
        result.setSucceed(false);
        HttpError error = new HttpError(e.getErrorStatus().getCode(), e.getErrorMsg());
        result.setError(error);

        if (encoder instanceof TemplateEncoder) {
            TemplateEncoder templateEncoder = (TemplateEncoder) encoder;
            templateEncoder.setTemplateName("methodResult.ftl");
            Representation entity = templateEncoder.toRepresentation(preferredVariant.getMediaType(), result);
            response.setStatus(e.getErrorStatus());
            response.setEntity(entity);
            return;
        }

        // The JSONP encoder receives the real error code before encoding, even though the HTTP
        // status may later be forced to 200.
        setJsonpStatus(encoder, error.getCode());
        // For an InputUnsafeException, the JSONP callback is replaced by a fixed name, so the
        // callback from the request is not written into the response.
        if (encoder instanceof JsonpEncoder && (e instanceof InputUnsafeException)) {
            ((JsonpEncoder) encoder).setCallBack("invalidCallBack");
        }

        writeResponseEntity(result, encoder, preferredVariant, resource, response);
        response.setStatus(e.getErrorStatus());
    }

    private void writeResponseEntity(Object result, Encoder encoder,
                                     Variant preferredVariant, ResourceBase resource, Response response) {
        // Encoding failures and a null entity both fall back to toErrorRepresentation. The
        // fallback is HTML in debug mode and JSON otherwise, whatever the client asked for.
        Representation entity = null;
        boolean isDebugMode = false;
        boolean isError = false;
        try {
            entity = encoder.toRepresentation(preferredVariant.getMediaType(), result);
        } catch (Exception generateExc) {
            String message = Tool.getExceptionMsg(resourceManager.getMessage(DefaultMethodHandler.class.getSimpleName()
                    + ".handInnerHttpException.encoder.toRepresentation.failed"), generateExc);
            logger.warn(message);
            isError = true;
        }
        if (entity == null) {
            isError = true;
        }
        if (isError) {
            isDebugMode = HttpUtil.isCurrentRequestDebug(resource.getRequest()) || resource.getRestContext().getRestConfig().isDebug();
            entity = toErrorRepresentation(isDebugMode, result);
        }
        response.setEntity(entity);
    }


    /**
     * 如果资源存在，则设置请求对应的资源实体。
     *
     * @param resource             资源标识
     * @param preferredVariant     可接收的最合适的媒体类型
     * @param targetEncoder        编码器
     * @param request
     * @param response
     */
    private void setResponseEntity(ResourceBase resource,
                                   Variant preferredVariant,
                                   Encoder targetEncoder,
                                   Request request,
                                   Response response) {
        // Template requests first get their model filled, and may end early with a form. The
        // content is then read, and its tag and date are checked against conditional headers
        // (304). A null content gives 204; otherwise the content is encoded by media type or
        // encoder kind, and the tag and date are attached.
        Representation resultRepresentation = null;
        boolean isTemplateEncoder = targetEncoder instanceof TemplateEncoder;
        Map<String, Object> resultMap = new HashMap<String, Object>();
        if (isTemplateEncoder) {
            TemplateEncoder templateEncoder = (TemplateEncoder) targetEncoder;
            fillTemplateMap(resource, request, templateEncoder, resultMap);
            // When a form was rendered, the content is never read and no tag or date is set.
            if (trySetFormEntity(response, resultMap, resource, templateEncoder)) return;
        }
        Object resourceContent = resource.getResourceContent();

        //  计算ModificationDate和Tag
        Tag tag = computeResourceTag(resourceContent, resource, isTemplateEncoder);
        Date modificationDate = getResourceLastModified(resource);
        Conditions conditions = resource.getRequest().getConditions();
        if (conditions.hasSome()) {
            // Passes "entity exists" as true, with the computed tag and date. Only a 304 outcome
            // is acted on; any other status falls through to normal encoding.
            Status status = conditions.getStatus(Method.GET, true, tag, modificationDate);
            if (status != null) {
                if (status.equals(Status.REDIRECTION_NOT_MODIFIED)) {
                    response.setStatus(status);   // 当资源没有被修改后，返回304状态码，不返回实体内容。
                    response.setEntity(null);
                    return;
                }
            }
        }

        if (resourceContent == null) {
            // 没有资源内容时返回204，不返回实体。
            logger.debug(resourceManager.getMessage("DefaultMethodHandler.setResponseEntity.ResourceContent.null", request.getResourceRef().toString()));
            response.setStatus(Status.SUCCESS_NO_CONTENT);
            response.setEntity(null);
            return;
        }
        if (MediaType.IMAGE_ALL.includes(preferredVariant.getMediaType())) {
            // 若是请求图片，需要看客户端的配置。
            // 1、是请求图片的缓存路径并设置客户端重定向。
            // 2、是直接流输出图片内容。
            if (resource.isRedirect(request) && resourceContent instanceof URL) {
                URL imageUrl = (URL) resourceContent;

                response.setStatus(Status.REDIRECTION_SEE_OTHER);
                response.setLocationRef(new Reference(imageUrl));
            } else {
                resultRepresentation = targetEncoder.toRepresentation(preferredVariant.getMediaType(), resourceContent);
                response.setEntity(resultRepresentation);
                response.setStatus(Status.SUCCESS_OK);
            }
        } else if (targetEncoder instanceof JsonpEncoder) {
            //jsonp转换
            JsonpEncoder jsonpEncoder = (JsonpEncoder) targetEncoder;
            // The encoder is told 200 so the JSONP payload reports success.
            jsonpEncoder.setStatus(Status.SUCCESS_OK.getCode());
            resultRepresentation = jsonpEncoder.toRepresentation(preferredVariant.getMediaType(), resourceContent);
            response.setEntity(resultRepresentation);
            response.setStatus(Status.SUCCESS_OK);
        } else if (targetEncoder instanceof GeoJSONEncoder) {
            //geojson转换
            try {
                GeoJSONEncoder geoJsonEncoder = (GeoJSONEncoder) targetEncoder;
                resultRepresentation = geoJsonEncoder.toRepresentation(preferredVariant.getMediaType(), resourceContent);
                response.setEntity(resultRepresentation);
                response.setStatus(Status.SUCCESS_OK);
            } catch (IllegalStateException e) {
                // 编码失败时按 406 处理
                throw new HttpException(Status.CLIENT_ERROR_NOT_ACCEPTABLE, resourceManager.getMessage("DefaultMethodHandler.handleNotAcceptAble.provideRepresentation.failed"), e);
            }
        } else {
            // 默认实现。
            if (isReturnChildResourceInfos(resource)) {
                resourceContent = resource.getChildResourceInfos();
            }

            // 针对模板引擎的特殊对象的封装。
            if (isTemplateEncoder) {
                // Template encoders receive the model map filled earlier, with the content under
                // "content", not the bare object.
                resultMap.put(contentKey, resourceContent);
                resourceContent = resultMap;
            }
            resultRepresentation = targetEncoder.toRepresentation(preferredVariant.getMediaType(), resourceContent);
            response.setEntity(resultRepresentation);
            response.setStatus(Status.SUCCESS_OK);
        }
        // The tag can be null when the content could not be digested. Restlet then sends no ETag
        // for this entity.
        if (resultRepresentation != null) {
            resultRepresentation.setTag(tag);
            resultRepresentation.setModificationDate(modificationDate);
        }
    }

    /**
     * 获取资源的上一次更新时间，未知时返回 null
     *
     * @param resource
     * @return
     */
    private Date getResourceLastModified(ResourceBase resource) {
        // Only positive values count. Zero and negative both give null, so conditional checks run
        // without a date. buildRepresentationInfo instead maps negatives to the current time.
        long lastModified = resource.getLastModified();
        if (lastModified > 0) {
            return new Date(lastModified);
        }
        return null;
    }

    /**
     * 计算资源的 Tag
     *
     * @param resourceContent       资源的内容
     * @param resourceBase          资源
     * @param isTemplateEncoder     是否采用模版方式
     * @return
     */
    private Tag computeResourceTag(Object resourceContent, ResourceBase resourceBase, boolean isTemplateEncoder) {
        // With templates, the digest covers a two-item list: the content, plus the custom variable
        // map with the user name and expected language added. The same content for different users
        // or languages therefore gets different tags.
        Object resource = resourceContent;
        //当选择模板方式时，除资源的内容外，用户，语言，自定义变量也应为其添加标签
        if (isTemplateEncoder) {
            Map<String, Object> variableMap = resourceBase.getCustomVariableMap();
            List<Object> newResource = new ArrayList<Object>();
            variableMap.put("userName", HttpUtil.getCurrentUserName(resourceBase.getRequest()));
            variableMap.put("languageCookie", HttpUtil.getExpectedLanguage(resourceBase.getRequest()));
            newResource.add(resourceContent);
            newResource.add(variableMap);
            resource = newResource;
        }
        // A tag supplied by the resource wins. Otherwise a weak tag is made from a digest of the
        // serialized object.
        Tag resourceTag = resourceBase.getResourceTag();
        if (resourceTag == null) {
            // Content that is not Serializable yields no tag. A NotSerializableException from a
            // nested member also returns null instead of failing the request.
            if (resource instanceof Serializable) {
                String key = null;
                try {
                    key = Tool.computeObjectDigest((Serializable) resource);
                } catch (NotSerializableException e) {
                    return null;
                }
                resourceTag = new Tag(key, true);
            }
        }
        return resourceTag;
    }

    /**
     * 尝试设置响应表单实体
     *
     * @param response
     * @param resultMap
     * @param resource
     * @param templateEncoder
     * @return
     */
    private boolean trySetFormEntity(Response response, Map<String, Object> resultMap, ResourceBase resource, TemplateEncoder templateEncoder) {
        // Three form modes in priority order: getMethodForm, then the action-form flags, then the
        // custom-form flags. Returns true when the response has been written, and
        // setResponseEntity then stops.
        Representation resultRepresentation = null;
        boolean isHandled = false;
        // 返回表单的逻辑
        if (isGetMethodForm(resource)) {
            // 即返回添加新资源的表单。
            resultRepresentation = templateEncoder.toRepresentation(MediaType.TEXT_HTML, resultMap);
            response.setStatus(Status.SUCCESS_OK);
            response.setEntity(resultRepresentation);
            isHandled = true;
        } else if (getActionMethod(resource) != null) {
            Method method = getActionMethod(resource);
            // && binds tighter than ||: the form is allowed only for POST when allowPost is true,
            // or for PUT when allowPut is true. Otherwise the request gets a 400.
            if (!(method.equals(Method.POST) && resource.allowPost() || method.equals(Method.PUT) && resource.allowPut())) {
                throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, resourceManager
                        .getMessage("DefaultMethodHandler.setResponseEntity.getForm.failed", method
                                .getName()));
            }
            // action表单。
            RequestEntityParamInfo paramInfo = resource.getRequestEntityParamInfo(method);
            if (paramInfo == null || paramInfo.fieldMapping == null) {
                throw new HttpException(Status.SERVER_ERROR_INTERNAL, resourceManager
                        .getMessage("DefaultMethodHandler.setResponseEntity.RequestEntityParamInfo.null", resource
                                .getResourceID()));
            }
            // Tells the template which fields are simple values (primitive, String or enum).
            Map<String, Boolean> requestEntityParamMap = toPrimitiveFlagMap(paramInfo.fieldMapping);
            boolean paramTypeIndiscerptible = paramInfo.indiscerptible;
            // Current values come from getUpdatingContent, which is read in either case, but only
            // a PUT form receives them, as prefilled values.
            Map<String, String> paramValueMapping = convertFieldsToJson(
                    paramTypeIndiscerptible, resource.getUpdatingContent(),
                    paramInfo.fieldMapping);
            String id = resource.getResourceID();
            resultMap.put("requestEntityParamMapping", requestEntityParamMap);
            resultMap.put("id", id);
            resultMap.put("methodForForm", method.getName());
            resultMap.put("paramTypeIndiscerptible", paramTypeIndiscerptible);
            if (method.equals(Method.PUT)) { // put方法请求需要原有实体内容。
                resultMap.put("paramValueMapping", paramValueMapping);
            }
            templateEncoder.setTemplateName("actionForm.ftl");
            resultRepresentation = templateEncoder.toRepresentation(MediaType.TEXT_HTML, resultMap);
            response.setStatus(Status.SUCCESS_OK);
            response.setEntity(resultRepresentation);
            isHandled = true;
        } else if (getCustomFormMethod(resource) != null) {
            Method method = getCustomFormMethod(resource);
            Object resourceContent = resource.getResourceContent();
            String templateName = null;
            // getCustomFormMethod returns only PUT, POST or null, so the template name is always
            // set here. Only the PUT form receives the current content.
            if (method.equals(Method.PUT)) {
                resultMap.put(contentKey, resourceContent);
                templateName = resource.getResourceConfigID().trim()
                        + "CustomPutForm.ftl";
            } else if (method.equals(Method.POST)) {
                templateName = resource.getResourceConfigID().trim()
                        + "CustomPostForm.ftl";
            }
            templateEncoder.setTemplateName(templateName);
            Representation entity = templateEncoder.toRepresentation(MediaType.TEXT_HTML, resultMap);
            response.setEntity(entity);
            response.setStatus(Status.SUCCESS_OK);
            isHandled = true;
        }
        return isHandled;
    }

    private void fillTemplateMap(ResourceBase resource, Request request, TemplateEncoder templateEncoder,
            Map<String, Object> resultMap) {
        // Picks the template from the resource config id; any id starting with "domainConfig"
        // shares one domain template. Callers that need another template must call setTemplateName
        // after this method.
        if (resource.getResourceConfigID().trim().startsWith("domainConfig")) {
            templateEncoder.setTemplateName("domainResource.ftl");
        } else {
            templateEncoder.setTemplateName(resource.getResourceConfigID() + ".ftl");
        }
        String remainingPath = resource.getRemainingURL();
        if (remainingPath.endsWith("/")) {
            // 为了去掉末尾的 /
            remainingPath = remainingPath.substring(0, remainingPath.length() - 1);
        }
        String path = getUrlPath(remainingPath);
        //增加代理地址支持
        Form query = resource.getQuery();
        String proxyIdentify = query.getFirstValue("proxyIdentify");
        query.removeAll("proxyIdentify");
        String queryString = query.getQueryString();
        if (StringUtils.isNotBlank(proxyIdentify)) {
            if (!proxyIdentify.startsWith("/")) {
                proxyIdentify = "/" + proxyIdentify;
            }
            path = proxyIdentify + path;
        }

        // When the remaining URL cannot be parsed, path is null: encodeUrl is omitted and url is
        // stored as null.
        if (path != null) {
            // path 采用 UTF-8 编码
            String encodedUrl = Tool.encodeURLWithUTF8(path);
            resultMap.put("encodeUrl", encodedUrl);
        }

        resultMap.put("url", path);
        resultMap.put("queryString", queryString);
        String id = resource.getResourceID();
        resultMap.put("id", id);
        resultMap.put("getMethodAsForm", resource.isGetMethodAsForm());
        resultMap.put("isGetMethodForm", isGetMethodForm(resource));
        List childResourceInfos = resource.getChildResourceInfos();
        if (resource.isSortChildResourceInfos() && childResourceInfos != null) {
            childResourceInfos = HttpUtil.sortChildResourceInfos(childResourceInfos);
        }
        resultMap.put("childResourceInfos", childResourceInfos);
        resultMap.put("supportedPostfixs", getSupportedPostfixs(resource));
        resultMap.put("supportedOperations", resource.getSupportedOperations());
        resultMap.put("parentResourceInfos", resource.getParentResourceInfos());
        resultMap.put("hideUserInfoOnTemplate", String.valueOf(Tool.hideUserInfoOnTemplate));
        resultMap.put("customVariables", resource.getCustomVariableMap());

        resultMap.put("method", request.getMethod().getName());

        resultMap.put("staticRoot", request.getAttributes().get("com.torrerio.server.host.webapp.staticRoot"));
        String rootPathWithoutHost = resource.getRestContext().getRestConfig().getRootPath();
        resultMap.put("rootPathWithoutHost", rootPathWithoutHost);
        String remainingURL = resource.getRemainingURL();
        int lastIndex = remainingURL.indexOf(rootPathWithoutHost) + rootPathWithoutHost.length();
        String rootPath = remainingURL.substring(0, lastIndex);
        resultMap.put("rootPath", rootPath);
        resultMap.put("productType", TemplateEncoder.getProductType());
        resultMap.put("osname", Tool.getOSName());
        resultMap.put("jdkbit", Tool.getJDKbit());
        resultMap.put("userName", HttpUtil.getCurrentUserName(request)); // 当前用户名
        // Besides filling the map, this sets the encoder's expected language, a side effect
        // callers depend on.
        templateEncoder.setExpectedLanguage(HttpUtil.getExpectedLanguage(request));
    }

    /**
     * java.net.URL needs an absolute URL with a known protocol. Anything else logs a warning and
     * returns null.
     */
    private String getUrlPath(String url) {
        String path = null;
        try {
            URL urlObj = new URL(url);
            path = urlObj.getPath();
        } catch (MalformedURLException e) {
            logger.warn("url " + url + " not valid ", e);
        }
        return path;
    }


    /**
     * 是否返回子资源的元信息。
     *
     * @param resource
     * @return
     */
    private boolean isReturnChildResourceInfos(ResourceBase resource) {
        boolean isTrue = false;
        Map<String, String> urlParameterMap = resource.getURLParameter();
        if (urlParameterMap.containsKey("returnChildResourceInfos")) {
            String param = urlParameterMap.get("returnChildResourceInfos");
            if (param != null && !param.equals("") && param.trim().equals(DefaultMethodHandler.trueValue)) {
                isTrue = true;
            }
        }
        return isTrue;
    }

    /**
     * 获取本次请求中请求类型为PUT或POST的定制表单的方法类型。<br>
     *
     * @param resource
     * @return
     */
    private Method getCustomFormMethod(ResourceBase resource) {
        // returnCustomPostForm is checked first. If that key is present with any value,
        // returnCustomPutForm is ignored. Example: returnCustomPostForm=false with
        // returnCustomPutForm=true gives null.
        Method method = null;
        Map<String, String> urlParameterMap = resource.getURLParameter();
        if (urlParameterMap.containsKey("returnCustomPostForm")) {
            String param = urlParameterMap.get("returnCustomPostForm");
            if (param != null && !param.equals("") && param.trim().equals(DefaultMethodHandler.trueValue)) {
                // POST方法
                method = Method.POST;
            }
        } else if (urlParameterMap.containsKey("returnCustomPutForm")) {
            String param = urlParameterMap.get("returnCustomPutForm");
            if (param != null && !param.equals("") && param.trim().equals(DefaultMethodHandler.trueValue)) {
                // PUT方法
                method = Method.PUT;
            }
        }
        return method;
    }

    /**
     * Indiscerptible mode encodes the whole object once and stores its text under the first key of
     * fieldMapping. fieldMapping must then be non-empty, since iterator().next() throws on an
     * empty map. Otherwise each mapped field is encoded separately. A null object gives null.
     */
    private Map<String, String> convertFieldsToJson(boolean indiscerpitbleAsRepresentation, Object object, Map<String, Class> fieldMapping) {
        if (object == null) {
            return null;
        }
        Map<String, String> fieldValueMap = new HashMap<String, String>();
        RJsonEncoder convert = new RJsonEncoder();
        if (indiscerpitbleAsRepresentation) {
            fieldValueMap = new HashMap<String, String>();
            Representation representation;
            try {
                representation = convert.toRepresentation(new MediaType(DefaultMethodHandler.rjsonMediaTypeName), object);
                String value = null;
                if (representation != null) {
                    value = representation.getText();
                }
                fieldValueMap.put(fieldMapping.keySet().iterator().next(), value);
            } catch (IOException e) {
                String message = Tool.getExceptionMsg(resourceManager.getMessage("IOEXCEPTION"), e);
                logger.warn(message);
            }
        } else {
            Class clazz = object.getClass();

            for (String fieldName : fieldMapping.keySet()) {
                try {
                    // getField finds only public fields. Private ones fall through to the getter
                    // lookup below.
                    Field field = clazz.getField(fieldName);
                    Object value = field.get(object);
                    String jsonStr = null;
                    Representation representation = null;
                    try {
                        representation = convert.toRepresentation(new MediaType(DefaultMethodHandler.rjsonMediaTypeName), value);
                        if (representation != null) {
                            jsonStr = representation.getText();
                        }
                    } catch (IOException e) {
                        String message = Tool.getExceptionMsg(errorPrefix, e);
                        logger.warn(message);
                    }
                    // An IOException during encoding leaves this field's value null, but the key
                    // is still present.
                    fieldValueMap.put(fieldName, jsonStr);
                } catch (NoSuchFieldException e) {
                    char initialLetter = fieldName.charAt(0);
                    initialLetter = Character.toUpperCase(initialLetter);

                    // Getter name example: field "name" gives getName(). If there is neither a
                    // public field nor such a getter, the field is left out of the map.
                    String methodName = "get" + initialLetter + fieldName.substring(1);
                    try {
                        java.lang.reflect.Method method = clazz.getMethod(methodName, (Class[]) null);
                        try {
                            Object value = method.invoke(object, (Object[]) null);
                            fieldValueMap.put(fieldName, convert.toRepresentation(new MediaType(DefaultMethodHandler.rjsonMediaTypeName), value).getText());
                        } catch (IllegalArgumentException e2) {
                            String message = Tool.getExceptionMsg(errorPrefix, e2);
                            logger.warn(message);
                        } catch (IllegalAccessException e2) {
                            String message = Tool.getExceptionMsg(errorPrefix, e2);
                            logger.warn(message);
                        } catch (InvocationTargetException e2) {
                            String message = Tool.getExceptionMsg(errorPrefix, e2);
                            logger.warn(message);
                        } catch (IOException e2) {
                            String message = Tool.getExceptionMsg(errorPrefix, e2);
                            logger.warn(message);
                        }
                    } catch (NoSuchMethodException e1) {
                    }

                } catch (IllegalArgumentException e) {
                    logger.warn(e.getMessage(), e.getCause());
                } catch (IllegalAccessException e) {
                    logger.warn(e.getMessage(), e.getCause());
                }
            }
        }
        return fieldValueMap;

    }

    /**
     * @param resource
     * @param request
     * @param response
     */
    private void handlePostMethod(ResourceBase resource, Request request, Response response) {
        // Same order as GET: JSONP, existence, encoder. Then a conditional check with POST against
        // buildRepresentationInfo before the child is created.
        Variant preferredVariant = resource.getPreferredVariant();
        Encoder encoder = resource.getAdaptedEncoder(preferredVariant.getMediaType());
        if (!checkJsonpCallback(encoder, request, response, resource)) return;
        MethodResult result = null;
        if (resource.isResourceExist()) {
            if (encoder == null) {
                handleNotAcceptable(resource, request, response);
            } else {
                //创建子资源，判断是否有某一版本的资源存在
                Conditions conditions = resource.getRequest().getConditions();
                Status status = null;
                if (conditions.hasSome()) {
                    RepresentationInfo info = buildRepresentationInfo(resource);
                    status = conditions.getStatus(Method.POST, info);
                    if (status == null) {
                        handleCreateChild(resource, request, response, preferredVariant, encoder);
                    } else if (status.equals(Status.CLIENT_ERROR_PRECONDITION_FAILED)) {
                        result = new MethodResult();
                        result.setSucceed(false);
                        result.setError(new HttpError(Status.CLIENT_ERROR_PRECONDITION_FAILED.getCode(), resourceManager.getMessage(DefaultMethodHandler.class
                                .getSimpleName() + ".precondition.failed")));
                        response.setEntity(encoder.toRepresentation(preferredVariant.getMediaType(), result));
                        response.setStatus(Status.CLIENT_ERROR_PRECONDITION_FAILED);
                    }
                } else {
                    handleCreateChild(resource, request, response, preferredVariant, encoder);
                }
            }
        } else {// 若该资源不存在，则返回资源不存在的错误。
            handleResourceNotExist(resource, request, response, encoder, preferredVariant.getMediaType());
        }
    }

    /**
     * 创建资源标识的描述信息，该信息主包含资源的版本号，以及资源的Last-Modifed
     *
     * @param resource
     * @return
     */
    private RepresentationInfo buildRepresentationInfo(ResourceBase resource) {
        // An empty StringRepresentation serves only as a carrier for the tag and modification date
        // that Conditions.getStatus checks.
        RepresentationInfo info = new StringRepresentation("");
        // 计算ModificationDate和Tag
        info.setTag(resource.getResourceTag());
        long lastModified = resource.getLastModified();
        if(lastModified<0){
            lastModified = System.currentTimeMillis();
        }
        info.setModificationDate(new Date(lastModified));
        return info;
    }


    /**
     * 校验jsonp的参数和回调函数名的正确性
     * @param encoder
     * @param request
     * @param response
     * @param resource
     * @return
     */
    private boolean checkJsonpCallback(Encoder encoder, Request request, Response response, ResourceBase resource) {
        // Only JSONP encoders are checked. Returns false after writing a 200 response: a help page
        // for an existing resource with no callback; a 400 error result under a default callback
        // when the callback is invalid; a 404 error result for a missing resource. Otherwise it
        // sets the callback on the encoder and returns true.
        if (encoder instanceof JsonpEncoder) {
            String callback = null;
            if (resource != null) {
                callback = getUrlParameter(resource, "callback");
            }
            boolean isResourceExist = resource == null ? false : resource.isResourceExist();
            //请求未指定 callback 参数,且  资源存在 且 encoder为jsonpEncoder
            if (isResourceExist && StringUtils.isEmpty(callback)) {
                //资源存在，则返回提示模板
                Map<String, Object> resultMap = new HashMap<String, Object>();
                // A fresh TemplateEncoder is used, since the selected encoder is a JSONP one. The
                // template name is set after fillTemplateMap so it is not replaced.
                TemplateEncoder templateEncoder = new TemplateEncoder();
                fillTemplateMap(resource, request, templateEncoder, resultMap);
                templateEncoder.setTemplateName("jsonpError.ftl");
                Representation entity = templateEncoder.toRepresentation(MediaType.TEXT_HTML, resultMap);
                response.setEntity(entity);
                response.setStatus(Status.SUCCESS_OK);
                return false;
            } else if (!StringUtils.isEmpty(callback) && !JsonpEncoder.isCallBackValid(callback)) {
                //指定了请求参数,但是回调方法名非法
                ((JsonpEncoder) encoder).setStatus(Status.SUCCESS_OK.getCode());
                MethodResult resultError = createErrorResult(Status.CLIENT_ERROR_BAD_REQUEST.getCode(), resourceManager.getMessage("JsonpEncoder.callbackInvalid"));
                callback = "callBack";// 设置为默认的
                ((JsonpEncoder) encoder).setCallBack(callback);
                response.setStatus(Status.SUCCESS_OK);
                response.setEntity(((JsonpEncoder) encoder).toRepresentation(MediaType.valueOf("application/jsonp"), resultError));
                return false;
            } else if (!isResourceExist) {
                //资源本身不存在，如果选择jsonpEncoder且回调函数为空，自动设置为callBack
                ((JsonpEncoder) encoder).setStatus(Status.SUCCESS_OK.getCode());
                // For a missing resource, a valid callback from the request is kept. Only an empty
                // one falls back to the default name.
                if (StringUtils.isEmpty(callback)) {
                    callback = "callBack";
                }
                MethodResult resultError = createErrorResult(Status.CLIENT_ERROR_NOT_FOUND.getCode(), resourceManager.getMessage("DefaultMethodHandler.handleResourceNotExist.resource.null"));
                ((JsonpEncoder) encoder).setCallBack(callback);
                response.setStatus(Status.SUCCESS_OK);
                response.setEntity(((JsonpEncoder) encoder).toRepresentation(MediaType.valueOf("application/jsonp"), resultError));
                return false;
            }
            ((JsonpEncoder) encoder).setCallBack(callback);
        }
        return true;
    }

    private MethodResult createErrorResult(int errorCode, String errorMsg) {
        MethodResult result = new MethodResult();
        HttpError error = new HttpError(errorCode, errorMsg);
        result.setSucceed(false);
        result.setError(error);
        return result;
    }


    /**
     * 资源不存在时的处理逻辑。
     *
     * @param resource         资源标识
     * @param request
     * @param response
     * @param targetEncoder    编码器
     * @param preferredMediaType
     */
    private void handleResourceNotExist(ResourceBase resource, Request request, Response response, Encoder targetEncoder,
                                        MediaType preferredMediaType) {
        // Writes a 404 error result. With no encoder, a fallback is written only if an encoder
        // exists for the configured default media type; otherwise a warning is logged and the
        // response is left untouched. The fallback itself always comes from toErrorRepresentation,
        // not from that default encoder.
        MethodResult result = new MethodResult();
        Representation representation = null;
        if (targetEncoder == null) {
            // 控制台提示
            if (resource.getAdaptedEncoder(resource.getRestContext().getRestConfig().getDefaultMediaType()) == null) {
                logger.warn(resourceManager.getMessage("DefaultMethodHandler.handleResourceNotExist.getDefaultEncoder.failed"));
            } else {
                result.setSucceed(false);
                HttpError error = new HttpError(Status.CLIENT_ERROR_NOT_FOUND.getCode(),
                        resourceManager.getMessage("DefaultMethodHandler.handleResourceNotExist.resource.null"));
                result.setError(error);
                boolean isDebugMode = HttpUtil.isCurrentRequestDebug(request) || resource.getRestContext().getRestConfig().isDebug();
                representation = toErrorRepresentation(isDebugMode, result);
                response.setEntity(representation);
                response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            }
        } else {
            result.setSucceed(false);
            HttpError error = new HttpError(Status.CLIENT_ERROR_NOT_FOUND.getCode(),
                    resourceManager.getMessage("DefaultMethodHandler.handleResourceNotExist.resource.null"));
            result.setError(error);

            // The JSONP encoder gets 404 before encoding. An encoding failure is logged at debug
            // level and replaced by the fallback representation.
            try {
                setJsonpStatus(targetEncoder, error.getCode());
                representation = targetEncoder.toRepresentation(preferredMediaType, result);
            } catch (Exception generateExc) {
                logger.debug(resourceManager.getMessage("DefaultMethodHandler.handleResourceNotExist.encoderCreateRepresentation.failed", new String[]{
                        targetEncoder.toString(), generateExc.getMessage()}));
            }
            if (representation == null) {
                boolean isDebugMode = HttpUtil.isCurrentRequestDebug(request)//请求中含有debug参数
                        || resource.getRestContext().getRestConfig().isDebug();
                representation = toErrorRepresentation(isDebugMode, result);
            }
            response.setEntity(representation);
            response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        }
    }

    /**
     * Has no effect for encoders other than JsonpEncoder.
     */
    private void setJsonpStatus(Encoder targetEncoder, int status) {
        if (targetEncoder instanceof JsonpEncoder) {
            ((JsonpEncoder) targetEncoder).setStatus(status);
        }
    }

    /**
     * 没有合适的资源表示的处理逻辑。
     *
     * @param resource
     * @param request
     * @param response
     */
    private void handleNotAcceptable(ResourceBase resource, Request request, Response response) {
        // No usable encoder exists here, so the error result is always produced by
        // toErrorRepresentation: HTML in debug mode, JSON otherwise.
        MethodResult result = new MethodResult();
        result.setSucceed(false);
        result.setError(new HttpError(Status.CLIENT_ERROR_NOT_ACCEPTABLE.getCode(),
                resourceManager.getMessage("DefaultMethodHandler.handleNotAcceptAble.provideRepresentation.failed")));
        response.setEntity(toErrorRepresentation(
                HttpUtil.isCurrentRequestDebug(request) || resource.getRestContext().getRestConfig().isDebug(), result));
        response.setStatus(Status.CLIENT_ERROR_NOT_ACCEPTABLE);
    }

    /**
     * 当客户端为Flex端时，返回的响应状态设置为200；
     * @param resource
     * @param request
     * @param response
     * @param preferredVariant
     * @param targetEncoder
     */
    private void handlePutUpdate(ResourceBase resource, Request request, Response response, Variant preferredVariant, Encoder targetEncoder) {
        // The JSONP encoder is told 200 first. The entity object is then read and validated, and a
        // validation exception goes to handleException. An update answers 200. A create answers
        // 201 (200 for Flex clients) and reports the remaining URL as the new location.
        MethodResult result = new MethodResult();
        try {
            //jsonp处理
            setJsonpStatus(targetEncoder, Status.SUCCESS_OK.getCode());
            Object updatingContent = resource.getRequestEntityObject();
            resource.checkRequestEntityObjectValid(updatingContent);
            if (resource.isUpdate()) {
                resource.update(updatingContent);
                result.setSucceed(true);
                response.setEntity(targetEncoder.toRepresentation(preferredVariant.getMediaType(),
                        result));
                response.setStatus(Status.SUCCESS_OK);
            } else {
                resource.create(updatingContent);
                result.setSucceed(true);
                result.setNewResourceLocation(resource.getRemainingURL());
                response.setEntity(targetEncoder.toRepresentation(preferredVariant.getMediaType(),
                        result));
                if (HttpUtil.isFlexClient(request)) {
                    response.setStatus(Status.SUCCESS_OK);
                } else {
                    response.setStatus(Status.SUCCESS_CREATED);
                }
            }
        } catch (Exception e) {
            handleException(e, targetEncoder, preferredVariant,
                    resource, response);
        }
    }

    /**
     * 创建子资源
     * <p/>
     * 当客户端为Flex端时，返回的响应状态设置为200；
     *
     * @param resource
     * @param request
     * @param response
     * @param preferredVariant
     * @param targetEncoder
     */
    private void handleCreateChild(ResourceBase resource, Request request,
                                   Response response, Variant preferredVariant, Encoder targetEncoder) {
        // Three outcomes. An asynchronous result gives 202 with the child URL.
        // returnCreatingResourceInfo returns the child content itself. Otherwise a MethodResult
        // carries the new URL and ID. With isAddContent, the posted object is added to the
        // resource instead and 200 is returned.
        setJsonpStatus(targetEncoder, Status.SUCCESS_OK.getCode());

        MethodResult result = new MethodResult();
        Representation resultRepresentation = null;
        try {
            // 创建时，往往会用到这一部分数据，所以在此获取。
            Object requestObject = resource.getRequestEntityObject();
            // 校验请求实体是否正确，如果不正确，则需要抛出异常，根据异常返回给客户端。
            resource.checkRequestEntityObjectValid(requestObject);
            boolean returnCreatingResourceInfo = resource
                    .creatingResourceReturn();
            if (!resource.isAddContent()) {  // POST一个资源，将创建子资源的操作交由ResourceBase接口实现
                String newResourceUrl = null;
                MediaType mediaType = preferredVariant.getMediaType();
                // postResult's fields are read directly, so createChild is expected to return a
                // result, never null.
                final PostResult postResult = resource.createChild(requestObject);
                // 判断是否需要返回异步提交的结果信息
                if (postResult.isAsynchronizedReturn) {
                    result.setNewResourceLocation(postResult.childUrl);// 这个是需要返回给客户端的
                    result.setSucceed(true);
                    result.setPostResultType(PostResultType.createAsynchronizedResource);
                    result.setNewResourceID(postResult.childID);
                    //设置jsonp status
                    setJsonpStatus(targetEncoder, Status.SUCCESS_ACCEPTED.getCode());
                    resultRepresentation = targetEncoder.toRepresentation(preferredVariant.getMediaType(),
                            result);
                    response.setEntity(resultRepresentation);
                    response.setStatus(Status.SUCCESS_ACCEPTED);
                } else {
                    boolean isFlexClient = HttpUtil.isFlexClient(request);
                    if (returnCreatingResourceInfo) {
                        Object returnObject = null;
                        returnObject = postResult.childContent;
                        // The template path uses the resource's own template, chosen in
                        // fillTemplateMap, to render the created child's content.
                        if (targetEncoder instanceof TemplateEncoder) {
                            TemplateEncoder templateEncoder = (TemplateEncoder) targetEncoder;
                            Map<String, Object> resultMap = new HashMap<String, Object>();
                            fillTemplateMap(resource, request, templateEncoder, resultMap);
                            resultMap.put(contentKey, returnObject);
                            resultRepresentation = templateEncoder.toRepresentation(mediaType, resultMap);
                        } else {
                            //设置jsonp status
                            setJsonpStatus(targetEncoder, Status.SUCCESS_CREATED.getCode());
                            resultRepresentation = targetEncoder.toRepresentation(mediaType, returnObject);
                        }
                        if (isFlexClient) {
                            response.setStatus(Status.SUCCESS_OK);
                        } else {
                            response.setStatus(Status.SUCCESS_CREATED);
                        }
                        response.setEntity(resultRepresentation);
                    } else {
                        // The new location is childUrl plus the media type's postfix, with "json"
                        // as the fallback. Example: ".../features/5" with postfix "json" gives
                        // ".../features/5.json". A blank childUrl leaves the location null.
                        String mediaPostfix = getUrlPostfixByMediaType(resource.getRestContext(), mediaType);
                        if (mediaPostfix == null) {
                            mediaPostfix = "json";
                        }
                        if (StringUtils.isNotBlank(postResult.childUrl)) {
                            newResourceUrl = postResult.childUrl + "." + mediaPostfix;
                        }
                        result.setSucceed(true);
                        result.setNewResourceLocation(newResourceUrl);
                        result.setNewResourceID(postResult.childID);
                        result.setPostResultType(PostResultType.CreateChild);
                        result.setCustomResult(postResult.customResult);
                        //设置jsonp status
                        setJsonpStatus(targetEncoder, Status.SUCCESS_CREATED.getCode());
                        response.setEntity(targetEncoder.toRepresentation(preferredVariant.getMediaType(),
                                result));
                        if (isFlexClient) {
                            response.setStatus(Status.SUCCESS_OK);
                        } else {
                            response.setStatus(Status.SUCCESS_CREATED);
                        }
                    }
                }
            } else { // Post到一个资源，在该资源中添加内容
                resource.addResourceContent(requestObject);
                if (returnCreatingResourceInfo) {
                    resultRepresentation = targetEncoder.toRepresentation(
                            preferredVariant.getMediaType(), requestObject);
                } else {
                    result.setSucceed(true);
                    result.setPostResultType(PostResultType.AddContent);
                    resultRepresentation = targetEncoder.toRepresentation(
                            preferredVariant.getMediaType(), result);
                }
                response.setEntity(resultRepresentation);
                response.setStatus(Status.SUCCESS_OK);
            }
        } catch (Exception e) {
            handleException(e, targetEncoder, preferredVariant, resource, response);
        }
        // Runs after every branch, including errors, so JSONP responses end as 200 unless 304.
        ensureJsonpOkStatus(targetEncoder, response);
    }

    /**
     * 处理Head方式的请求。
     *
     * @param resource
     * @param request
     * @param response
     * @param preferredVariant
     * @param targetEncoder
     */
    private void handleHeadEntity(ResourceBase resource, Request request,
                                  Response response, Variant preferredVariant, Encoder targetEncoder) {
        // Runs the full GET entity logic, including conditional checks. When that leaves no entity
        // (304, 204, redirect), the status set there is kept and nothing is replaced.
        setResponseEntity(resource, preferredVariant, targetEncoder, request, response);
        Representation entity = response.getEntity();
        if (entity == null) {
            return;
        }

        // The body is replaced by an empty string while the media type, tag and modification date
        // of the real entity are kept.
        StringRepresentation headResultRepresentation = new StringRepresentation("");
        headResultRepresentation.setMediaType(entity.getMediaType());
        if (entity.getTag() != null) {
            headResultRepresentation.setTag(entity.getTag());
        }
        if (entity.getModificationDate() != null) {
            headResultRepresentation.setModificationDate(entity
                    .getModificationDate());
        }

        response.setEntity(headResultRepresentation);
    }

    private void handleDeleteResource(ResourceBase resource, Request request, Response response, Variant preferredVariant, Encoder encoder) {
        try {
            // 执行删除操作。
            resource.doDelete();

            MethodResult result = new MethodResult();
            result.setSucceed(true);
            // The status is set to 200 before encoding. If encoding throws, handleException
            // replaces both status and entity.
            response.setStatus(Status.SUCCESS_OK);
            Object entity;
            if (encoder instanceof TemplateEncoder) {
                TemplateEncoder templateEncoder = (TemplateEncoder) encoder;
                Map<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put(contentKey, result);
                fillTemplateMap(resource, request, templateEncoder, resultMap);
                entity = resultMap;
                // Set after fillTemplateMap, because fillTemplateMap would otherwise leave the
                // resource's own template in place.
                templateEncoder.setTemplateName("deleteResult.ftl");
            } else {
                entity = result;
            }

            response.setEntity(encoder.toRepresentation(preferredVariant.getMediaType(),
                    entity));
        } catch (Exception e) {
            handleException(e, encoder, preferredVariant, resource, response);
        }
    }

    /**
     * 获取特定媒体类型的URL后缀信息。
     *
     * @param context
     * @param mediaType 媒体类型
     * @return
     */
    private String getUrlPostfixByMediaType(RestContext context,
                                            MediaType mediaType) {
        // The loop does not stop at the first match, so when several mappings share the media
        // type, the last one wins. A null result is logged as a warning, and handleCreateChild
        // then uses "json".
        String postfix = null;
        RestConfig config = context.getRestConfig();

        List relationInfos = config.getRelationInfos();

        if (mediaType != null && relationInfos != null && relationInfos.size() > 0) {
            int length = relationInfos.size();
            for (int i = 0; i < length; i++) {
                MediaTypeMappingInfo info = (MediaTypeMappingInfo) relationInfos.get(i);
                if (info != null && info.getMediaType() != null) {
                    if (mediaType.equals(info.getMediaType())) {
                        postfix = info.getUrlPostfix();
                    }
                }
            }
        }
        if (postfix == null) {
            logger.warn(resourceManager.getMessage("DefaultMethodHandler.getUrlPostfixByMediaType.urlPostfix.null"));
        }
        return postfix;
    }

    /**
     * 获取URL中的某个参数。该参数名称区分大小写。
     *
     * @param resource
     * @param targetParamName
     * @return
     */
    private String getUrlParameter(ResourceBase resource, String targetParamName) {
        // Plain map lookup on the resource's URL parameters: case-sensitive, and null when the
        // parameter is absent.
        return resource.getURLParameter().get(targetParamName);
    }

    /**
     * 判断GET方式下是否是返回方法的表单。
     *
     * @param resource
     * @return
     */
    private boolean isGetMethodForm(ResourceBase resource) {
        boolean isTrue = false;
        Map<String, String> urlParameterMap = resource.getURLParameter();
        if (urlParameterMap.containsKey("getMethodForm")) {
            String param = urlParameterMap.get("getMethodForm");
            if (param != null && !param.equals("") && param.trim().equals(DefaultMethodHandler.trueValue)) {
                isTrue = true;
            }
        }
        return isTrue;
    }

    /**
     * 将对象转化为错误信息表示。
     *
     * @param isDebug
     * @param obj
     * @return
     */
    private Representation toErrorRepresentation(boolean isDebug, Object obj) {
        // Used when the client's chosen encoder cannot produce a body. Debug mode renders the
        // method-result template as HTML; otherwise the result is encoded as JSON.
        Representation representation = null;
        if (isDebug) {
            TemplateEncoder convert = new TemplateEncoder();
            convert.setTemplateName("methodResult.ftl");
            representation = convert.toRepresentation(MediaType.TEXT_HTML, obj);
        } else {
            JsonEncoder convert = new JsonEncoder();
            representation = convert.toRepresentation(MediaType.APPLICATION_JSON, obj);
        }
        return representation;
    }

    /**
     * 判断企图请求的资源类型是否被上层支持。
     *
     * @param preferredMediaType 可接收的媒体类型
     * @param targetResource   资源标识
     * @return 是否支持该媒体类型的表示
     */
    private boolean isMediaTypeSupported(MediaType preferredMediaType,
                                         ResourceBase targetResource) {
        boolean isSupported = false;

        if (preferredMediaType == null) {
            return false;
        }
        List<MediaType> types = targetResource.getSupportedMediaTypes();
        if (types == null) {
            return false;
        }
        MediaType supportedType = null;
        for (Iterator iterator = types.iterator(); iterator.hasNext(); ) {
            supportedType = (MediaType) iterator.next();
            if (supportedType != null && (supportedType.equals(preferredMediaType) || supportedType.includes(preferredMediaType))) {
                isSupported = true;
                break;
            }
        }
        return isSupported;
    }

    /**
     * 获取POST或PUT的Action表单所对应的方法类型。
     *
     * @param resource
     * @return
     */
    private Method getActionMethod(ResourceBase resource) {
        // returnPutAction is checked first. If that key is present with any value,
        // returnPostAction is ignored, as in getCustomFormMethod.
        Method method = null;
        Map<String, String> urlParameterMap = resource.getURLParameter();
        if (urlParameterMap.containsKey("returnPutAction")) {
            String param = urlParameterMap.get("returnPutAction");
            if (param != null && !param.equals("") && param.trim().equals(DefaultMethodHandler.trueValue)) {
                method = Method.PUT;
            }
        } else if (urlParameterMap.containsKey("returnPostAction")) {
            String param = urlParameterMap.get("returnPostAction");
            if (param != null && !param.equals("") && param.trim().equals(DefaultMethodHandler.trueValue)) {
                method = Method.POST;
            }
        }
        return method;
    }

    /**
     * Example: {name: String.class, count: int.class, extra: Object.class} gives {name: true,
     * count: true, extra: false}. Entries with a null type are left out, and a null mapping gives
     * null.
     */
    private Map toPrimitiveFlagMap(Map<String, Class> fieldMapping) {
        if (fieldMapping == null) {
            return null;
        }
        Map<String, Boolean> requestEntityParamMap = new HashMap<String, Boolean>();
        Set<Map.Entry<String, Class>> set = fieldMapping.entrySet();
        for (Map.Entry<String, Class> entry : set) {
            String key = entry.getKey();
            Class type = entry.getValue();
            if (type == null) {
                continue;
            }
            if (type.isPrimitive() || String.class.isAssignableFrom(type) || Enum.class.isAssignableFrom(type)) {
                requestEntityParamMap.put(key, true);
            } else {
                requestEntityParamMap.put(key, false);
            }
        }
        return requestEntityParamMap;
    }

}
