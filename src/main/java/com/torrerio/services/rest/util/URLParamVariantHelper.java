package com.torrerio.services.rest.util;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.representation.Variant;

/**
 * URL 参数帮助类：确定 URL 参数值的编码类型（variant），用于选择解码器。URL 参数值按 JSON 编码，
 * 如 ?ids=[1,2]、?point={"x":1,"y":2}。
 */
public class URLParamVariantHelper {

    /**
     * @param request 请求
     * @return URL 参数值的 variant（application/json）
     */
    public Variant getURLParamVariant(Request request) {
        return new Variant(MediaType.APPLICATION_JSON);
    }
}
