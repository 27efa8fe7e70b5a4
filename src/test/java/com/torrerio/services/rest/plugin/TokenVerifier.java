package com.torrerio.services.rest.plugin;

import com.torrerio.services.rest.ContextAware;
import com.torrerio.services.rest.RestContext;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.security.Verifier;

/**
 * Plugin verifier: a request is valid when its X-Token header equals the "pluginToken" bean of the RestContext it was given.
 */
public class TokenVerifier implements Verifier, ContextAware {

    /**
     * Null until setContext is called, and then verify reports every token as invalid.
     */
    private RestContext context;

    @Override
    public void setContext(RestContext context) {
        this.context = context;
    }

    @Override
    public int verify(Request request, Response response) {
        String token = request.getHeaders().getFirstValue("X-Token");
        if (token == null) {
            // No header is reported as missing, which is a different result from a wrong token.
            return RESULT_MISSING;
        }
        // Plain equals, so a "pluginToken" bean that is not a String never matches.
        return context != null && token.equals(context.get("pluginToken")) ? RESULT_VALID : RESULT_INVALID;
    }
}
