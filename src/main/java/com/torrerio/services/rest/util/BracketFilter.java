/*
 * Percent-encodes square and curly brackets in the request path before routing continues, so URL
 * templates can match paths sent with raw brackets.
 */
package com.torrerio.services.rest.util;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Reference;
import org.restlet.routing.Filter;

/**
 * 括号过滤器：客户端常把 [ ] { } 不编码直接写进 URL（如 /maps/World[1].json、?ids=[1,2]）。
 * 这些字符不属于 URI 路径段的合法字符，不编码时资源的 URL 模板匹配不上请求路径。
 * 本过滤器在路由之前把请求路径中的这些字符按 UTF-8 百分号编码，资源读取时照常解码。
 */
public class BracketFilter extends Filter {

    private static final String BRACKETS = "[]{}";

    public BracketFilter(Context context) {
        super(context);
    }

    @Override
    protected int beforeHandle(Request request, Response response) {
        Reference ref = request.getResourceRef();
        if (ref != null && ref.getPath() != null) {
            String path = ref.getPath();
            String encodedPath = encodeBrackets(path);
            // The path is reset only when encoding changed it, which leaves the reference
            // untouched for bracket-free requests.
            if (!encodedPath.equals(path)) {
                ref.setPath(encodedPath);
            }
        }
        return CONTINUE;
    }

    /**
     * @param text 文本
     * @return [ ] { } 被百分号编码后的文本
     */
    static String encodeBrackets(String text) {
        StringBuilder builder = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (BRACKETS.indexOf(c) != -1) {
                // The builder is created at the first bracket, with the prefix copied in. A path
                // with no brackets is returned as the same string without copying. For example,
                // "a[1]" becomes "a%5B1%5D".
                if (builder == null) {
                    builder = new StringBuilder(text.substring(0, i));
                }
                builder.append(Reference.encode(String.valueOf(c)));
            } else if (builder != null) {
                builder.append(c);
            }
        }
        return builder == null ? text : builder.toString();
    }
}
