package com.torrerio.services.sample;

import com.torrerio.services.rest.JaxrsApplication;

import java.util.Set;

/**
 * Stand-in for a product's JAX-RS application: the SDK's providers plus the product's resources, here
 * {@link SampleJaxrsResource}. web.xml names it for the Jersey servlet at /jaxrs/*.
 */
public class SampleJaxrsApplication extends JaxrsApplication {

    @Override
    public Set<Class<?>> getClasses() {
        Set<Class<?>> classes = super.getClasses();
        classes.add(SampleJaxrsResource.class);
        return classes;
    }
}
