package com.torrerio.services.sample;

import com.torrerio.services.rest.resources.CatalogListResourceBase;

import java.util.HashMap;
import java.util.Map;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;

/**
 * Stand-in for the host product's root catalog (at / in applications/default/services/rest/Resources.xml):
 * lists the resources configured directly under the root.
 */
public class SampleRootResource extends CatalogListResourceBase {

    public SampleRootResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    protected Map<String, String> createExtraChildResourceTypeMapping() {
        return new HashMap<String, String>();
    }
}
