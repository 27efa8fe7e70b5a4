/*
 * Passes an InputStream result straight into a Restlet InputRepresentation labelled with the
 * requested media type.
 */
package com.torrerio.services.rest.encoders;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;

/**
 * 流编码器：把输入流形式的资源内容（如静态文件）按请求的媒体类型原样输出。
 * 支持任意媒体类型，只作为资源的扩展编码器使用（如静态文件资源）。
 */
public class StreamEncoder extends Encoder {

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        List<MediaType> mediaTypes = new ArrayList<MediaType>();
        // MediaType.ALL lets it accept any requested type.
        mediaTypes.add(MediaType.ALL);
        return mediaTypes;
    }

    @Override
    public Representation toRepresentation(MediaType mediaType, Object resultObj) {
        if (resultObj instanceof InputStream) {
            return new InputRepresentation((InputStream) resultObj, mediaType);
        }
        // A result that is not an InputStream yields null instead of an error.
        return null;
    }
}
