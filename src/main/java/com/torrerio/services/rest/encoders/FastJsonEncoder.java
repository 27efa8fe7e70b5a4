/*
 * Serializes any object to text with FastJSONUtils.toFastJson and serves two pipelines. As a
 * Restlet encoder, toRepresentation wraps the text in a UTF-8 StringRepresentation; as a JAX-RS
 * MessageBodyWriter, writeTo writes the same text as UTF-8 bytes to the entity stream. Both paths
 * go through the single serialize helper, so the same object gives the same text on either path.
 */
package com.torrerio.services.rest.encoders;

import com.torrerio.services.util.FastJSONUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

@Provider
@Produces("application/fastjson")
public class FastJsonEncoder extends Encoder implements MessageBodyWriter<Object> {

    private final static MediaType fastJsonMediaType = new MediaType("application/fastjson");

    @Override
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType) {
        // Returning -1 tells the JAX-RS runtime that the length is not known in advance.
        return -1;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType) {
        // Every Java type is accepted; only the @Produces value limits which responses reach this
        // writer.
        return true;
    }

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        return Collections.singletonList(fastJsonMediaType);
    }

    @Override
    public Representation toRepresentation(MediaType mediaType, Object resultObj) {
        String str = serialize(resultObj);
        // The mediaType argument is ignored, so the result is always labelled
        // application/fastjson.
        StringRepresentation representation = new StringRepresentation(str, fastJsonMediaType);
        representation.setCharacterSet(CharacterSet.UTF_8);
        return representation;
    }

    @Override
    public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        String str= serialize(t);
        // No headers are set here, and IOUtils.write leaves the entity stream open after writing
        // the bytes.
        IOUtils.write(str.getBytes("utf-8"), entityStream);
    }

    private static String serialize(Object t) {
        return FastJSONUtils.toFastJson(t);
    }
}
