package com.torrerio.services.rest.commontypes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注资源实现类所服务的组件接口，用于把扩展插件关联到组件。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Component {

    /**
     * 资源所服务的组件接口。
     */
    Class<?> interfaceClass();
}
