/*
 * Unwraps bodies of the form requestEntity=<URL-encoded JSON> and decodes the JSON with the
 * inherited JsonDecoder logic. Every entry point, whether a Decoder method or readFrom, first runs
 * getJsonString to strip the key and URL-decode the value as UTF-8, then delegates. The Decoder
 * methods here return null for null input, including toList and toSet, which reject null in the
 * parent.
 */
package com.torrerio.services.rest.decoders;

import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.util.ResourceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.json.JSONException;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Status;

/**
 * <p>
 * 该类用于将Flex的Httprequest请求转换为真正的requestEntity<p>
 * 即
 * <pre>
 * 		String requestEntity = "requestEntity=" + Tool.encodeURL(json.toString(), "UTF-8");
 * 		request.setEntity(new StringEntity(requestEntity, "UTF-8"));
 * </pre>
 * requestEntity部分
 */
@Provider
@Consumes("application/flex")
public class FlexRequestEntityDecoder extends JsonDecoder {

	protected List<MediaType> createSupportedMediaTypes() {
		List<MediaType> list = new ArrayList<MediaType>();
		list.add(new MediaType("application/flex"));
		return list;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public List toList(String text, Class elementClass) throws JSONException {
		if (text == null) {
			return null;
		}
		return super.toList(getJsonString(text), elementClass);
	}

	@Override
	public Map<String, Object> toMap(String str, Map<String, Class> nameClassMapping) {
		if (str == null) {
			return null;
		}
		return super.toMap(getJsonString(str), nameClassMapping);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object toObject(String jsonStr, Class cl) throws JSONException {
		if (jsonStr == null) {
			return null;
		}
		return super.toObject(getJsonString(jsonStr), cl);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public Set toSet(String text, Class elementClass) throws JSONException {
		if (text == null) {
			return null;
		}
		return super.toSet(getJsonString(text), elementClass);
	}

	/**
	 * 根据实际 flex 请求内容，返回真实的requestEntity的json内容。
	 * 比如 requestEntity={"a":"b"} 将返回{"a":"b"}.<br>
	 * 为保证解码的正确性，url中必须包含且仅包含一个"requestEntity"字段。
	 */
	public String getJsonString(String sourceString) {
		String requestEntity = null;
		// Worked cases: "requestEntity=%7B%22a%22%3A1%7D" splits into two parts and decodes to
		// {"a":1}; "requestEntity=" and "" give one part because trailing empty strings are
		// dropped, and throw notFound; "a=1&requestEntity=x" gives three parts and throws
		// notOnlyOne; "=x" gives a blank key and throws the key-name error; "=" alone gives zero
		// parts and returns null.
		String[] parts = sourceString.trim().split("=");// 根据网络请求字符串获取其中约定的标识字段
		if (parts.length == 2) {
			if (!parts[0].trim().equals("requestEntity")) {
				throw new IllegalArgumentException(resourceManager.getMessage("FlexRequestEntityDecoder.getJsonString.flexRequestKeyName.error"));
			}
			// Reference.decode undoes percent-encoding as UTF-8, so an '=' inside the JSON must
			// arrive as %3D or the split above sees extra parts.
			requestEntity = Reference.decode(parts[1], CharacterSet.UTF_8);
		} else if (parts.length == 1) {
			throw new IllegalArgumentException(resourceManager.getMessage("FlexRequestEntityDecoder.getJsonString.flexRequestKeyName.notFound"));
		} else if (parts.length > 2) {
			throw new IllegalArgumentException(resourceManager.getMessage("FlexRequestEntityDecoder.getJsonString.flexRequestKeyName.notOnlyOne"));
		}
		return requestEntity;
	}

	/**
	 *
	 * 为保证解码的正确性，url中必须包含且仅包含一个"requestEntity"字段。
	 */
	@Override
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
		BufferedReader br = new BufferedReader(new InputStreamReader(entityStream, "utf-8"));
		String line;
		StringBuffer buffer = new StringBuffer();
		// readLine drops line terminators, so a body spread over several lines is joined with no
		// separators before the key is stripped.
		while ((line = br.readLine()) != null) {
			buffer.append(line);
		}
		String jsonStr = getJsonString(buffer.toString());
		JsonConverter jsonConverter = new JsonConverter();
		try {
			return jsonConverter.to(jsonStr, type);
		} catch (JSONException e) {
			 // Malformed JSON becomes a 400 response; key errors from getJsonString propagate as
			 // IllegalArgumentException.
			 throw new HttpException (Status.CLIENT_ERROR_BAD_REQUEST, resourceManager.getMessage("requestEntity.notValid"), e);
		}
	}

	/**
	 * Set up with the instance before any decode method can run; separate from the parent's
	 * private manager and bound to the "resource/rest" bundle.
	 */
	private ResourceManager resourceManager = new ResourceManager("resource/rest");
}
