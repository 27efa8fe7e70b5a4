/*
 * Starts the default webapp once and checks RestServlet's root catalog, its search resource,
 * static files, and its answers to HEAD, OPTIONS, errors, JSONP and sectioned GETs. The error
 * helper asserts the status together with the matching error entity: succeed is false and
 * error.code equals the status. One test writes a file under staticFiles in the working directory
 * and then deletes it, along with the folder if the test made it.
 */
package com.torrerio.services.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RestServlet in the webapp of mvn jetty:run: start, search, static files and the HTTP semantics of resources.
 */
class RestServletStartTest {

    /**
     * Shared by all tests, started once and closed after them.
     */
    private static WebappServer server;

    @BeforeAll
    static void start() throws Exception {
        server = WebappServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static String type(HttpResponse<String> response) {
        return response.headers().firstValue("Content-Type").orElse("");
    }

    /**
     * Returns the parsed error object so the caller can also check its message.
     */
    private static JSONObject error(HttpResponse<String> response, int code) {
        assertEquals(code, response.statusCode());
        JSONObject result = new JSONObject(response.body());
        assertFalse(result.getBoolean("succeed"));
        assertEquals(code, result.getJSONObject("error").getInt("code"));
        return result;
    }

    @Test
    void rootCatalogAndSearchAnswerInTheAskedFormat() throws Exception {
        HttpResponse<String> root = server.get("/rest/");
        assertEquals(200, root.statusCode());
        assertTrue(type(root).startsWith("text/html"));
        // Links on the root page are absolute, built from server.base.
        assertTrue(root.body().contains("href=\"" + server.base + "/rest/search\""));
        assertTrue(root.body().contains("href=\"" + server.base + "/rest/static\""));

        JSONArray children = new JSONArray(server.get("/rest/.json").body());
        // The JSON catalog lists search first.
        assertEquals(server.base + "/rest/search", children.getJSONObject(0).getString("path"));

        // search with no resourceID finds nothing and answers an empty array.
        assertEquals("[]", server.get("/rest/search.json").body());
        HttpResponse<String> xml = server.get("/rest/search.xml");
        assertTrue(type(xml).startsWith("application/xml"));
        assertTrue(xml.body().startsWith("<?xml"));
        HttpResponse<String> html = server.get("/rest/search.html");
        assertTrue(type(html).startsWith("text/html"));
        assertTrue(html.body().contains("name=\"resourceID\""));
    }

    @Test
    void searchWalksTheResourceTree() throws Exception {
        // The partial ID "sea" finds exactly one resource, the one named search, with its absolute
        // path.
        JSONArray found = new JSONArray(server.get("/rest/search.json?resourceID=sea").body());
        assertEquals(1, found.length());
        assertEquals("search", found.getJSONObject(0).getString("name"));
        assertEquals(server.base + "/rest/search", found.getJSONObject(0).getString("path"));
        assertEquals(0, new JSONArray(server.get("/rest/search.json?resourceID=nothing").body()).length());
    }

    @Test
    void staticFileWithValidators() throws Exception {
        HttpResponse<String> file = server.get("/rest/static/css/rest.css");
        assertEquals(200, file.statusCode());
        assertEquals("text/css", type(file));
        assertTrue(file.body().contains("font-family"));
        assertTrue(file.headers().firstValue("Last-Modified").isPresent());
        // orElseThrow fails the test when no ETag is sent.
        String tag = file.headers().firstValue("ETag").orElseThrow();
        HttpResponse<String> again = server.get("/rest/static/css/rest.css", "If-None-Match", tag);
        // Sending the ETag back as If-None-Match gives 304 with an empty body.
        assertEquals(304, again.statusCode());
        assertEquals("", again.body());
        error(server.get("/rest/static/css/none.css"), 404);
    }

    @Test
    void staticFileFromTheStaticFilesFolderOnDisk() throws Exception {
        Path file = Paths.get("staticFiles", "disk-only.txt");
        // Records whether the folder already existed, so the cleanup removes only what this test
        // created.
        boolean madeFolder = Files.notExists(file.getParent());
        Files.createDirectories(file.getParent());
        // The file exists only on disk, relative to the working directory, so reading its content
        // back shows that this folder is served.
        Files.writeString(file, "on disk");
        try {
            HttpResponse<String> answer = server.get("/rest/static/disk-only.txt");
            assertEquals(200, answer.statusCode());
            assertEquals("on disk", answer.body());
        } finally {
            // Cleanup runs even when an assertion fails.
            Files.delete(file);
            if (madeFolder) {
                Files.delete(file.getParent());
            }
        }
    }

    @Test
    void headOptionsAndErrors() throws Exception {
        // HEAD keeps the JSON Content-Type but sends no body.
        HttpResponse<String> head = server.send("HEAD", "/rest/search.json", null, null);
        assertEquals(200, head.statusCode());
        assertTrue(type(head).startsWith("application/json"));
        assertEquals("", head.body());

        HttpResponse<String> options = server.send("OPTIONS", "/rest/search.json", null, null);
        assertEquals("*", options.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        // search allows only GET and HEAD, which is why DELETE below is 405.
        assertEquals("GET, HEAD", options.headers().firstValue("Access-Control-Allow-Methods").orElse(""));

        JSONObject notFound = error(server.get("/rest/nothing.json"), 404);
        assertTrue(notFound.getJSONObject("error").getString("errorMsg").contains("/rest/nothing.json"));
        error(server.send("DELETE", "/rest/search.json", null, null), 405);
        // The unknown postfix abc is 406. With debug=true the answer is 200 and 406 moves into the
        // body.
        error(server.get("/rest/search.abc"), 406);

        HttpResponse<String> debug = server.get("/rest/search.abc?debug=true");
        assertEquals(200, debug.statusCode());
        assertTrue(debug.body().contains("406"));
    }

    @Test
    void childResourceInfosAndJsonp() throws Exception {
        JSONArray children = new JSONArray(server.get("/rest/search.json?returnChildResourceInfos=true").body());
        assertEquals(0, children.length());
        // The root has two child resources and search has none.
        assertEquals(2, new JSONArray(server.get("/rest/.json?returnChildResourceInfos=true").body()).length());

        HttpResponse<String> jsonp = server.get("/rest/search.jsonp?callback=f");
        assertEquals(200, jsonp.statusCode());
        // The empty search result is wrapped with its status: f([],200).
        assertEquals("f([],200)", jsonp.body());
        // A callback containing parentheses is refused. The answer uses callBack as the function
        // name, wraps a 400 error and still has status 200.
        HttpResponse<String> invalid = server.get("/rest/search.jsonp?callback=f%28%29");
        assertEquals(200, invalid.statusCode());
        assertTrue(invalid.body().startsWith("callBack({"));
        assertTrue(invalid.body().contains("\"code\":400"));
    }

    @Test
    void splitGetRejectsTooManySectionsAndStartsAgainOnAnotherCount() throws Exception {
        String part = "/rest/domainComponents/SampleComponent/addResult.json?requestEntity=x&sectionIndex=";
        // A sectionCount of 100000 is refused with 400.
        assertEquals(400, server.get(part + "0&sectionCount=100000").statusCode());
        assertEquals(200, server.get(part + "0&sectionCount=2").statusCode());
        // After a count of 2, index 2 with a count of 3 is accepted, so a new count starts the
        // sections over.
        assertEquals(200, server.get(part + "2&sectionCount=3").statusCode());
    }

    @Test
    void unencodedBracketsInThePathReachTheResource() throws Exception {
        // java.net.http refuses raw [ ] in a URI; HttpURLConnection sends them as written
        HttpURLConnection connection = (HttpURLConnection) new URL(server.base
                + "/rest/domainComponents/SampleComponent/na[me].json").openConnection();
        // The bracketed path reaches the resource lookup and is answered 404.
        assertEquals(404, connection.getResponseCode());
        try (InputStream in = connection.getErrorStream()) {
            String message = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("error").getString("errorMsg");
            // The expected message comes from the same bundle key, so its text is not written into
            // the test.
            assertEquals(new com.torrerio.services.util.ResourceManager("resource/rest")
                    .getMessage("DefaultMethodHandler.handleResourceNotExist.resource.null"), message);
        }
    }
}
