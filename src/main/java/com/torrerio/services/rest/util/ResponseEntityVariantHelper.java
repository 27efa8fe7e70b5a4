/*
 * Builds the Restlet Variant for a response by pairing a media type taken from the request path's
 * suffix with the encodings the client accepts. resolveMediaType reads the suffix of the last path
 * segment and looks it up in the caller's suffix mappings. It falls back to the default type or to
 * an application/<suffix> type. When the mapped type is an image type, shouldReturnImageInfo and
 * getImageMediaType reread the query string through queryStrToMap, so the returnImageInfo and
 * mediaType parameters can replace it. Messages come from a class-wide localized logger and a
 * per-instance resource bundle.
 */
package com.torrerio.services.rest.util;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.rest.commontypes.MediaTypeMappingInfo;
import com.torrerio.services.util.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.Encoding;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.representation.Variant;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * 响应头部帮助类
 */
public class ResponseEntityVariantHelper {
    /**
     * Logger state is shared by all instances, and the static block below builds it once with the
     * JVM default locale.
     */
    private static IMessageConveyor messageConveyor;
    private static LocLoggerFactory loggerFactory;
    private static LocLogger logger;

    static {
        messageConveyor = new MessageConveyor(Locale.getDefault());
        loggerFactory = new LocLoggerFactory(messageConveyor);
        logger = loggerFactory.getLocLogger(ResponseEntityVariantHelper.class);
    }

    /**
     * This holds the localized warning texts; each helper instance loads its own.
     */
    private ResourceManager resourceManager = new ResourceManager("resource/rest");

    /**
     * 从请求数据获得请求数据的可选 variant
     * 
     * @param request
     *            请求数据
     * @param defaultMediaType
     *            无法从url后缀确定时使用的默认 MediaType
     * @param mediaTypeMappings
     *            url后缀与 MediaType 的对应关系
     * @return
     */
    public Variant getPreferedVariant(Request request, MediaType defaultMediaType, List<MediaTypeMappingInfo> mediaTypeMappings) {
        // The media type and the encodings are worked out independently, so a failure in one
        // lookup does not change the other.
        Variant variant = new Variant();
        MediaType mediaType = resolveMediaType(request, defaultMediaType, mediaTypeMappings);
        variant.setMediaType(mediaType);

        List<Encoding> encodings = getAcceptedEncodings(request);
        variant.setEncodings(encodings);

        return variant;
    }

    // 解决客户端请求数据的mediatype
    private MediaType resolveMediaType(Request request, MediaType defaultMediaType, List<MediaTypeMappingInfo> mappings) {
        MediaType mediatype = null;
        String postfix = null;

        // 路径以"].7z"结尾时返回7z的mediaType
        String reqPath = request.getResourceRef().getPath(true);
        // This is checked on the full decoded path before directories are stripped, so a path
        // ending in '].7z' gets application/7z whatever the mappings, default or query parameters
        // say.
        if (reqPath.endsWith("].7z")) {
            mediatype = new MediaType("application/7z");
            return mediatype;
        }

        if (reqPath.indexOf('/') != -1) {
            // Only the last path segment is kept, e.g. '/maps/world.v2/tile' becomes 'tile', so
            // dots in directory names never produce a suffix.
            reqPath = reqPath.substring(reqPath.lastIndexOf('/') + 1);
        }
        if (reqPath != null && reqPath.indexOf('.') != -1) {
            // The suffix is the text after the last dot, e.g. 'tile.json' gives 'json' and
            // 'data.tar.gz' gives 'gz'.
            postfix = reqPath.substring(reqPath.lastIndexOf('.') + 1).trim();
        }

        // 若url后缀为数字（含小数点等字符）也视为无后缀字符串处理，返回defaultMediaType
        if (postfix == null || postfix.equals("") || postfix.matches("^\\d.*")) {
            // For example '/data/1.5' gives the suffix '5', which starts with a digit, so the
            // default is used; a name ending in a dot gives an empty suffix and the same result.
            mediatype = defaultMediaType;
        } else {
            if (mappings != null && mappings.size() > 0) {
                // The first mapping whose trimmed suffix equals the request suffix, ignoring case,
                // wins; any later duplicate is never reached.
                for (int i = 0; i < mappings.size(); i++) {
                    MediaTypeMappingInfo info = mappings.get(i);
                    String poststr = info.getUrlPostfix().trim();
                    if (poststr != null && !poststr.equals("") && poststr.equalsIgnoreCase(postfix)) {
                        mediatype = info.getMediaType();
                        break;
                    }
                }
                // 图像类型。只认特定图像相关参数returnImageInfo
                if (MediaType.IMAGE_ALL.includes(mediatype)) {
                    // The image override runs only when returnImageInfo parses as true; otherwise
                    // the mapped image type is kept.
                    if (shouldReturnImageInfo(request)) {
                        // This becomes null when the query's mediaType value is blank or the
                        // MediaType constructor rejects it, and the application/<suffix> fallback
                        // below then applies.
                        mediatype = getImageMediaType(request, defaultMediaType);
                    }
                }
            } else {
                // Without mappings, every non-numeric suffix ends in the application/<suffix>
                // fallback.
                logger.warn(resourceManager.getMessage("ResponseEntityVariantHelper.getPreferedMediaType.setMappingRelationContent.null"));
            }
            if (mediatype == null) {
                // An unmapped suffix such as 'foo' becomes application/foo, so this branch never
                // returns null.
                mediatype = new MediaType("application/" + postfix);
            }
        }

        return mediatype;
    }

