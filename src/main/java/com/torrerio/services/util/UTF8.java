package com.torrerio.services.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * UTF-8 URL helpers.
 */
public final class UTF8 {

    private static final String UTF_8 = "UTF-8";

    private UTF8() {
    }

    /**
     * URL-decodes with UTF-8. A '+' stays as it is (it is part of a URL path, not of a form);
     * text that is not well percent-encoded is returned unchanged.
     *
     * @param url encoded URL
     * @return decoded URL, or null for null
     */
    public static String decodeUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            return URLDecoder.decode(url.replace("+", "%2B"), UTF_8);
        } catch (IllegalArgumentException e) {
            return url;
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }
}
