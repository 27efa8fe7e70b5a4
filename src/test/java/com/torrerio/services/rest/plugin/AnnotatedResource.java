package com.torrerio.services.rest.plugin;

import com.torrerio.services.rest.commontypes.Resource;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;

/**
 * Test resource declared by annotation, found by JarResourceFinder through META-INF/Resources.xml.
 */
@Resource(configID = "annotated", urlTemplate = "/annotated")
public class AnnotatedResource extends ConfigIdResource {

    /**
     * Answers with the config ID this class is registered under, since the content comes from
     * ConfigIdResource.
     */
    public AnnotatedResource(Context context, Request request, Response response) {
        super(context, request, response);
    }
}
