/*
 * Serves a stored algorithm result as a REST resource, looked up in the application's temporary
 * object repository by the subclass's algorithm name and an ID taken from the last URL segment.
 * GET returns the stored result, or runs the algorithm on its stored parameter map when no result
 * exists or the query asks for realtime; for image media types, getImageURL turns the content into
 * a URL. DELETE removes the result, update decodes the request body and stores it in place of the
 * result, and create, add and child creation answer 405.
 */
package com.torrerio.services.rest.resources;

import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.PostResult;
import com.torrerio.services.rest.RestContext;
import com.torrerio.services.rest.TempObjRepository;
import com.torrerio.services.rest.commontypes.RequestEntityParamInfo;
import com.torrerio.services.rest.decoders.Decoder;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.Variant;
import org.slf4j.cal10n.LocLogger;

public abstract class AlgorithmResultResource
        extends ResourceBase {
    /**
     * 本地化
     */
    private static final String notSupportedMessageKey = "AlgorithmResultResource.requestEntity.variant.notSupported";
    private static final ResourceManager resourceManager = new ResourceManager("resource/rest");
    private static final LocLogger logger = LogUtil.getLocLogger(AlgorithmResultResource.class,
            resourceManager);

    /**
     * 构造函数
     */
    public AlgorithmResultResource(Context context, Request request, Response response) {
        super(context, request, response);

        List<String> supportedOperations = new ArrayList<String>();
        supportedOperations.add("GET");
        supportedOperations.add("DELETE");
        supportedOperations.add("HEAD");
        addSupportedOperations(supportedOperations);
    }

    /**
     * Requires the parent resource to exist; when a repository is available, it must also hold
     * this name and ID. With no repository, the parent check alone decides.
     */
    @Override
    public boolean isResourceExist() {
        boolean isExist = isFatherResourceExist();
        if (isExist) {
            TempObjRepository objRepository = findRepository();
            if (objRepository != null) {
                isExist = objRepository.contain(this.getArithName(), this.getArithResultID());
            }
        }
        return isExist;
    }

    /**
     * 算法名称，由子类实现
     */
    protected abstract String getArithName();

    /**
     * Only a realtime value that trims to "true" forces a fresh run, e.g. ?realtime=true.
     * Otherwise the stored result wins, and the parameters are run only when that result is null.
     * A missing repository or parameters that are not a Map leave the content null.
     */
    @Override
    public Object getResourceContent() {
        Object content = null;
        Form params = this.getRequest().getResourceRef().getQueryAsForm(); // 获取请求时填写的参数，即?后面跟的东西
        boolean isRealtime = false;
        // 判断是不是实时请求
        if (null != params && params.getFirst("realtime") != null) {
            // Repeated realtime parameters come back comma-joined, e.g. "true,true", which does
            // not count as true.
            String realtime = params.getValues("realtime");
            if (null != realtime && !"".equals(realtime) && realtime.trim().equals("true")) {
                isRealtime = true;
            }
        }
        // 实现实时算法结果
        TempObjRepository objRepository = findRepository();
        if (isRealtime) {
            if (objRepository != null) {
                Object arithParam = objRepository.getArithParam(getArithName(), this.getArithResultID());
                if (arithParam instanceof Map) {
                    content = this.runArithMetic((Map<String, Object>) arithParam);
                }
            }
        } else {// 支持普通算法结果
            if (objRepository != null) {
                Object arithResult = objRepository.getArithResult(getArithName(), this.getArithResultID());
                if (arithResult != null) {
                    content = arithResult;
                } else {// 如果算法结果为空，检查算法参数是否存在，如果存在，执行算法
                    Object arithParam = objRepository.getArithParam(getArithName(), this.getArithResultID());
                    if (arithParam instanceof Map) {
                        content = this.runArithMetic((Map<String, Object>) arithParam);
                    }
                }
            }
        }
        // 算法结果的返回,本类或者子类重写构造一个URL类型的对象返回
        if (MediaType.IMAGE_ALL.includes(this.getPreferredVariant().getMediaType())) {
            // The base getImageURL returns null, so image requests get null unless a subclass
            // overrides it.
            content = this.getImageURL(content);
        }
        return content;
    }

    /**
     * 父资源(也就是算法管理资源)是否存在，由子类实现
     */
    protected abstract boolean isFatherResourceExist();

    /**
     * 实时执行算法
     * 返回算法结果
     */
    protected abstract Object runArithMetic(Map<String, Object> arithMap);

    /**
     * 获取算法结果id，本类或者子类重写
     */
    protected String getArithResultID() {
        String arithResultID = "";
        String resourcesUrl = this.getRemainingURL();
        // Example: "/results/ab12.json" gives "ab12.json", then "ab12"; with no slash, the index
        // is -1 and the whole string is used.
        int index = resourcesUrl.lastIndexOf('/');// 找到算法结果uuid前面位置
        arithResultID = resourcesUrl.substring(index + 1);
        // 去掉扩展名
        if (arithResultID.indexOf('.') != -1) {
            // Cuts at the last dot, so "a.b.json" keeps "a.b".
            arithResultID = arithResultID.substring(0, arithResultID.lastIndexOf('.'));
        }
        return arithResultID;
    }

    /**
     * 获取算法结果存储库
     */
    private TempObjRepository findRepository() {
        // Logs a warning and returns null when no RestContext is set; callers treat null as having
        // no repository.
        TempObjRepository objRepository = null;
        RestContext appContext = this.getRestContext();
        if (appContext == null) {
            logger.warn(resourceManager.getMessage("appContext.notInited"));
        } else {// 获取算法结果存储库
            objRepository = appContext.getTempObjRepository();
        }
        return objRepository;
    }

    /**
     * DELETE 方法请求中的操作，删除对应的算法结果
     */
    @Override
    public void doDelete() {
        // A missing repository only logs a warning and the method returns normally; any exception
        // from removal becomes a 500 carrying its message.
        String arithResultID = this.getArithResultID();
        try {
            TempObjRepository objRepository = findRepository();
            if (objRepository == null) {
                logger.warn(resourceManager.getMessage("AlgorithmResultResource.delete.ArithFactory.notInited"));
            } else {// 删除相应的算法结果
                objRepository.remove(getArithName(), arithResultID);
            }
        } catch (Exception e) {
            throw new HttpException(Status.SERVER_ERROR_INTERNAL, e.getMessage(), e);
        }
    }

    /**
     * 对算法结果进行图片转换，本类需子类重写
     */
    protected URL getImageURL(Object arithResult) {
        return null;
    }

    /**
     * 不支持添加内容
     */
    @Override
    public void addResourceContent(Object target) {
        throw new HttpException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
                resourceManager.getMessage("post.method.notAllowed", this.getResourceConfigID()));

    }

    @Override
    public boolean isAddContent() {
        return false;
    }

    /**
     * Replacing the resource is refused with 405, using the put message key.
     */
    @Override
    public void create(Object createContent) throws HttpException {
        throw new HttpException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
                resourceManager.getMessage("put.method.notAllowed", this.getResourceConfigID()));

    }

    @Override
    public PostResult createChild(Object resource) throws HttpException {
        // 本资源不支持创建子资源
        throw new HttpException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
                resourceManager.getMessage("post.method.notAllowed", this.getResourceConfigID()));
    }

    @Override
    public Object getChildResourceStatus(String name) {
        // This resource has no children, so every name yields null.
        return null;
    }

    /**
     * 获取client传进来的数据
     */
    @Override
    public Object getRequestEntityObject() throws HttpException {
        Object requestEntityObject;
        // Without a media type, or without a decoder for it, the request fails with 406. Any error
        // while decoding the body into the subclass's entity class becomes a 400 with the same
        // message.
        Variant requestEntityVariant = this.getRequestEntityVariant();
        MediaType mediaType = requestEntityVariant == null ? null
                : requestEntityVariant.getMediaType();
        if (mediaType == null) {
            throw new HttpException(Status.CLIENT_ERROR_NOT_ACCEPTABLE,
                    resourceManager.getMessage(notSupportedMessageKey));

        } else {
            Decoder mediaDecoder = this.getAdaptedDecoder(mediaType);
            if (mediaDecoder == null) {
                logger.warn(resourceManager.getMessage(notSupportedMessageKey));
                throw new HttpException(Status.CLIENT_ERROR_NOT_ACCEPTABLE,
                        resourceManager.getMessage(notSupportedMessageKey));
            } else {
                // The body is read as text whatever its media type, and the matched decoder does
                // the conversion.
                String jsonRequestString = this.getRequest().getEntityAsText();
                try {
                    requestEntityObject = mediaDecoder.toObject(jsonRequestString, this.createRequestEntityObjectClass());
                } catch (Exception e) {
                    logger.warn(e.getMessage());
                    throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage(), e);
                }
            }
        }
        return requestEntityObject;
    }

    @Override
    public boolean isUpdate() {
        return true;
    }

    /**
     * Decodes the request body through getRequestEntityObject, so a 406 or 400 comes before the
     * repository is checked. A missing repository, or false from its update, gives 503.
     */
    @Override
    public void update(Object updateContent) throws HttpException {
        Object requestEntityObject;
        requestEntityObject = this.getRequestEntityObject();
        TempObjRepository objRepository = this.findRepository();
        if (objRepository == null) {
            throw new HttpException(Status.SERVER_ERROR_SERVICE_UNAVAILABLE,
                    resourceManager.getMessage("AlgorithmResultResource.update.tempObjRepository.notInited"));
        }
        if (objRepository.update(this.getArithName(), this.getArithResultID(), requestEntityObject) == false) {
            throw new HttpException(Status.SERVER_ERROR_SERVICE_UNAVAILABLE,
                    resourceManager.getMessage("AlgorithmResultResource.update.updateArithResult.failed"));
        }
    }

    /**
     * Class the request body is decoded into.
     */
    protected abstract Class createRequestEntityObjectClass();

    // 不需要获取请求参数信息
    @Override
    public RequestEntityParamInfo getRequestEntityParamInfo(Method requestMethod) {
        return null;
    }
}
