/*
 * Describes one REST resource and can be filled by the seven-argument constructor or by the
 * setters. ResourceConfigList searches these by implementation class name or config ID. The URL
 * template list is the one field kept non-null: the constructor and the setter both replace null
 * with a new empty list, so callers may iterate it without a check. Array and list arguments are
 * stored by reference, so later changes by the caller show through.
 */
package com.torrerio.services.rest.commontypes;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个 REST 资源的配置：配置 ID、资源类型、URL 模板、实现类、扩展编码器/解码器和 HTTP 请求处理器。
 * 属性名即 Resources.xml 中的元素名。
 */
public class ResourceConfig {

    private String configID;
    private ResourceType resourceType;
    /**
     * Starts as an empty list, so the no-argument constructor also leaves it non-null.
     */
    private List<String> urlTemplates = new ArrayList<String>();
    /**
     * ResourceConfigList compares this, after trimming, with Class.getName(), so it must be a
     * binary class name (nested classes use $).
     */
    private String resourceImpl;
    /**
     * May be null; neither the constructor nor the setter substitutes an empty array.
     */
    private String[] extensionEncoderBeanNames;
    private String[] extensionDecoderBeanNames;
    private String extensionHttpActionHandlerBeanName;
    private boolean getMethodAsForm;
    private boolean noMatch;

    /**
     * Leaves every field but urlTemplates at its default, for filling one value at a time.
     */
    public ResourceConfig() {
    }

    /**
     * @param configID 配置 ID。
     * @param resourceType 资源类型。
     * @param urlTemplates URL 模板，第一个为主模板。
     * @param resourceImpl 资源实现类的类名。
     * @param extensionEncoderBeanNames 扩展编码器的 bean 名称。
     * @param extensionDecoderBeanNames 扩展解码器的 bean 名称。
     * @param extensionHttpActionHandlerBeanName HTTP 请求处理器的 bean 名称。
     */
    public ResourceConfig(String configID, ResourceType resourceType, List<String> urlTemplates, String resourceImpl,
            String[] extensionEncoderBeanNames, String[] extensionDecoderBeanNames,
            String extensionHttpActionHandlerBeanName) {
        this.configID = configID;
        this.resourceType = resourceType;
        // Goes through the setter so that a null list becomes empty instead of being stored.
        setUrlTemplates(urlTemplates);
        this.resourceImpl = resourceImpl;
        this.extensionEncoderBeanNames = extensionEncoderBeanNames;
        this.extensionDecoderBeanNames = extensionDecoderBeanNames;
        this.extensionHttpActionHandlerBeanName = extensionHttpActionHandlerBeanName;
    }

    public String getConfigID() {
        return configID;
    }

    public void setConfigID(String configID) {
        this.configID = configID;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * 返回 URL 模板，第一个为主模板；没有模板时为空列表。
     */
    public List<String> getUrlTemplates() {
        // Returns the stored list itself, so adding to it changes this config.
        return urlTemplates;
    }

    public void setUrlTemplates(List<String> urlTemplates) {
        this.urlTemplates = urlTemplates == null ? new ArrayList<String>() : urlTemplates;
    }

    public String getResourceImpl() {
        return resourceImpl;
    }

    public void setResourceImpl(String resourceImpl) {
        this.resourceImpl = resourceImpl;
    }

    public String[] getExtensionEncoderBeanNames() {
        return extensionEncoderBeanNames;
    }

    public void setExtensionEncoderBeanNames(String[] extensionEncoderBeanNames) {
        this.extensionEncoderBeanNames = extensionEncoderBeanNames;
    }

    public String[] getExtensionDecoderBeanNames() {
        return extensionDecoderBeanNames;
    }

    public void setExtensionDecoderBeanNames(String[] extensionDecoderBeanNames) {
        this.extensionDecoderBeanNames = extensionDecoderBeanNames;
    }

    public String getExtensionHttpActionHandlerBeanName() {
        return extensionHttpActionHandlerBeanName;
    }

    public void setExtensionHttpActionHandlerBeanName(String extensionHttpActionHandlerBeanName) {
        this.extensionHttpActionHandlerBeanName = extensionHttpActionHandlerBeanName;
    }

    /**
     * GET 请求是否以表单形式展示。
     */
    public boolean isGetMethodAsForm() {
        return getMethodAsForm;
    }

    public void setGetMethodAsForm(boolean getMethodAsForm) {
        this.getMethodAsForm = getMethodAsForm;
    }

    /**
     * 请求路径是否不必与 URL 模板匹配。
     */
    public boolean isNoMatch() {
        return noMatch;
    }

    public void setNoMatch(boolean noMatch) {
        this.noMatch = noMatch;
    }
}
