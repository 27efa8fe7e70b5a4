/*
 * Advertises only application/rjson and turns on indenting for the JSON representation its parent
 * encoder produces.
 */
package com.torrerio.services.rest.encoders;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;

/**
 * 可读 Json（application/rjson）编码器：缩进排版的 Json 文本，GET 请求时以 text/plain 返回。
 */
public class RJsonEncoder extends JsonEncoder {

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        List<MediaType> mediaTypes = new ArrayList<MediaType>();
        // Replaces the parent's media types rather than adding to them, so this encoder matches
        // only application/rjson.
        mediaTypes.add(new MediaType("application/rjson"));
        return mediaTypes;
    }

    @Override
    public Representation toRepresentation(MediaType mediaType, Object resultObj) {
        Representation representation = super.toRepresentation(mediaType, resultObj);
        // Any other representation kind from the parent is returned unchanged, without indenting.
        if (representation instanceof JsonRepresentation) {
            ((JsonRepresentation) representation).setIndenting(isindent());
        }
        return representation;
    }

    @Override
    protected boolean isindent() {
        return true;
    }
}
