/*
 * Runs the secured test webapp in Jetty once for the whole class. The server is kept in a static
 * field, started in @BeforeAll and closed in @AfterAll. The get helper adds HTTP Basic credentials
 * to each request. The tests check the 401 challenge and which credentials are accepted, then the
 * authorizer's verdicts when it is called directly, and finally which resources the webapp's
 * restConfig loads.
 */
package com.torrerio.services.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.security.Verifier;

/**
 * The secured webapp (securityControlEnable=true, HttpBasicAuthorizer asking the host's MapVerifier) and the
 * resource files its restConfig names.
 */
class SecurityControlTest {

    /**
     * Shared by every test; it exists only between start and stop.
     */
    private static WebappServer server;

    @BeforeAll
    static void start() throws Exception {
        server = WebappServer.start("src/test/webapp-secure");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static HttpResponse<String> get(String path, String user, String password) throws Exception {
        // Basic credentials are the Base64 form of "user:password" in UTF-8, e.g.
        // alice:wonderland.
        String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        // Extra headers are passed to WebappServer as name, value pairs.
        return server.get(path, "Authorization", "Basic " + credentials);
    }

    @Test
    void basicCredentialsAreCheckedBySignInService() throws Exception {
        // With no Authorization header the response is 401 with a WWW-Authenticate challenge for
        // the Basic scheme.
        HttpResponse<String> anonymous = server.get("/rest/fromFile.json");
        assertEquals(401, anonymous.statusCode());
        assertTrue(anonymous.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic realm="));
        // A wrong password for a known user is rejected the same way as no credentials at all.
        assertEquals(401, get("/rest/fromFile.json", "alice", "wrong").statusCode());
        HttpResponse<String> signedIn = get("/rest/fromFile.json", "alice", "wonderland");
        assertEquals(200, signedIn.statusCode());
        assertTrue(signedIn.body().contains("fromFile"));
        // search builds its tree with the application's own requests, which carry no credentials
        assertEquals(401, server.get("/rest/search.json?resourceID=sea").statusCode());
        // With credentials, search answers 200 and its body includes a node named "search".
        HttpResponse<String> found = get("/rest/search.json?resourceID=sea", "alice", "wonderland");
        assertEquals(200, found.statusCode());
        assertTrue(found.body().contains("\"name\":\"search\""), found.body());
    }

    @Test
    void basicAuthorizerWithoutSignInService() {
        // The authorizer is built with no sign-in service. It reports RESULT_MISSING without a
        // challenge and RESULT_UNSUPPORTED for the Digest scheme. For Basic it gives
        // RESULT_INVALID, even for the pair that the webapp accepts.
        Request request = new Request(Method.GET, "http://localhost/rest/");
        HttpBasicAuthorizer authorizer = new HttpBasicAuthorizer();
        assertEquals(Verifier.RESULT_MISSING, authorizer.verify(request, new Response(request)));
        request.setChallengeResponse(new ChallengeResponse(ChallengeScheme.HTTP_DIGEST, "alice", "wonderland"));
        assertEquals(Verifier.RESULT_UNSUPPORTED, authorizer.verify(request, new Response(request)));
        request.setChallengeResponse(new ChallengeResponse(ChallengeScheme.HTTP_BASIC, "alice", "wonderland"));
        assertEquals(Verifier.RESULT_INVALID, authorizer.verify(request, new Response(request)));
    }

    @Test
    void restConfigChoosesTheResources() throws Exception {
        // resourceFileName: a file path and a classpath file
        assertTrue(get("/rest/fromFile.json", "alice", "wonderland").body().contains("fromFile"));
        // The resource named by a classpath file is served just like the one named by a file path.
        assertTrue(get("/rest/fromClasspath.json", "alice", "wonderland").body().contains("fromClasspath"));
        // componentResourceMapping: EchoService's resources come from its file, it is no domain component
        assertTrue(get("/rest/mapped.json", "alice", "wonderland").body().contains("mapped"));
        // The 404 shows that EchoServiceImpl is not exposed under domainComponents.
        assertEquals(404, get("/rest/domainComponents/EchoServiceImpl/lines.json", "alice", "wonderland").statusCode());
        // loadSDKResources=false: the SDK's own resources are not there
        assertEquals(404, get("/rest/static/css/rest.css", "alice", "wonderland").statusCode());
    }
}
