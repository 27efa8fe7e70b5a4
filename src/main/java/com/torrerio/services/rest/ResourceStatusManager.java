package com.torrerio.services.rest;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 资源状态管理器，按资源 URI 记录资源的最近修改时间。
 */
public class ResourceStatusManager {

    private final Map<String, Date> modifiedDates = new ConcurrentHashMap<String, Date>();

    /**
     * 记录资源的最近修改时间，date 为 null 时清除记录。
     *
     * @param uri 资源的 URI。
     * @param date 最近修改时间。
     */
    public void setResourceStatusModifier(String uri, Date date) {
        if (uri == null) {
            return;
        }
        if (date == null) {
            modifiedDates.remove(uri);
        } else {
            modifiedDates.put(uri, date);
        }
    }
}
