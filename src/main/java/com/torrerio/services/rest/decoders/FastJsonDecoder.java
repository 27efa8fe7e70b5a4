/*
 * Plugs FastJSONUtils into both the JAX-RS body-reader path and the Decoder contract for
 * "application/fastjson" bodies. readFrom reads the whole stream as UTF-8 and hands it to the same
 * parser that toObject uses. The collection methods parse into raw Map, List or Set and do not use
 * the mapping or element-class arguments.
 */
package com.torrerio.services.rest.decoders;

import com.google.common.base.Charsets;
import com.torrerio.services.util.FastJSONUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.restlet.data.MediaType;

@Provider
@Consumes("application/fastjson")
public class FastJsonDecoder extends Decoder implements MessageBodyReader<Object> {

    /**
     * Static, so it already exists when the Decoder constructor calls createSupportedMediaTypes,
     * before this class's instance fields are set.
     */
    private static final MediaType fastJsonMediaType = new MediaType("application/fastjson");

    @Override
    public boolean isReadable(final Class<?> type, final Type genericType, final Annotation[] annotations, final javax.ws.rs.core.MediaType mediaType) {
        // Accepts every type; which requests reach this reader is governed by the @Consumes media
        // type.
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object readFrom(final Class<Object> type, final Type genericType, final Annotation[] annotations, final javax.ws.rs.core.MediaType mediaType, final MultivaluedMap<String, String> httpHeaders, final InputStream entityStream) throws IOException,
            WebApplicationException {
        return FastJSONUtils.parse(IOUtils.toString(entityStream, Charsets.UTF_8), type);
    }

    @Override
    public <T> T toObject(String fastjson, Class<T> type) throws Exception {
        return FastJSONUtils.parse(fastjson, type);
    }

    @Override
    public Map<String, Object> toMap(String fastjson, Map<String, Class> nameClassMapping) {
        // nameClassMapping is not consulted; values come back as the parser builds them.
        return FastJSONUtils.parse(fastjson, Map.class);
    }

    @Override
    public <T> List<T> toList(String fastjson, Class<T> elementClass) throws Exception {
        return FastJSONUtils.parse(fastjson, List.class);
    }

    @Override
    public Set toSet(String fastjson, Class elementClass) throws Exception {
        return FastJSONUtils.parse(fastjson, Set.class);
    }

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        // An immutable one-element list; callers still get a mutable copy from
        // getSupportedMediaTypes.
        return Collections.singletonList(fastJsonMediaType);
    }
}
