package com.torrerio.services.rest;

import javax.ws.rs.core.Response;

/**
 * Builds the responses of JAX-RS resources; the entity is encoded by the provider the Accept header selects.
 */
public class JaxrsResponseBuilder {

    /**
     * A 200 response carrying the entity.
     */
    public Response newResponse(Object entity) {
        return newResponse(entity, Response.Status.OK.getStatusCode());
    }

    /**
     * A response with the given status carrying the entity.
     */
    public Response newResponse(Object entity, int status) {
        return Response.status(status).entity(entity).build();
    }
}