    // 取得客户端接受的编码
    private List<Encoding> getAcceptedEncodings(Request request) {
        List<Encoding> encodings = new ArrayList<Encoding>();
        // Only the metadata of each preference is copied, in the order ClientInfo lists them, and
        // quality values are dropped.
        List<Preference<Encoding>> acceptedEncodings = request.getClientInfo().getAcceptedEncodings();
        for (int i = 0; i < acceptedEncodings.size(); i++) {
            encodings.add(acceptedEncodings.get(i).getMetadata());
        }
        return encodings;
    }

    // 判断是否设置了returnImageInfo参数
    private boolean shouldReturnImageInfo(Request request) {
        boolean flag = false;
        // A request without a query is treated as an empty query, which queryStrToMap turns into
        // an empty map.
        String queryStr = request.getResourceRef().hasQuery() ? request.getResourceRef().getQuery(true) : "";
        Map<String, String> dic = queryStrToMap(queryStr);
        if (dic != null && dic.containsKey("returnImageInfo")) {
            String returnImageInfo = dic.get("returnImageInfo");
            if (returnImageInfo != null && !returnImageInfo.equals("")) {
                returnImageInfo = returnImageInfo.trim();
                try {
                    // Boolean.parseBoolean gives true only for 'true' in any letter case; any
                    // other value leaves the flag false.
                    flag = Boolean.parseBoolean(returnImageInfo);
                } catch (Exception e) {
                    logger.warn(resourceManager.getMessage("ResponseEntityVariantHelper.returnImageInfo.parseArgument.failed"));
                }
            }
        }
        return flag;
    }

    // 若包含了returnImageInfo的参数，取得对应的MediaType相关的类型
    private MediaType getImageMediaType(Request request, MediaType defaultMediaType) {
        MediaType mdiatype = null;
        // The flag is recomputed here instead of being passed in, so the method returns null
        // whenever returnImageInfo is not true.
        boolean returnImageInfo = shouldReturnImageInfo(request);
        String queryStr = request.getResourceRef().hasQuery() ? request.getResourceRef().getQuery(true) : "";
        Map<String, String> dic = queryStrToMap(queryStr);

        if (returnImageInfo) {
            if (dic != null && dic.containsKey("mediaType")) {
                String mediatypeStr = dic.get("mediaType");
                if (mediatypeStr != null && !mediatypeStr.equals("")) {
                    mediatypeStr = mediatypeStr.trim();
                    try {
                        mdiatype = new MediaType(mediatypeStr);
                    } catch (Exception e) {
                        logger.warn(resourceManager.getMessage("ResponseEntityVariantHelper.getImageInfoMeidaType.parseArgument.failed"));
                    }
                }
            } else {
                // With returnImageInfo true but no mediaType parameter, the caller's default type
                // replaces the image type.
                mdiatype = defaultMediaType;
            }
        }
        return mdiatype;
    }

    /**
     * The raw query is split on '&' and then on '=' without URL decoding, and a pair is kept only
     * if it splits into exactly two parts, e.g. 'a=1&b=&c=2=3' gives {a=1}. A repeated key keeps
     * its last value, and an empty or '='-free query gives an empty map, never null.
     */
    public static Map<String, String> queryStrToMap(String queryStr) {
        Map<String, String> result = new HashMap<String, String>();

        if (queryStr == null || queryStr.equals("") || queryStr.indexOf('=') == -1) {
            return result;
        }

        String queried[] = queryStr.split("&");
        for (int i = 0; i < queried.length; i++) {
            String pair = queried[i];
            if (pair == null || pair.equals("") || pair.indexOf('=') == -1) {
                continue;
            }
            String pairs[] = pair.split("=");
            if (pairs.length == 2) {
                result.put(pairs[0], pairs[1]);
            }
        }
        return result;
    }

}
