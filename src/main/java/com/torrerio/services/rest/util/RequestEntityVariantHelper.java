/*
 * Chooses the media type used to pick a decoder for a request body: the entity's own type, except
 * that a missing request, entity or type, form-encoded bodies and plain text all count as JSON.
 */
package com.torrerio.services.rest.util;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.Variant;

/**
 * 请求实体帮助类：确定请求实体的数据类型（variant），用于选择解码器。
 */
public class RequestEntityVariantHelper {

    /**
     * 请求实体声明了数据类型时用其类型；未声明，或是表单、纯文本（如 curl -d 发送的 JSON）时按 JSON 处理。
     *
     * @param request 请求
     * @return 请求实体的 variant
     */
    public Variant getRequestEntityVariant(Request request) {
        MediaType mediaType = null;
        Representation entity = request == null ? null : request.getEntity();
        if (entity != null) {
            mediaType = entity.getMediaType();
        }
        // The true flag ignores media-type parameters, so "text/plain; charset=UTF-8" also maps to
        // JSON.
        if (mediaType == null || MediaType.APPLICATION_WWW_FORM.equals(mediaType, true)
                || MediaType.TEXT_PLAIN.equals(mediaType, true)) {
            mediaType = MediaType.APPLICATION_JSON;
        }
        return new Variant(mediaType);
    }
}
