/*
 * Decodes JSON text for REST requests, both as a JAX-RS reader for application/json and through
 * the Decoder methods. Those methods check their arguments and delegate to a JsonConverter held
 * per instance. Null text yields null for toObject, toMap and the array methods, while toList and
 * toSet reject it. Missing target classes or mappings raise IllegalArgumentException with messages
 * from the CommonsUtilsRest bundle, and readFrom builds a new converter for each request.
 */
package com.torrerio.services.rest.decoders;

import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.rest.util.JsonDecoderResolver;
import com.torrerio.services.util.ResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.restlet.data.MediaType;
import org.restlet.data.Status;

/**
 *解码工具JsonDecoder，适用于REST服务的各种类型的数据的解码。<br>
 *解码Json String,包含在JSONObject中。
 */
@Provider
@Consumes("application/json")
public class JsonDecoder extends Decoder implements MessageBodyReader<Object> {

    private ResourceManager resourceManager = new ResourceManager("resource/CommonsUtilsRest");
    private JsonConverter jsonConverter;

    public JsonDecoder() {
        this.jsonConverter = new JsonConverter();
    }

    /**
     * 解码Json字符串的方法
     *
     * @param jsonStr
     * @param targetClass
     */
    public <T> T toObject(String jsonStr, Class<T> targetClass) throws JSONException {
        // Null text short-circuits before the class check, so toObject(null, null) returns null
        // rather than throwing.
        if (jsonStr == null) {
            return null;
        }
        if (targetClass == null) {
            throw new IllegalArgumentException(resourceManager.getMessage("JsonDecoder.toObject.argument.targetClass.null"));
        }
        return jsonConverter.toObject(jsonStr, targetClass);
    }

    /**
     * Map对象处理
     *
     * @see Decoder#toMap(String, Map)
     */
    public Map<String, Object> toMap(String str, Map<String, Class> nameClassMapping) {
        if (str == null) {
            return null;
        }
        // An empty mapping passes this check and goes on to the converter.
        if (nameClassMapping == null) {
            throw new IllegalArgumentException(resourceManager.getMessage("JsonDecoder.argument.nameClassMapping.null"));
        }
        return jsonConverter.toMap(str, nameClassMapping);
    }

    /**
     * List对象处理
     *
     * @see Decoder#toList(String, Class)
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> List<T> toList(String text, Class<T> elementClass) throws JSONException {
        // Unlike toObject and toMap, null text is an error here.
        if (text == null) {
            throw new IllegalArgumentException(resourceManager.getMessage("JsonDecoder.argument.text.null"));
        }
        if (elementClass == null) {
            throw new IllegalArgumentException(resourceManager.getMessage("JsonDecoder.argument.elementClass.null"));
        }
        return jsonConverter.toList(text, elementClass);
    }

    /**
     * Set对象处理
     *
     * @see Decoder#toSet(String, Class)
     */
    @SuppressWarnings({"rawtypes"})
    public Set toSet(String text, Class elementClass) throws JSONException {
        if (text == null) {
            throw new IllegalArgumentException(resourceManager.getMessage("JsonDecoder.argument.text.null"));
        }
        if (elementClass == null) {
            throw new IllegalArgumentException(resourceManager.getMessage("JsonDecoder.argument.elementClass.null"));
        }
        return jsonConverter.toSet(text, elementClass);
    }

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        List<MediaType> list = new ArrayList<MediaType>();
        // Also lists application/jsonp, so isDecoderAllow accepts both types.
        list.add(MediaType.APPLICATION_JSON);
        list.add(new MediaType("application/jsonp"));
        return list;
    }

    /**
     * 数组类型解码
     */
    @SuppressWarnings("rawtypes")
    public Object toArray(JSONArray jsonArray, Class arrayElementType) throws JSONException {
        // The element type is checked before the array, so a null type throws even when the array
        // is null.
        if (arrayElementType == null) {
            throw new IllegalArgumentException(resourceManager.getMessage("JsonDecoder.argument.arrayElementType.null"));
        }
        if (jsonArray == null) {
            return null;
        }
        return jsonConverter.toArray(jsonArray, arrayElementType);
    }


    /**
     * 数组类型解码,此处和方法toArray(JSONArray jsonArray, Class arrayElementType)重载，用于处理json字符串
     */
    @SuppressWarnings("rawtypes")
    public Object toArray(String jsonArrayStr, Class arrayElementType) throws JSONException {
        if (jsonArrayStr == null) {
            return null;
        }
        // A null string returns before any check, so toArray(null, null) gives null; otherwise
        // text that is not a JSON array, such as "{}", makes the JSONArray constructor throw
        // JSONException.
        return toArray(new JSONArray(jsonArrayStr), arrayElementType);
    }

    /**
     * 添加数据类型解码器
     */
    public void addResolvers(List<JsonDecoderResolver> resolvers) {
        if (resolvers == null) {
            return;
        }
        for (JsonDecoderResolver resolver : resolvers) {
            // addDecoderResolver is a static call, so resolvers are registered on JsonConverter
            // itself rather than on this decoder's converter field; null entries inside the list
            // are passed on as they are.
            JsonConverter.addDecoderResolver(resolver);
        }
    }

    /**
     * 添加类型的成员配置
     */
    public void addTypeRestrict(Class type, String fieldName, JsonConverter.FieldInfo restrict) {
        // Unlike resolvers, restrictions go to this decoder's own converter instance, which
        // readFrom does not use.
        jsonConverter.addTypeRestrict(type, fieldName, restrict);
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations,
                              javax.ws.rs.core.MediaType mediaType) {
        // Accepts any type; which requests arrive here rests on @Consumes.
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations,
                           javax.ws.rs.core.MediaType mediaType, MultivaluedMap<String, String> httpHeaders,
                           InputStream entityStream) throws IOException, WebApplicationException {
        try {
            String json = IOUtils.toString(entityStream, Charset.forName("UTF-8"));
            // A JSONException from parsing becomes a 400 HttpException; an IOException from
            // reading the stream propagates unchanged.
            return new JsonConverter().to(json, type);
        } catch (JSONException e) {
            throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST, resourceManager.getMessage("requestEntity.notValid"), e);
        }
    }
}
