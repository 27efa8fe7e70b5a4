package com.torrerio.services.rest.encoders;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

/**
 * 资源对象编码器。
 */
public abstract class Encoder {
    /**
     * 支持的 MediaType
     */
    private List<MediaType> supportedMediaTypes = createSupportedMediaTypes();

    /**
     * @return 支持的MediaType的副本。getSupportedMediaTypes <b> 不 </b>使用synchronized进行同步.
     */
    public List<MediaType> getSupportedMediaTypes() {
        // Stays null only when createSupportedMediaTypes returns null. Otherwise every call builds
        // a new list, so callers may change it without touching this encoder's own list.
        List<MediaType> copy = null;
        // Rebuilds the list when the field is null. This is not synchronized, so concurrent first
        // calls may each build one.
        if (supportedMediaTypes == null) {
            supportedMediaTypes = createSupportedMediaTypes();
        }
        if (supportedMediaTypes != null) {
            copy = new ArrayList<MediaType>();
            for (MediaType mediaType : supportedMediaTypes) {
                copy.add(mediaType);
            }
        }
        return copy;
    }


    /**
     * <p>
     * <strong> NOTE: </strong><br>
     * (1) Mediatype <code>*&#47;*</code> 被认为支持所有MediaType，<br>
     * (2) Mediatype <code>image/*</code> 被认为支持所有图片MediaType<br>
     * (3) Mediatype <code>text/*+xml</code> 被认为支持主类型为text且子类型以+xml结尾的MediaType
     * </p>
     *
     * @param encodeMediaType 需要编码的MediaType，为null时返回false。
     * @return 给定的MediaType是否可以由本编码器完成编码，即为本编码器所支持，如果可以则返回true，否则返回false。
     */
    public boolean isEncodeAllow(MediaType encodeMediaType) {
        boolean result = false;
        List<MediaType> mediaTypes = getSupportedMediaTypes();
        if (encodeMediaType != null && mediaTypes != null && !mediaTypes.isEmpty()) {
            for (MediaType supportedMediaType : mediaTypes) {
                // A match against any one supported type is enough; the loop stops at the first
                // hit.
                if (isTypeMatch(supportedMediaType, encodeMediaType)
                        || isSameType(supportedMediaType, encodeMediaType)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 判断两个MediaType的主类型和子类型是否都相同。
     *
     * @param mediaType1 需要编码的MediaType
     * @param mediaType2 目标MediaType
     * @return 主类型和子类型都相同则返回true，否则返回false。
     */
    private static boolean isSameType(MediaType mediaType1, MediaType mediaType2) {
        if (mediaType1.getMainType().equals(mediaType2.getMainType())
                && mediaType1.getSubType().equals(mediaType2.getSubType())) {
            return true;
        }

        return false;
    }

    /**
     * <p>
     * (1) Mediatype <code>*&#47;*</code> 被认为支持所有MediaType，<br>
     * (2) Mediatype <code>image/*</code> 被认为支持所有图片MediaType<br>
     * (3) 子类型为 <code>*+xxx</code> 时，被认为支持主类型相同且子类型以 <code>+xxx</code> 结尾的MediaType<br>
     * <code>null</code> 值的目标MediaType被认为总能匹配。
     * </p>
     *
     * @param mediaType1 需要编码的MediaType
     * @param mediaType2 目标MediaType
     * @return MediaType 是否被匹配,即类型是否兼容，如果兼容则返回ture，否则返回false。
     */
    private static boolean isTypeMatch(MediaType mediaType1, MediaType mediaType2) {
        boolean result = isSameType(mediaType1, MediaType.ALL) || mediaType2 == null || isSameType(mediaType1, mediaType2);
        //子类型不同，需要重新判断
        if (!result && mediaType1.getMainType().equals(mediaType2.getMainType())) {
            if (mediaType1.getSubType().equals(mediaType2.getSubType())) {
                result = true;
            } else if (mediaType1.getSubType().equals("*")) {
                result = true;
            } else if (mediaType1.getSubType().startsWith("*+") && mediaType2.getSubType().endsWith(mediaType1.getSubType().substring(2))) {
                result = true;
            }

        }
        return result;
    }

    /**
     * Called from Encoder's field initializer, before subclass instance fields are set.
     * Implementations may use constants or static fields, but not their own instance fields.
     */
    protected abstract List<MediaType> createSupportedMediaTypes();

    /**
     * 将资源对象编码为 Representation。
     *
     * @param mediaType  Mediatype.
     * @param resultObj 资源实例
     * @return Representation
     */
    public abstract Representation toRepresentation(MediaType mediaType, Object resultObj);
}
