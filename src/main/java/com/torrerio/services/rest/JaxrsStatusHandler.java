/*
 * Maps an HttpException to a response whose entity is a failed MethodResult carrying the
 * exception's status and message, in the media type chosen from the request's Accept header. As a
 * response filter, it also passes each response's status to JsonpEncoder when that encoder will
 * write the entity, so JSONP output can carry the real status. Both roles use the request and
 * providers that Jersey injects through the constructor.
 */
package com.torrerio.services.rest;

import com.torrerio.services.rest.encoders.JsonpEncoder;
import com.torrerio.services.rest.util.HttpUtil;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.rest.util.RestConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Providers;

/**
 * Jersey 的状态处理，与 {@link StatusHandler} 相对应：HttpException 转为其状态的响应，响应实体是按请求格式编码的
 * MethodResult；JSONP 结果带上响应的状态码。
 */
public class JaxrsStatusHandler implements ExceptionMapper<HttpException>, ContainerResponseFilter {

    private HttpServletRequest request;
    private Providers providers;

    public JaxrsStatusHandler(@Context HttpServletRequest request, @Context Providers providers) {
        this.request = request;
        this.providers = providers;
    }

    /**
     * 错误响应；debug=true 时状态码为 200。JSONP 结果在此编码并以 200 返回（JsonpEncoder 以 WebApplicationException
     * 返回结果，而 Jersey 不接受写映射异常的响应时抛出的异常）。
     */
    @Override
    public Response toResponse(HttpException exception) {
        int status = exception.getErrorStatus().getCode();
        MethodResult result = new MethodResult();
        result.setSucceed(false);
        result.setError(new HttpError(status, exception.getErrorMsg()));
        Map<String, String> params = HttpUtil.getURLParameters(request.getQueryString());
        String mediaType = HttpUtil.getAcceptMediaType(request);
        // For non-JSONP formats, the selected provider encodes the result; with debug=true the
        // status becomes 200, so a 404 answers 200 with the error still in the body.
        if (!"application/jsonp".equals(mediaType)) {
            boolean debug = "true".equalsIgnoreCase(params.get(RestConstants.DEBUGPARAMNAME));
            return Response.status(debug ? Response.Status.OK.getStatusCode() : status).type(mediaType).entity(result).build();
        }
        // Without a callback parameter, the function name defaults to callback.
        String callback = params.containsKey("callback") ? params.get("callback") : "callback";
        try {
            // The JSONP text is built here, with the error status passed in, and sent as a 200
            // response.
            return Response.ok(new JsonpEncoder.JsonpRepresentation(JsonConverter.toJson(result), callback, status, null)
                    .getText(), mediaType).build();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 响应由 JsonpEncoder 编码时，把响应的状态码交给它。
     */
    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        if (!responseContext.hasEntity()) {
            return;
        }
        // Asks Jersey which writer it would pick for this entity and media type, to learn whether
        // JsonpEncoder will encode it.
        MessageBodyWriter<?> writer = providers.getMessageBodyWriter(responseContext.getEntityClass(),
                responseContext.getEntityType(), responseContext.getEntityAnnotations(), responseContext.getMediaType());
        if (writer instanceof JsonpEncoder) {
            ((JsonpEncoder) writer).setStatus(responseContext.getStatus());
        }
    }
}
