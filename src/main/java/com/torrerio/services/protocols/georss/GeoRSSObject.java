package com.torrerio.services.protocols.georss;

/**
 * 以 GeoRSS 格式输出的资源内容。
 */
public class GeoRSSObject {

    /**
     * 要输出的对象，其类型决定所用的 {@link GeoRSSSerializer}。
     */
    public Object value;
}
