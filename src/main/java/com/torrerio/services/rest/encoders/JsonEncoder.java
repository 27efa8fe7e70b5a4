/*
 * Encodes results as JSON for both Restlet and JAX-RS. toFormatedObject normalises the input:
 * org.json objects pass through, JSON text is parsed into a JSONObject or JSONArray, and anything
 * else goes to JsonConverter. toRepresentation wraps the normalised value in a JsonRepresentation
 * or a StringRepresentation. writeTo turns the value into text with toFormatedString and writes it
 * as UTF-8. Subclasses reuse this pipeline by overriding createSupportedMediaTypes,
 * toFormatedString or isindent.
 */
package com.torrerio.services.rest.encoders;

import com.torrerio.services.rest.util.JsonConverter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.CharacterSet;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * Json编码器。
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JsonEncoder extends Encoder implements MessageBodyWriter<Object> {
    private JsonConverter jsonConverter = new JsonConverter();

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Only type and subtype are compared, so parameters are dropped:
        // application/json;charset=UTF-8 is writable, but a null media type or application/jsonp
        // is not.
        if (mediaType != null && MediaType.APPLICATION_JSON_TYPE.equals(new MediaType(mediaType.getType(), mediaType.getSubtype()))) {
            return true;
        }
        return false;
    }

    @Override
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public void writeTo(Object resultObj, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
                        OutputStream out) throws IOException, WebApplicationException {
        // A null input, or one the converter reduces to null, writes nothing and sets no
        // Content-Type header.
        if (resultObj == null)
            return;
        Object formatedObj = this.toFormatedObject(resultObj);
        if (formatedObj == null)
            return;
        // The header is set before any bytes go out; for example, application/json becomes
        // application/json;charset=UTF-8.
        httpHeaders.putSingle("Content-Type", mediaType.withCharset("UTF-8").toString());
        String result = this.toFormatedString(formatedObj);

        Writer writer = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));
        if (result != null)
            writer.write(result, 0, result.length());
        // The writer is flushed but not closed, which leaves the underlying stream open for the
        // container.
        writer.flush();
    }


    @Override
    protected List<org.restlet.data.MediaType> createSupportedMediaTypes() {
        List<org.restlet.data.MediaType> mediaTypes = new ArrayList<org.restlet.data.MediaType>();
        mediaTypes.add(org.restlet.data.MediaType.APPLICATION_JSON);
        return mediaTypes;
    }

    @Override
    public Representation toRepresentation(org.restlet.data.MediaType mediaType, Object resultObj) {
        Representation representation = null;
        // A null result, or a media type outside createSupportedMediaTypes, gives null; a subclass
        // with its own list is checked against that list.
        if (resultObj != null && this.isEncodeAllow(mediaType)) {
            Object formatedObj = this.toFormatedObject(resultObj);
            if (formatedObj != null) {
                if (formatedObj instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) formatedObj;
                    representation = new JsonRepresentation(jsonArray);
                } else if (formatedObj instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) formatedObj;
                    representation = new JsonRepresentation(jsonObject);
                } else if (formatedObj.getClass().isPrimitive() || formatedObj instanceof String) {
                    String str = formatedObj.toString();
                    representation = new StringRepresentation(str);
                    representation.setCharacterSet(CharacterSet.UTF_8);
                } else {
                    // For other shapes, the class of the original resultObj decides, not the class
                    // of the converted value; if JsonConverter.isEncapsulation rejects it, the
                    // result stays null.
                    if (JsonConverter.isEncapsulation(resultObj.getClass())) {
                        representation = new StringRepresentation(resultObj.toString());
                        representation.setCharacterSet(CharacterSet.UTF_8);
                    }
                }
                // The caller's media type replaces any type the representation set for itself.
                if (representation != null)
                    representation.setMediaType(mediaType);
            }
        }
        return representation;
    }

    /**
     * 将传入的resultObj格式化。JSONObject和JSONArray原样返回；如果是Json String，则转化为JSONObject或JSONArray；<br>
     * 其他情况交由JsonConverter转化。
     *
     * @param resultObj 要转化的对象。
     * @return 转化后的Result Object。
     */
    protected Object toFormatedObject(Object resultObj) {
        Object formatedObj = null;
        if (resultObj instanceof JSONArray || resultObj instanceof JSONObject) {
            formatedObj = resultObj;
        } else {
            // For example, the text {"a":1} becomes a JSONObject; [1,2] fails as an object and
            // becomes a JSONArray; abc fails both and falls through to JsonConverter.
            if (resultObj instanceof String) {
                try {
                    formatedObj = new JSONObject((String) resultObj);
                } catch (JSONException e) {//如果不能转化为JSONObject，则可能该字符串为数组
                    try {
                        formatedObj = new JSONArray((String) resultObj);
                    } catch (JSONException ee) {//既不能转化为JSONObject也不能转化为JSONArray，则交由JsonConverter处理
                        formatedObj = null;
                    }
                }
            }
            // This branch is also reached for every input that is not a String.
            if (formatedObj == null) {
                formatedObj = jsonConverter.toFormatedObject(resultObj);
            }
        }
        return formatedObj;
    }

    protected String toFormatedString(Object resultObj) {
        String result;
        // When isindent returns true, org.json objects get two-space indentation; other values,
        // and the default path without indentation, use plain toString.
        if (isindent()) {
            try {
                if (resultObj instanceof JSONObject) {
                    result = ((JSONObject) resultObj).toString(2);
                } else if (resultObj instanceof JSONArray) {
                    result = ((JSONArray) resultObj).toString(2);
                } else {
                    result = resultObj.toString();
                }
            } catch (JSONException exception) {
                // A JSONException thrown while indenting reaches JAX-RS as a
                // WebApplicationException.
                throw new WebApplicationException(exception);
            }
        } else {
            result = resultObj.toString();
        }
        return result;
    }

    protected boolean isindent() {
        // Indentation is off here; a subclass turns it on by overriding this method.
        return false;
    }
}
