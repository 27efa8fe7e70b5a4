/*
 * Turns uncaught exceptions into response statuses and writes error bodies as a MethodResult in
 * the format the request asks for. toStatus keeps the exception message as the status description,
 * and toRepresentation places the code and description in an HttpError. The body is written by the
 * first system encoder that accepts the media type chosen through the ResponseEntityVariantHelper
 * bean. If no encoder is found or the encoder yields nothing, a new JsonEncoder writes JSON.
 */
package com.torrerio.services.rest;

import com.torrerio.services.rest.encoders.Encoder;
import com.torrerio.services.rest.encoders.JsonEncoder;
import com.torrerio.services.rest.encoders.JsonpEncoder;
import com.torrerio.services.rest.util.HttpUtil;
import com.torrerio.services.rest.util.ResponseEntityVariantHelper;

import java.util.List;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;

/**
 * REST 状态服务：资源未处理而抛出的异常变为响应状态（HttpException 取其状态，其他为 500），
 * 错误状态的响应实体是按请求格式编码的 MethodResult。
 */
public class StatusHandler extends StatusService {

    private final RestContext restContext;

    public StatusHandler(RestContext restContext) {
        super();
        this.restContext = restContext;
    }

    @Override
    public Status toStatus(Throwable throwable, Request request, Response response) {
        if (throwable instanceof HttpException) {
            HttpException e = (HttpException) throwable;
            // Keeps the code of the exception's status and uses its message as the description, so
            // an InputUnsafeException answers 400 with its localized text.
            return new Status(e.getErrorStatus(), throwable, null, e.getErrorMsg());
        }
        // Other throwables get the default mapping, then their message, possibly null, as the
        // description.
        Status status = super.toStatus(throwable, request, response);
        return new Status(status, throwable, null, throwable.getMessage());
    }

    @Override
    public Representation toRepresentation(Status status, Request request, Response response) {
        MethodResult result = new MethodResult();
        result.setSucceed(false);
        result.setError(new HttpError(status.getCode(), status.getDescription()));

        MediaType mediaType = getPreferredMediaType(request);
        Encoder encoder = null;
        List<Encoder> encoders = restContext.getSystemEncoders();
        if (mediaType != null && encoders != null) {
            for (Encoder candidate : encoders) {
                // Encoders are tried in the order of the system encoder list; null entries are
                // skipped.
                if (candidate != null && candidate.isEncodeAllow(mediaType)) {
                    encoder = candidate;
                    break;
                }
            }
        }
        // JSONP needs a callback name. The request's callback parameter is used only if
        // isCallBackValid accepts it; otherwise the default name is set.
        if (encoder instanceof JsonpEncoder) {
            String query = request.getResourceRef().getQuery();
            String callback = query == null ? null : HttpUtil.getURLParameters(query).get("callback");
            JsonpEncoder jsonpEncoder = (JsonpEncoder) encoder;
            jsonpEncoder.setCallBack(JsonpEncoder.isCallBackValid(callback) ? callback : JsonpEncoder.defaultCallBack);
            jsonpEncoder.setStatus(status.getCode());
        }
        Representation representation = null;
        if (encoder != null) {
            representation = encoder.toRepresentation(mediaType, result);
        }
        // The fallback covers both no matching encoder and an encoder that returns null.
        if (representation == null) {
            representation = new JsonEncoder().toRepresentation(MediaType.APPLICATION_JSON, result);
        }
        return representation;
    }

    /**
     * 与资源相同，按 URL 后缀决定响应的媒体类型，无后缀时用默认媒体类型。
     */
    @SuppressWarnings("unchecked")
    private MediaType getPreferredMediaType(Request request) {
        RestConfig restConfig = restContext.getRestConfig();
        Map<String, Object> appBeanMap = (Map<String, Object>) restContext.getAttributes().get(RestContext.APPBEANMAP);
        Object helper = appBeanMap == null ? null : appBeanMap.get("responseEntityVariantHelper");
        // Without a config or a helper bean of the right type, the error body is always JSON.
        if (restConfig == null || !(helper instanceof ResponseEntityVariantHelper)) {
            return MediaType.APPLICATION_JSON;
        }
        return ((ResponseEntityVariantHelper) helper)
                .getPreferedVariant(request, restConfig.getDefaultMediaType(), restConfig.getRelationInfos()).getMediaType();
    }
}
