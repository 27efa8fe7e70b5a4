/*
 * Wraps JSON output in a JSONP call of the form callback(json,status). toRepresentation normalises
 * the result with the inherited toFormatedObject and returns a JsonpRepresentation, which builds
 * its text only when streamed, using the callback set on the current thread and the status stored
 * by setStatus. The JAX-RS path instead reads the callback from the query string of the injected
 * request. Both paths end in getJsonpText, which checks the callback name against a pattern and
 * replaces the payload with a 400 error result when the check fails.
 */
package com.torrerio.services.rest.encoders;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.rest.HttpError;
import com.torrerio.services.rest.MethodResult;
import com.torrerio.services.rest.util.HttpUtil;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.util.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StreamRepresentation;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

@Provider
@Produces("application/jsonp")
public class JsonpEncoder extends JsonEncoder implements MessageBodyWriter<Object> {
    /**
     * The callback is held per thread, so setCallBack and toRepresentation must run on the same
     * thread; statusCode below is a plain field shared by every thread that uses this instance.
     */
    private ThreadLocal<String> callBackHolder = new ThreadLocal<String>();

    private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());
    private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messageConveyor);
    private static LocLogger logger = loggerFactory.getLocLogger(JsonpEncoder.class);
    private static ResourceManager resourceManager = new ResourceManager("resource/rest");

    private HttpServletRequest request;
    private int statusCode;

    public static final String defaultCallBack = "callBack";

    public JsonpEncoder() {
    }

    /**
     * JAX-RS injects the current request here; the no-argument constructor leaves it null.
     */
    public JsonpEncoder(@Context HttpServletRequest request) {
        this.request = request;
    }

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        List<MediaType> mediaTypes = new ArrayList<MediaType>();
        mediaTypes.add(new MediaType("application/jsonp"));
        return mediaTypes;
    }

    public String getCallBack() {
        return this.callBackHolder.get();
    }

    public void setCallBack(String callBack) {
        this.callBackHolder.set(callBack);
    }

    public static boolean isCallBackValid(String callback) {
        if (callback == null) {
            return false;
        }
        // Accepts a dotted name such as app.cb, or a name with one bracketed index such as
        // cbs['x']; a name with parentheses, spaces or other characters, such as alert(1), fails.
        return callback.matches("^[0-9a-zA-Z_.]+$") ||
                (callback.matches("^[0-9a-zA-Z_.]+\\[['\"]*[0-9a-zA-Z_.]+['\"]*\\]$"));
    }

    @Override
    public Representation toRepresentation(MediaType mediaType, Object resultObj) {
        JsonpRepresentation representation = null;
        if (resultObj != null && this.isEncodeAllow(mediaType)) {
            Object formatedObj = this.toFormatedObject(resultObj);
            if (formatedObj != null) {
                // The callback and status are captured now, so later setCallBack or setStatus
                // calls do not change this representation; a null callback makes getStream throw
                // later.
                representation = new JsonpRepresentation(formatedObj, this.callBackHolder.get(), this.statusCode, mediaType);
            }
        }
        return representation;
    }

    public static class JsonpRepresentation extends StreamRepresentation {
        private Object innerValue;
        private String callBack;
        private int statusCode;

        public JsonpRepresentation(Object obj, String callback, int statusCode, MediaType mediaType) {
            super(mediaType);
            this.innerValue = obj;
            this.callBack = callback;
            this.statusCode = statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        @Override
        public InputStream getStream() throws IOException {
            // The text is rebuilt on every getStream call from the captured value, callback and
            // status.
            String result = JsonpEncoder.getJsonpText(this.callBack, this.innerValue, statusCode);
            // Falls back to UTF-8 when no character set has been set on the representation.
            Charset charset = this.getCharacterSet() == null ? Charset.forName("UTF-8") : this.getCharacterSet().toCharset();
            return new ByteArrayInputStream(result.getBytes(charset));
        }

        @Override
        public void write(OutputStream outputStream) throws IOException {
            IOUtils.copy(this.getStream(), outputStream);
        }
    }

    /**
     * 结果封装。
     *
     * @param callback 回调函数名。
     * @param resultObj 形如JSONArray或JSONObject。
     * @param statusCode HttpServletResponse状态码。
     * @return 封装过后的字符串。
     */
    private static String getJsonpText(String callback, Object resultObj, int statusCode) {
        String formatedObj = null;
        if (callback != null) {
            // On a bad name, the payload becomes the JSON of a failed MethodResult with a 400
            // error and the callback becomes callBack, so the response is still a well-formed
            // call.
            if (!isCallBackValid(callback)) {//通过正则表达式做简单的过滤
                MethodResult methodResult = new MethodResult();
                HttpError he = new HttpError(Status.CLIENT_ERROR_BAD_REQUEST.getCode(), resourceManager.getMessage("JsonpEncoder.callbackInvalid"));
                methodResult.setSucceed(false);
                methodResult.setError(he);
                resultObj = JsonConverter.toJson(methodResult);
                callback = defaultCallBack;
            }
            if (resultObj instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) resultObj;
                formatedObj = jsonArray.toString();
            }
            if (formatedObj == null) {
                if (resultObj instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) resultObj;
                    formatedObj = jsonObject.toString();
                } else if (resultObj instanceof String) {
                    String resultStr = (String) resultObj;
                    // A string that already starts with callback( is returned as is, without the
                    // status argument.
                    if (resultStr.startsWith(callback + "(")) {
                        return resultStr;
                    } else {
                        formatedObj = resultObj.toString();
                        // Text that is not enclosed in braces or square brackets is quoted as a
                        // JSON string; for example, hello becomes "hello", which gives
                        // cb("hello",200) for callback cb and status 200.
                        if (!(formatedObj.startsWith("{") && formatedObj.endsWith("}")) &&
                                !(formatedObj.startsWith("[") && formatedObj.endsWith("]"))) {
                            formatedObj = JSONObject.quote(formatedObj);
                        }
                    }
                } else {
                    formatedObj = resultObj.toString();
                }
            }
            if (formatedObj != null) {
                // For example, callback cb, the JSONObject {"a":1} and status 200 give
                // cb({"a":1},200).
                formatedObj = callback + "(" + formatedObj + "," + statusCode + ")";
            }
        } else {
            // A null callback is rejected outright.
            throw new IllegalArgumentException(resourceManager.getMessage("JsonpEncoder.getJsonpText.argument.callBack.null"));
        }
        return formatedObj;
    }

    @Override
    protected String toFormatedString(Object resultObj) {
        // The callback comes from the request's query string, not from the thread-local holder.
        return getJsonpText(getCallBackForRequest(request), resultObj, statusCode);
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType) {
        // Parameters are compared too, unlike in JsonEncoder.isWriteable, so only a bare
        // application/jsonp matches.
        if (new javax.ws.rs.core.MediaType("application", "jsonp").equals(mediaType)) {
            return true;
        }
        return false;
    }

    protected String getCallBackForRequest(HttpServletRequest request) {
        Map<?, ?> entityParam = HttpUtil.getURLParameters(request.getQueryString());
        // When no callback query parameter is present, the name callback is used; for example,
        // ?callback=show gives show.
        String callBack = (String) entityParam.get("callback");
        if (callBack == null) {
            callBack = "callback";
        }
        return callBack;
    }

    public void setStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public void writeTo(Object resultObj, Class<?> type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream out) throws IOException, WebApplicationException {
        if (resultObj instanceof String) {
            // Strings take the inherited path, but that path's toFormatedString call still
            // dispatches here, so strings are written straight to the stream as JSONP with a UTF-8
            // Content-Type header.
            super.writeTo(resultObj, type, genericType, annotations, mediaType, httpHeaders, out);
            return;
        }
        resultObj = this.toFormatedObject(resultObj);
        String result = this.toFormatedString(resultObj);
        Response.ResponseBuilder rb = Response.ok();
        rb.entity(result);
        // Other results are not written to out; the JSONP text becomes the entity of a 200
        // response, which is thrown as a WebApplicationException for the JAX-RS runtime to send.
        throw new WebApplicationException(rb.build());
    }
}
