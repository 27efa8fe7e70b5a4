package com.torrerio.services.rest.commontypes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在资源实现类上声明资源配置，由 {@link com.torrerio.services.rest.util.JarResourceFinder} 读取。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Resource {

    /**
     * 资源配置 ID。
     */
    String configID();

    /**
     * 资源类型，{@link ResourceType} 常量的名称。
     */
    String resourceType() default "";

    /**
     * URL 模板，自动添加带 ".{postfix}" 的模板。
     */
    String urlTemplate();

    /**
     * 扩展编码器的 bean 名称，以逗号分隔。
     */
    String extensionEncoderBeanNames() default "";

    /**
     * 扩展解码器的 bean 名称，以逗号分隔。
     */
    String extensionDecoderBeanNames() default "";

    /**
     * HTTP 请求处理器的 bean 名称。
     */
    String extensionHttpMethodBeanName() default "";

    /**
     * GET 请求是否以表单形式展示。
     */
    boolean getMethodAsForm() default false;
}
