/*
 * Keeps an ordered, append-only list of resource configs, with lookups by implementation class and
 * by config ID. Nulls are dropped on add. Lookups scan in insertion order, so when duplicates
 * exist the first one added is returned.
 */
package com.torrerio.services.rest.commontypes;

import java.util.ArrayList;
import java.util.List;

/**
 * 资源配置列表，可按资源实现类或配置 ID 查找配置。
 */
public class ResourceConfigList {

    private final List<ResourceConfig> configs = new ArrayList<ResourceConfig>();

    /**
     * 添加一个资源配置，null 被忽略。
     */
    public void add(ResourceConfig config) {
        if (config != null) {
            configs.add(config);
        }
    }

    /**
     * 添加另一个列表中的全部资源配置，null 被忽略。
     */
    public void add(ResourceConfigList list) {
        if (list != null) {
            // Copies the references from the other list; adding a list to itself doubles its
            // entries.
            configs.addAll(list.configs);
        }
    }

    public ResourceConfig get(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..size()-1.
        return configs.get(index);
    }

    public int size() {
        return configs.size();
    }

    /**
     * 返回实现类为指定类的第一个资源配置，没有时返回 null。
     */
    public ResourceConfig findResourceConfigByClass(Class clazz) {
        List<ResourceConfig> found = findAllResourceConfigByClass(clazz);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * 返回实现类为指定类的全部资源配置（一个类可对应多个配置）。配置的实现类名与该类的类名相同才算匹配，子类不匹配父类的配置。
     */
    public List<ResourceConfig> findAllResourceConfigByClass(Class clazz) {
        List<ResourceConfig> result = new ArrayList<ResourceConfig>();
        if (clazz == null) {
            return result;
        }
        String className = clazz.getName();
        for (ResourceConfig config : configs) {
            String impl = config.getResourceImpl();
            // Trimming tolerates surrounding whitespace in the stored name; a null impl never
            // matches.
            if (impl != null && impl.trim().equals(className)) {
                result.add(config);
            }
        }
        return result;
    }

    /**
     * 返回指定配置 ID 的资源配置，没有时返回 null。
     */
    public ResourceConfig findResourceConfigByID(String configID) {
        if (configID == null) {
            return null;
        }
        for (ResourceConfig config : configs) {
            // equals is called on the argument, so configs with a null ID are skipped rather than
            // failing.
            if (configID.equals(config.getConfigID())) {
                return config;
            }
        }
        return null;
    }
}
