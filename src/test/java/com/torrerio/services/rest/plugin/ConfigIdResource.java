package com.torrerio.services.rest.plugin;

import com.torrerio.services.rest.resources.ResourceBaseAdapter;

import java.util.Arrays;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;

/**
 * Test resource whose content is the ID of the resource config it answers for.
 */
public class ConfigIdResource extends ResourceBaseAdapter {

    public ConfigIdResource(Context context, Request request, Response response) {
        super(context, request, response);
        // Only GET is added, so any other method on this resource is refused.
        addSupportedOperations(Arrays.asList("GET"));
    }

    @Override
    public Object getResourceContent() {
        // The body is the resource config ID, so a test can tell which registration served the
        // request.
        return getResourceConfigID();
    }
}
