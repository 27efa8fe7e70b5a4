package com.torrerio.services.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The secured webapp with the plugin folders src/test/plugins/echo-a and echo-b on its class path. The webapp loads
 * the project's classes itself (child first), so the plugins are seen only here, not by the other tests.
 */
class ExtensionPluginTest {

    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext("src/test/webapp-secure", "/");
        webapp.setParentLoaderPriority(false);
        StringBuilder classpath = new StringBuilder();
        for (String dir : new String[] {"target/classes", "target/test-classes", "src/test/plugins/echo-a", "src/test/plugins/echo-b"}) {
            classpath.append(Paths.get(dir).toAbsolutePath()).append("/,");
        }
        webapp.setExtraClasspath(classpath.toString());
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + connector.getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> send(String method, String path, String contentType, String body, String token) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            builder.header("Content-Type", contentType);
        }
        if (token != null) {
            builder.header("X-Token", token);
        }
        return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void pluginVerifierResourceEncoderAndDecoder() throws Exception {
        // the verifier (given the RestContext, whose pluginToken bean it compares) guards the requests
        assertEquals(401, send("GET", "/rest/echo.csv", null, null, null).statusCode());
        assertEquals(401, send("GET", "/rest/echo.csv", null, null, "wrong").statusCode());
        // the decoder, from the second folder's plugin file of the same name, reads the body
        HttpResponse<String> post = send("POST", "/rest/echo.json", "text/csv", "b , c", "open-sesame");
        assertEquals(200, post.statusCode(), post.body());
        // the encoder serves text/csv, the postfix csv coming from the plugin's urlmapping
        HttpResponse<String> csv = send("GET", "/rest/echo.csv", null, null, "open-sesame");
        assertEquals("text/csv", csv.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        assertTrue(csv.body().endsWith("b,c"), csv.body());
    }

    @Test
    void pluginFreeMarkerVariableReachesTemplate() throws Exception {
        HttpResponse<String> page = send("GET", "/rest/echo.html", null, null, "open-sesame");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<p>HELLO</p>"), page.body());
    }

    @Test
    void annotatedResourceFromJarResourceFinder() throws Exception {
        assertTrue(send("GET", "/rest/annotated.json", null, null, "open-sesame").body().contains("annotated"));
        HttpResponse<String> page = send("GET", "/rest/annotated", null, null, "open-sesame");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<p>annotated</p>"), page.body());
    }
}
