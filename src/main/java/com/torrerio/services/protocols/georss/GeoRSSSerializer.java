package com.torrerio.services.protocols.georss;

import java.io.Writer;

/**
 * 将 GeoRSS 对象写为 GeoRSS XML。
 */
public interface GeoRSSSerializer {

    /**
     * 将 geoRSSObject 写为 GeoRSS XML。
     */
    void serialize(GeoRSSObject geoRSSObject, Writer writer);
}
