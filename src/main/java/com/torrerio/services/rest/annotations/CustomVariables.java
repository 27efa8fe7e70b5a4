package com.torrerio.services.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names, on a JAX-RS resource method, the no-argument method of the same resource that returns the extra
 * template variables (a Map) for its HTML page.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CustomVariables {
    String value();
}
