package com.torrerio.services.rest.resources.impl;

import com.torrerio.services.rest.commontypes.DomainResourceConfig;
import com.torrerio.services.rest.resources.AlgorithmResultResource;

import java.lang.reflect.Method;
import java.util.Map;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;

/**
 * Stored result of a domain component method run by POST, at
 * /domainComponents/{componentPath}/{domianResourceID}/{domainArithResultID}: GET returns it (realtime=true runs the
 * method again with the stored arguments), DELETE removes it.
 */
public class DomainArithResultResource extends AlgorithmResultResource {

    public DomainArithResultResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    protected String getArithName() {
        String[] segments = DomainArithmeticResource.getDomainPathSegments(this);
        if (segments.length != 3) {
            return null;
        }
        return DomainArithmeticResource.getArithName(segments[0], segments[1]);
    }

    @Override
    protected boolean isFatherResourceExist() {
        DomainResourceConfig config = findFatherConfig();
        return config != null && DomainArithmeticResource.findComponent(getRestContext(), config) != null;
    }

    /**
     * Runs the component method again with the stored arguments.
     */
    @Override
    protected Object runArithMetic(Map<String, Object> arithMap) {
        DomainResourceConfig config = findFatherConfig();
        Method method = config.getDomainMethod();
        return DomainArithmeticResource.invoke(DomainArithmeticResource.findComponent(getRestContext(), config),
                method, DomainArithmeticResource.toArguments(method, arithMap));
    }

    /**
     * A result is of the return type of the component method.
     */
    @Override
    protected Class createRequestEntityObjectClass() {
        DomainResourceConfig config = findFatherConfig();
        return config == null ? Object.class : config.getDomainMethod().getReturnType();
    }

    private DomainResourceConfig findFatherConfig() {
        String[] segments = DomainArithmeticResource.getDomainPathSegments(this);
        if (segments.length != 3) {
            return null;
        }
        return DomainArithmeticResource.findDomainResourceConfig(getRestContext(), segments[0], segments[1]);
    }
}
