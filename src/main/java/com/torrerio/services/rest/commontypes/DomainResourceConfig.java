/*
 * Holds the settings of a resource bound to one public method of a domain component. It extends
 * ResourceConfig with the component path, bean name, reflected method and resource id; the two
 * path segments after /domainComponents/ are matched against the path and id. Setters store what
 * they are given without checks, and getters return the same references.
 */
package com.torrerio.services.rest.commontypes;

import java.lang.reflect.Method;

/**
 * 领域组件的一个公共方法对应的资源配置，资源位于 /domainComponents/{componentPath}/{domianResourceID}。
 */
public class DomainResourceConfig extends ResourceConfig {

    /**
     * Compared with equals against the URL segment, so it must match exactly, case included.
     */
    private String domianPath;
    private String domainInstanceBeanName;
    /**
     * Its parameter types define the arg0, arg1, ... arguments a caller must supply, and its
     * declaring class limits which bean can serve it.
     */
    private Method domainMethod;
    private String domainResourceID;
    private boolean simapleMethod;
    private boolean polymorphiomMethod;

    /**
     * 返回组件路径（URL 中的 componentPath）。
     */
    public String getDomianPath() {
        return domianPath;
    }

    public void setDomianPath(String domianPath) {
        this.domianPath = domianPath;
    }

    /**
     * 返回领域组件的 bean 名称。
     */
    public String getDomainInstanceBeanName() {
        return domainInstanceBeanName;
    }

    public void setDomainInstanceBeanName(String domainInstanceBeanName) {
        this.domainInstanceBeanName = domainInstanceBeanName;
    }

    /**
     * 返回资源对应的组件方法。
     */
    public Method getDomainMethod() {
        return domainMethod;
    }

    public void setDomainMethod(Method domainMethod) {
        this.domainMethod = domainMethod;
    }

    /**
     * 返回资源 ID（URL 中的 domianResourceID）。
     */
    public String getDomainResourceID() {
        return domainResourceID;
    }

    public void setDomainResourceID(String domainResourceID) {
        this.domainResourceID = domainResourceID;
    }

    /**
     * 方法的参数是否都是简单类型（基本类型或字符串）。
     */
    public boolean isSimapleMethod() {
        return simapleMethod;
    }

    public void setSimapleMethod(boolean simapleMethod) {
        this.simapleMethod = simapleMethod;
    }

    /**
     * 组件中是否有多个同名的公共方法。
     */
    public boolean isPolymorphiomMethod() {
        return polymorphiomMethod;
    }

    public void setPolymorphiomMethod(boolean polymorphiomMethod) {
        this.polymorphiomMethod = polymorphiomMethod;
    }
}
