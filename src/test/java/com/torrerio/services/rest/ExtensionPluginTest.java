package com.torrerio.services.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The secured webapp with the plugin folders src/test/plugins/echo-a and echo-b on its class path. The webapp loads
 * the project's classes itself (child first), so the plugins are seen only here, not by the other tests.
 */
class ExtensionPluginTest {

    private static WebappServer server;

    @BeforeAll
    static void start() throws Exception {
        // The echo-b folder comes after echo-a. The decoder check below expects the plugin file of
        // the same name from the second folder to be read as well, so keep both folders and this
        // order.
        server = WebappServer.start("src/test/webapp-secure",
                "target/classes", "target/test-classes", "src/test/plugins/echo-a", "src/test/plugins/echo-b");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static HttpResponse<String> send(String method, String path, String contentType, String body, String token) throws Exception {
        // A null token sends no X-Token header at all, which the verifier answers with 401.
        return token == null ? server.send(method, path, contentType, body) : server.send(method, path, contentType, body, "X-Token", token);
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
        // Only the media type is compared; a charset parameter after ";" is cut off.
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
