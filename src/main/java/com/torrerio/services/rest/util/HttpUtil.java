package com.torrerio.services.rest.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Request;
import org.restlet.data.ClientInfo;
import org.restlet.data.Form;
import org.restlet.data.Language;
import org.restlet.data.Preference;

import com.torrerio.services.InterfaceContext;
import com.torrerio.services.rest.commontypes.ChildResourceInfo;
import com.torrerio.services.rest.commontypes.ResourceConfig;
import com.torrerio.services.rest.commontypes.ResourceConfigList;

/**
 * HTTP helpers shared by the Restlet and the JAX-RS stacks: URL parameters, hold time, debug and Flex
 * flags, user and language of a request, breadcrumbs, and the InterfaceContext kept per servlet.
 */
public final class HttpUtil {

    /**
     * Name of the cookie that carries the language the client wants.
     */
    private static final String LANGUAGE_COOKIE_NAME = "language";

    private static final String INTERFACE_CONTEXT_KEY_SUFFIX = "InterfaceContext";

    private static final String FLEX_MEDIA_TYPE = "application/flex";

    private static final String DEFAULT_ACCEPT_MEDIA_TYPE = "text/html";

    private HttpUtil() {
    }

    /**
     * Parses a raw query string, decoding names and values with UTF-8.
     *
     * @param queryString query string without '?' (may be null)
     * @return name -> value (mutable; a repeated name keeps its last value)
     */
    public static Map<String, String> getURLParameters(String queryString) {
        return getURLParameters(queryString, true);
    }

