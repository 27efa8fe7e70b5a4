package com.torrerio.services.rest;

import com.torrerio.services.rest.decoders.FastJsonDecoder;
import com.torrerio.services.rest.decoders.FlexRequestEntityDecoder;
import com.torrerio.services.rest.decoders.JsonDecoder;
import com.torrerio.services.rest.decoders.XMLDecoder;
import com.torrerio.services.rest.encoders.FastJsonEncoder;
import com.torrerio.services.rest.encoders.JsonEncoder;
import com.torrerio.services.rest.encoders.JsonpEncoder;
import com.torrerio.services.rest.encoders.TemplateEncoder;
import com.torrerio.services.rest.encoders.XMLEncoder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;

/**
 * Default JAX-RS application of {@link JaxrsServletForJersey}: the encoders and decoders of the SDK as providers,
 * the mapper of {@link ScNotModifiedException} and {@link JaxrsStatusHandler}. Products subclass it and add their
 * resource classes to {@link #getClasses()}.
 */
public class JaxrsApplication extends Application {

    public JaxrsApplication() {
    }

    /**
     * Returns a new set on each call, so a subclass can call super.getClasses() and add its
     * resource classes to the result.
     */
    @Override
    public Set<Class<?>> getClasses() {
        Set<Class<?>> classes = new HashSet<Class<?>>();
        classes.add(JsonEncoder.class);
        classes.add(JsonpEncoder.class);
        classes.add(FastJsonEncoder.class);
        classes.add(XMLEncoder.class);
        classes.add(TemplateEncoder.class);
        classes.add(JsonDecoder.class);
        classes.add(FastJsonDecoder.class);
        classes.add(FlexRequestEntityDecoder.class);
        classes.add(XMLDecoder.class);
        classes.add(ScNotModifiedExceptionMapper.class);
        classes.add(JaxrsStatusHandler.class);
        return classes;
    }

    /**
     * Error statuses are set, not sent, so that {@link JaxrsServletForJersey} can still answer 200 in debug mode.
     */
    @Override
    public Map<String, Object> getProperties() {
        // The map from singletonMap cannot be changed, so a subclass that needs more properties
        // builds its own map.
        return Collections.<String, Object>singletonMap(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
    }

    /**
     * Gives Jersey the configuration of any JAX-RS application.
     */
    public static ResourceConfig toJerseyResourceConfig(Application application) {
        // An application that already is a ResourceConfig is returned itself, not copied, so later
        // changes to the result change it too; any other application is wrapped.
        if (application instanceof ResourceConfig) {
            return (ResourceConfig) application;
        }
        return ResourceConfig.forApplication(application);
    }
}
