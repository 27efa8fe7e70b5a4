/*
 * Defines the shared contract for turning request text into Java objects, maps, lists and sets,
 * together with the media types each format accepts. Subclasses supply those types through
 * createSupportedMediaTypes; the constructor calls it once, getSupportedMediaTypes retries while
 * the result is null, and isDecoderAllow matches an incoming type against that list.
 */
package com.torrerio.services.rest.decoders;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.data.MediaType;

public abstract class Decoder {
    private List<MediaType> supportedMediaTypes;

    /**
     * Runs before subclass field initialisers, so createSupportedMediaTypes can rely only on
     * static state at this point.
     */
    public Decoder() {
        this.supportedMediaTypes = createSupportedMediaTypes();
    }

    /**
     * Returns a fresh copy on each call, so callers may change it without touching the stored
     * list, even when a subclass returned an immutable one; null only while the subclass supplies
     * null.
     */
    public List<MediaType> getSupportedMediaTypes() {
        List<MediaType> list = null;
        if (this.supportedMediaTypes == null) {
            this.supportedMediaTypes = createSupportedMediaTypes();
        }
        if (this.supportedMediaTypes != null) {
            list = new ArrayList<MediaType>();
            for (MediaType mediaType : supportedMediaTypes) {
                list.add(mediaType);
            }
        }
        return list;
    }

    /**
     * True when the type equals any supported entry; null input or an empty list gives false.
     */
    public boolean isDecoderAllow(MediaType acceptType) {
        boolean isAllow = false;
        if (acceptType != null && getSupportedMediaTypes() != null && getSupportedMediaTypes().size() > 0) {
            for (int i = 0; i < getSupportedMediaTypes().size(); i++) {
                if (acceptType.equals(getSupportedMediaTypes().get(i))) {
                    isAllow = true;
                }
            }
        }
        return isAllow;
    }

    public abstract <T> T toObject(String plainText, Class<T> type) throws Exception;

    public abstract Map<String, Object> toMap(String plainText, Map<String, Class> nameClassMapping);

    public abstract <T> List<T> toList(String plainText, Class<T> elementClass) throws Exception;

    public abstract Set toSet(String plainText, Class elementClass) throws Exception;

    protected abstract List<MediaType> createSupportedMediaTypes();

}
