package com.torrerio.services.rest.encoders;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;

/**
 * Base of the JAX-RS resources that {@link TemplateEncoder} renders as HTML pages. The resource serving the
 * current request is bound to the request thread, so that the encoder can read its template variables,
 * supported operations and URL postfixes.
 */
public abstract class TemplateEnabledResource {
    private static final ThreadLocal<TemplateEnabledResource> current = new ThreadLocal<TemplateEnabledResource>();

    /**
     * Returns the resource bound to the current thread, or null.
     */
    public static TemplateEnabledResource getCurrent() {
        return current.get();
    }

    /**
     * Binds a resource to the current thread.
     */
    protected static void setCurrent(TemplateEnabledResource resource) {
        current.set(resource);
    }

    /**
     * Unbinds the resource from the current thread at the end of a request.
     */
    public void clearThreadLocal() {
        current.remove();
    }

    /**
     * Extra variables for the template (customVariables); null if the resource has none.
     */
    public abstract Map<String, Object> getCustomVariables();

    /**
     * HTTP methods the resource supports.
     */
    public abstract List<String> getSupportedMethods();

    /**
     * URL postfixes the resource can be read in with GET.
     */
    public abstract List<String> getSuppportedUrlPostfixForGet(ServletConfig servletConfig);
}
