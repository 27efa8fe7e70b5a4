/*
 * Keeps one process-wide table from URL suffix to media type string, filled once when the class
 * loads. loadMappings reads every config/rest/UrlpostfixMapping.properties resource visible to the
 * thread context class loader, then loadExtensionMappings adds each resource Tool.listResource
 * returns for the extension path, all through loadMappingFile. getMediaType looks up a suffix as
 * written, getPostfixs searches in the reverse direction, and returnMapping hands out a copy.
 */
package com.torrerio.services.rest.util;

import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.slf4j.cal10n.LocLogger;

/**
 * 请求中Url后缀与MediaType的对应关系
 */
public class UrlpostfixMapping {

    private static final String CONFIG_FILE_PATH = "config/rest/UrlpostfixMapping.properties";

    private static final String EXTENSION_FILE_PATH = "META-INF/extensions/services/urlmapping";

    /**
     * The table is shared by all lookups; ConcurrentHashMap rejects null keys and values, and the
     * null and blank checks in loadMappingFile keep those out.
     */
    private static Map<String, String> mediaTypeMappings = new ConcurrentHashMap<String, String>();

    private static ResourceManager resourceManager = new ResourceManager("resource/rest");

    private static LocLogger logger = LogUtil.getLocLogger(UrlpostfixMapping.class, resourceManager);

    static {
        // The table is filled during class initialization, and nothing here reloads it afterwards.
        loadMappings();
    }


    /**
     * url后缀到MediaType的映射
     *
     * @param urlPostfix
     * @return
     */
    public static String getMediaType(String urlPostfix) {
        if (urlPostfix == null) {
            // A null suffix is rejected here because ConcurrentHashMap.get would otherwise throw
            // NullPointerException.
            throw new IllegalArgumentException(
                    resourceManager.getMessage("UrlpostfixMapping.getMediaType.argument.urlPostfix.null"));
        }
        // The lookup is exact and case-sensitive, so 'JSON' does not find a 'json' key; an unknown
        // suffix returns null.
        return mediaTypeMappings.get(urlPostfix);
    }

    private static void loadMappings() {
        Enumeration<URL> list;
        try {
            list = Thread.currentThread().getContextClassLoader().getResources(CONFIG_FILE_PATH);
            while (list.hasMoreElements()) {
                URL file = list.nextElement();
                loadMappingFile(file);
            }
        } catch (IOException e) {
            logger.warn(resourceManager.getMessage("ioException.message", e.getMessage()));
            // Returning here when getResources fails also skips the extension mappings.
            return;
        }
        loadExtensionMappings();
    }

    /**
     * 加载扩展mapping
     */
    private static void loadExtensionMappings() {
        try {
            // Extension entries load after the main config, so they replace keys already loaded
            // unless a 'system' key is in the table.
            List<URL> list = Tool.listResource(EXTENSION_FILE_PATH);
            for (URL file : list) {
                loadMappingFile(file);
            }
        } catch (IOException e) {
            logger.warn(resourceManager.getMessage("ioException.message", e.getMessage()));
        }
    }

    /**
     * 从文件流中加载mapping到mediaTypeMappings
     *
     * @param file
     */
    private static void loadMappingFile(URL file) {
        InputStream in = null;
        try {
            if (file == null) {
                logger.warn(resourceManager.getMessage("argument.file.null"));
                return;
            }
            in = file.openStream();
            if (in == null) {
                logger.warn(resourceManager.getMessage("newFileInputStream.failed", file.toString()));
                return;
            }
            Properties property = new Properties();
            property.load(in);
            Enumeration<?> keys = property.keys();// 获得所有关键字
            if (keys == null) {
                return;
            }
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (key == null || key.equals("")) {
                    continue;
                }
                String val = property.getProperty(key);
                if (val == null || val.equals("")) {
                    continue;
                }
                // An existing key is overwritten unless some loaded file has defined 'system'.
                // After {system=x, json=a} has loaded, a later json=b is ignored but xml=c is
                // still added.
                if (!mediaTypeMappings.containsKey(key) || !mediaTypeMappings.containsKey("system")) {
                    mediaTypeMappings.put(key, val);
                }
            }
        } catch (IOException e) {
            logger.warn(resourceManager.getMessage("ioException.message", e.getMessage()));
        } finally {
            // The stream is closed quietly on every path, including the early returns above and
            // I/O failures.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * 根据mediaType返回所有的urlPostfix
     *
     * @param mediaType
     * @return
     */
    public static List<String> getPostfixs(String mediaType) {
        if (mediaType == null) {
            throw new IllegalArgumentException(
                    resourceManager.getMessage("UrlpostfixMapping.getPostfixs.argument.mediaType.null"));
        }
        List<String> postfixes = new ArrayList<>();
        // The reverse lookup compares values by exact string equality, results follow the map's
        // iteration order, and a type with no suffix gives an empty list.
        for (Map.Entry<String, String> entry : mediaTypeMappings.entrySet()) {
            if (entry.getValue().equals(mediaType)) {
                postfixes.add(entry.getKey());
            }
        }
        return postfixes;
    }

    /**
     * 获得所有的urlPostfix和mediaType的映射关系
     *
     * @return
     */
    public static Map<String, String> returnMapping() {
        // A snapshot copy is returned, so callers can change it without touching the shared table.
        return new HashMap<>(mediaTypeMappings);
    }
}
