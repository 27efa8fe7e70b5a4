package com.torrerio.services.rest.commontypes;

import org.restlet.data.MediaType;

/**
 * URL 后缀与媒体类型的对应关系，如 json 对应 application/json。
 */
public class MediaTypeMappingInfo {

    private String urlPostfix;
    private MediaType mediaType;

    /**
     * @param urlPostfix URL 后缀，如 "json"。
     * @param mediaTypeName 媒体类型名称，如 "application/json"。
     */
    public MediaTypeMappingInfo(String urlPostfix, String mediaTypeName) {
        this.urlPostfix = urlPostfix;
        this.mediaType = MediaType.valueOf(mediaTypeName);
    }

    public String getUrlPostfix() {
        return urlPostfix;
    }

    public MediaType getMediaType() {
        return mediaType;
    }
}