    /**
     * Parses a raw query string.
     *
     * @param queryString query string without '?' (may be null)
     * @param decode whether names and values are URL-decoded with UTF-8
     * @return name -> value (mutable; a repeated name keeps its last value)
     */
    public static Map<String, String> getURLParameters(String queryString, boolean decode) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (queryString == null || queryString.length() == 0) {
            return result;
        }
        String query = queryString.startsWith("?") ? queryString.substring(1) : queryString;
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            if (decode) {
                name = decode(name);
                value = decode(value);
            }
            if (name.length() > 0) {
                result.put(name, value);
            }
        }
        return result;
    }

    /**
     * Parses the query string and adds the parameters carried by the entity of a POST that stands for a
     * GET: form-encoded text ("a=1&amp;b=2") or a JSON object ({"a":1,"b":[2]}, values kept as JSON text).
     * The entity's parameters win over the query's.
     *
     * @param queryString query string (may be null)
     * @param entityText entity text (may be null)
     * @return name -> value (mutable)
     */
    public static Map<String, String> getURLParameters(String queryString, String entityText) {
        Map<String, String> result = getURLParameters(queryString);
        if (entityText == null || entityText.trim().length() == 0) {
            return result;
        }
        String text = entityText.trim();
        if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                for (String key : json.keySet()) {
                    Object value = json.get(key);
                    result.put(key, value == JSONObject.NULL ? null : value.toString());
                }
                return result;
            } catch (JSONException e) {
                // not JSON: read it as form-encoded text
            }
        }
        result.putAll(getURLParameters(text));
        return result;
    }

    /**
     * Hold time of a temporary result: the request's "holdTime" parameter (minutes) when it is a positive
     * number, capped at {@link RestConstants#MAX_HOLD_TIME}; else the default.
     *
     * @param defaultHoldTime default hold time in minutes
     * @param urlParameters URL parameters (may be null)
     * @return hold time in minutes
     */
    public static double getTempObjHoldTime(double defaultHoldTime, Map<String, String> urlParameters) {
        if (urlParameters == null) {
            return defaultHoldTime;
        }
        Object value = urlParameters.get(RestConstants.HOLDTIMEPARAMNAME);
        if (value == null) {
            return defaultHoldTime;
        }
        double holdTime;
        try {
            holdTime = Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultHoldTime;
        }
        if (Double.isNaN(holdTime) || holdTime <= 0) {
            return defaultHoldTime;
        }
        return Math.min(holdTime, RestConstants.MAX_HOLD_TIME);
    }

    /**
     * @param request Restlet request
     * @return true when its query holds debug=true (case ignored)
     */
    public static boolean isCurrentRequestDebug(Request request) {
        return "true".equalsIgnoreCase(getQueryValue(request, RestConstants.DEBUGPARAMNAME));
    }

    /**
     * @param request Restlet request
     * @return true when it comes from a Flex client: flexAgent=true in its query, or an application/flex entity
     */
    public static boolean isFlexClient(Request request) {
        if (request == null) {
            return false;
        }
        if ("true".equalsIgnoreCase(getQueryValue(request, RestConstants.FLEXAGENTPARAMNAME))) {
            return true;
        }
        return request.getEntity() != null && request.getEntity().getMediaType() != null
                && FLEX_MEDIA_TYPE.equals(request.getEntity().getMediaType().getName());
    }

    /**
     * @param request Restlet request
     * @return the user name set on the request ("currentUserName" attribute) or its authenticated user, else null
     */
    public static String getCurrentUserName(Request request) {
        if (request == null) {
            return null;
        }
        Object name = request.getAttributes().get(RestConstants.CURRENT_USERNAME_ATTRIBUTE_NAME);
        if (name != null) {
            return name.toString();
        }
        ClientInfo clientInfo = request.getClientInfo();
        if (clientInfo != null && clientInfo.getUser() != null) {
            return clientInfo.getUser().getIdentifier();
        }
        return null;
    }

    /**
     * @param request servlet request
     * @return the user name set on the request ("currentUserName" attribute) or its remote user, else null
     */
    public static String getCurrentUserName(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        Object name = request.getAttribute(RestConstants.CURRENT_USERNAME_ATTRIBUTE_NAME);
        if (name != null) {
            return name.toString();
        }
        return request.getRemoteUser();
    }

    /**
     * @param request Restlet request
     * @return the language of the "language" cookie, else the best one of Accept-Language, else the default locale's
     */
    public static String getExpectedLanguage(Request request) {
        if (request == null) {
            return Locale.getDefault().getLanguage();
        }
        String cookie = request.getCookies().getFirstValue(LANGUAGE_COOKIE_NAME);
        if (cookie != null && cookie.trim().length() > 0) {
            return cookie.trim();
        }
        Preference<Language> best = null;
        for (Preference<Language> preference : request.getClientInfo().getAcceptedLanguages()) {
            Language language = preference.getMetadata();
            if (language == null || Language.ALL.equals(language) || preference.getQuality() <= 0) {
                continue;
            }
            if (best == null || preference.getQuality() > best.getQuality()) {
                best = preference;
            }
        }
        return best != null ? best.getMetadata().getName() : Locale.getDefault().getLanguage();
    }

    /**
     * @param request servlet request
     * @return the language of the "language" cookie, else the request's preferred locale (Accept-Language)
     */
    public static String getExpectedLanguage(HttpServletRequest request) {
        if (request == null) {
            return Locale.getDefault().getLanguage();
        }
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (LANGUAGE_COOKIE_NAME.equals(cookie.getName()) && cookie.getValue() != null
                        && cookie.getValue().trim().length() > 0) {
                    return cookie.getValue().trim();
                }
            }
        }
        Locale locale = request.getLocale();
        if (locale == null || locale.getLanguage().length() == 0) {
            return Locale.getDefault().getLanguage();
        }
        return locale.toLanguageTag();
    }

    /**
     * @param language language code or tag ("en", "zh-cn", "ja_JP")
     * @return its Locale, or the default locale for none
     */
    public static Locale getLocaleByLanguage(String language) {
        if (language == null || language.trim().length() == 0) {
            return Locale.getDefault();
        }
        Locale locale = Locale.forLanguageTag(language.trim().replace('_', '-'));
        return locale.getLanguage().length() == 0 ? Locale.getDefault() : locale;
    }

    /**
     * @param request servlet request
     * @return the first media type of its Accept header (without parameters), text/html when there is none or any
     */
    public static String getAcceptMediaType(HttpServletRequest request) {
        String accept = request == null ? null : request.getHeader(RestConstants.ACCEPT_HEAD_NAME);
        if (accept == null) {
            return DEFAULT_ACCEPT_MEDIA_TYPE;
        }
        String first = accept.split(",")[0];
        int index = first.indexOf(';');
        if (index >= 0) {
            first = first.substring(0, index);
        }
        first = first.trim();
        if (first.length() == 0 || first.contains("*")) {
            return DEFAULT_ACCEPT_MEDIA_TYPE;
        }
        return first;
    }

    /**
     * @param id servlet id
     * @param servletContext servlet context
     * @return the InterfaceContext kept for that servlet (attribute id + "InterfaceContext"), or null
     */
    public static InterfaceContext getInterfaceContext(String id, ServletContext servletContext) {
        if (servletContext == null) {
            return null;
        }
        Object obj = servletContext.getAttribute(id + INTERFACE_CONTEXT_KEY_SUFFIX);
        return obj instanceof InterfaceContext ? (InterfaceContext) obj : null;
    }

    /**
     * Keeps the InterfaceContext of a servlet in the servlet context (attribute id + "InterfaceContext").
     *
     * @param id servlet id
     * @param interfaceContext the context; null removes it
     * @param servletContext servlet context
     */
    public static void setInterfaceContext(String id, InterfaceContext interfaceContext, ServletContext servletContext) {
        if (servletContext == null) {
            return;
        }
        if (interfaceContext == null) {
            servletContext.removeAttribute(id + INTERFACE_CONTEXT_KEY_SUFFIX);
        } else {
            servletContext.setAttribute(id + INTERFACE_CONTEXT_KEY_SUFFIX, interfaceContext);
        }
    }

    /**
     * @param childResourceInfos child infos (may be null)
     * @return a new list sorted by name (case ignored, nameless ones last)
     */
    public static List<ChildResourceInfo> sortChildResourceInfos(List<ChildResourceInfo> childResourceInfos) {
        if (childResourceInfos == null) {
            return null;
        }
        List<ChildResourceInfo> result = new ArrayList<ChildResourceInfo>(childResourceInfos);
        Collections.sort(result, new Comparator<ChildResourceInfo>() {
            @Override
            public int compare(ChildResourceInfo a, ChildResourceInfo b) {
                String nameA = a == null ? null : a.name;
                String nameB = b == null ? null : b.name;
                if (nameA == null || nameB == null) {
                    return nameA == null ? (nameB == null ? 0 : 1) : -1;
                }
                int order = nameA.compareToIgnoreCase(nameB);
                return order != 0 ? order : nameA.compareTo(nameB);
            }
        });
        return result;
    }

    /**
     * Infos of the resources above the current one, from the root down to its parent (breadcrumb). Each
     * gets the config id and type of the resource config whose URL template matches its path.
     *
     * @param resourceClass class of the current resource
     * @param url URL of the current resource
     * @param rootPath root path of the service ("/rest", or the full root URL)
     * @param configs all resource configs (may be null)
     * @return the ancestors' infos (empty for the root itself or a URL outside the root)
     */
    @SuppressWarnings("rawtypes")
    public static List<ChildResourceInfo> getParentResourceInfos(Class resourceClass, String url, String rootPath,
            ResourceConfigList configs) {
        List<ChildResourceInfo> result = new ArrayList<ChildResourceInfo>();
        if (url == null || rootPath == null) {
            return result;
        }
        String root = rootPath.endsWith("/") ? rootPath.substring(0, rootPath.length() - 1) : rootPath;
        String current = url;
        int queryIndex = current.indexOf('?');
        if (queryIndex >= 0) {
            current = current.substring(0, queryIndex);
        }
        while (current.endsWith("/")) {
            current = current.substring(0, current.length() - 1);
        }
        int searchFrom = 0;
        int schemeIndex = current.indexOf("://");
        if (schemeIndex >= 0 && !root.contains("://")) {
            searchFrom = current.indexOf('/', schemeIndex + 3);
            if (searchFrom < 0) {
                return result;
            }
        }
        int rootIndex = current.indexOf(root, searchFrom);
        if (rootIndex < 0) {
            return result;
        }
        String rootUrl = current.substring(0, rootIndex + root.length());
        String[] segments = current.substring(rootUrl.length()).split("/");
        List<String> names = new ArrayList<String>();
        for (String segment : segments) {
            if (segment.length() > 0) {
                names.add(segment);
            }
        }
        if (names.isEmpty()) {
            return result;
        }
        String path = rootUrl;
        String relativePath = "";
        result.add(createParentInfo(rootUrl.substring(rootUrl.lastIndexOf('/') + 1), path, "/", configs));
        for (int i = 0; i < names.size() - 1; i++) {
            path = path + "/" + names.get(i);
            relativePath = relativePath + "/" + names.get(i);
            result.add(createParentInfo(names.get(i), path, relativePath, configs));
        }
        return result;
    }

    private static ChildResourceInfo createParentInfo(String name, String path, String relativePath,
            ResourceConfigList configs) {
        ChildResourceInfo info = new ChildResourceInfo();
        info.name = name;
        info.path = path;
        ResourceConfig config = findConfigByPath(relativePath, configs);
        if (config != null) {
            info.resourceConfigID = config.getConfigID();
            info.resourceType = config.getResourceType();
        }
        return info;
    }

    private static ResourceConfig findConfigByPath(String relativePath, ResourceConfigList configs) {
        if (configs == null) {
            return null;
        }
        for (int i = 0; i < configs.size(); i++) {
            ResourceConfig config = configs.get(i);
            if (config == null || config.getUrlTemplates() == null) {
                continue;
            }
            for (String template : config.getUrlTemplates()) {
                if (template != null && templateMatches(template.trim(), relativePath)) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Whether a URL template ("/maps/{mapName}") matches a path; each {variable} stands for one segment.
     */
    private static boolean templateMatches(String template, String path) {
        StringBuilder regex = new StringBuilder();
        int start = 0;
        while (start < template.length()) {
            int open = template.indexOf('{', start);
            int close = open < 0 ? -1 : template.indexOf('}', open);
            if (open < 0 || close < 0) {
                regex.append(Pattern.quote(template.substring(start)));
                break;
            }
            if (open > start) {
                regex.append(Pattern.quote(template.substring(start, open)));
            }
            regex.append("[^/]+");
            start = close + 1;
        }
        String normalized = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return Pattern.matches(regex.toString() + "/?", normalized);
    }

    private static String getQueryValue(Request request, String name) {
        if (request == null || request.getResourceRef() == null) {
            return null;
        }
        Form form = request.getResourceRef().getQueryAsForm();
        return form == null ? null : form.getFirstValue(name);
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException e) {
            return text;
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
