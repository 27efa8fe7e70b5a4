package com.torrerio.services.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * fastjson (de)serialization of the fastjson codecs and the repositories.
 * <p>
 * Text written with class names ("@type") is read back into those classes when they belong to the
 * product ("com.torrerio." packages) or are fastjson's own known types.
 */
public final class FastJSONUtils {

    private static final ParserConfig PARSER_CONFIG = new ParserConfig();

    static {
        PARSER_CONFIG.addAccept("com.torrerio.");
    }

    private FastJSONUtils() {
    }

    /**
     * @param text fastjson text
     * @param clazz target class
     * @return the object, or null for null text
     */
    public static <T> T parse(String text, Class<T> clazz) {
        if (text == null) {
            return null;
        }
        return JSON.parseObject(text, clazz, PARSER_CONFIG);
    }

    /**
     * @param obj object
     * @return its fastjson text
     */
    public static String toFastJson(Object obj) {
        return toFastJson(obj, false);
    }

    /**
     * @param obj object
     * @param writeClassName whether to write the class names ("@type") so that {@link #parse} restores them
     * @return its fastjson text
     */
    public static String toFastJson(Object obj, boolean writeClassName) {
        if (writeClassName) {
            return JSON.toJSONString(obj, SerializerFeature.WriteClassName);
        }
        return JSON.toJSONString(obj);
    }
}
