/*
 * Posts segments to the sample distances resource of the default webapp and checks how each result
 * is kept, returned or run asynchronously, across output postfixes and body types. A plain POST
 * keeps the length in TempObjRepository under "sampleDistance" and answers a CreateChild result
 * with the new ID. returnContent=true instead answers the length itself with 201. Asynchronous
 * checks poll up to fifty times, 100 ms apart, because their result appears later. The GET tunnel
 * test sends a POST body through query parameters, either whole or in sections.
 */
package com.torrerio.services.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The example JAX-RS resource (a segment's length) served by JaxrsServletForJersey in the webapp.
 */
class JaxrsServletForJerseyTest {
    private static final String PATH = "/jaxrs/sample/distances";
    /**
     * A segment from (0,0) to (3,4), so the expected length is 5.0 throughout.
     */
    private static final String SEGMENT = "{\"x1\":0,\"y1\":0,\"x2\":3,\"y2\":4}";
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

    private static HttpResponse<String> post(String pathEnd, String contentType, String body) throws Exception {
        return server.send("POST", PATH + pathEnd, contentType, body);
    }

    @Test
    void postKeepsTheResultReturnsItOrRunsItAsynchronously() throws Exception {
        HttpResponse<String> posted = post(".json", "application/json", SEGMENT);
        JSONObject result = new JSONObject(posted.body());
        assertEquals(200, posted.statusCode());
        assertEquals("CreateChild", result.getString("postResultType"));
        // The kept length is read straight from the repository singleton, which the server fills
        // in this same JVM.
        assertEquals(5.0, TempObjRepository.getInstance().getArithResult("sampleDistance", result.getString("newResourceID")));
        assertEquals("*", posted.headers().firstValue("Access-Control-Allow-Origin").orElse(null));

        HttpResponse<String> content = post(".json?returnContent=true", "application/json", SEGMENT);
        assertEquals(201, content.statusCode());
        assertEquals("5.0", content.body());

        // Only x2 and y2 are sent. The answer 10.0, the length from 0,0 to 6,8, shows that the
        // missing start coordinates count as 0.
        result = new JSONObject(post(".json?asynchronousReturn=true", "application/json", "{\"x2\":6,\"y2\":8}").body());
        assertEquals("createAsynchronizedResource", result.getString("postResultType"));
        String child = PATH + "/" + result.getString("newResourceID") + ".json";
        HttpResponse<String> stored = server.get(child);
        // Polls the child until it answers 200, at most 50 times 100 ms apart, about five seconds
        // in all.
        for (int i = 0; i < 50 && stored.statusCode() != 200; i++) {
            Thread.sleep(100);
            stored = server.get(child);
        }
        assertEquals("10.0", stored.body());
    }

    @Test
    void failedAsynchronousRunReleasesItsID() throws Exception {
        // A null body makes the asynchronous run fail. The ID it was given must then be removed
        // from the repository.
        String id = new JSONObject(post(".json?asynchronousReturn=true", "application/json", "null").body()).getString("newResourceID");
        // Waits up to about five seconds for the ID to disappear.
        for (int i = 0; i < 50 && TempObjRepository.getInstance().contain("sampleDistance", id); i++) {
            Thread.sleep(100);
        }
        assertFalse(TempObjRepository.getInstance().contain("sampleDistance", id));
    }

    @Test
    void answersInTheFormatOfThePostfixAndReadsEachBodyType() throws Exception {
        // The answer's format follows the URL postfix, not the request body type.
        assertTrue(post(".xml", "application/json", SEGMENT).body().contains("<postResultType>CreateChild</postResultType>"));
        assertTrue(post(".html", "application/json", SEGMENT).body().contains("CreateChild"));
        assertTrue(post(".jsonp?callback=f", "application/json", SEGMENT).body().startsWith("f({"));
        // JSONP carries the status of the response
        assertEquals("f(5.0,201)", post(".jsonp?callback=f&returnContent=true", "application/json", SEGMENT).body());
        assertEquals("CreateChild", new JSONObject(post(".fastjson", "application/json", SEGMENT).body()).getString("postResultType"));

        String xml = "<segment><x1>0</x1><y1>0</y1><x2>3</x2><y2>4</y2></segment>";
        // XML, fastjson and flex bodies all decode to the same segment and give 5.0.
        assertEquals("5.0", post(".json?returnContent=true", "text/xml", xml).body());
        assertEquals("5.0", post(".json?returnContent=true", "application/fastjson", SEGMENT).body());
        // A flex body carries the URL-encoded JSON in a requestEntity form field.
        String flex = "requestEntity=" + URLEncoder.encode(SEGMENT, StandardCharsets.UTF_8);
        assertEquals("5.0", post(".json?returnContent=true", "application/flex", flex).body());
    }

    @Test
    void getTunnelsAPostWholeOrInParts() throws Exception {
        // _method=POST with requestEntity in the query makes this GET act as the POST.
        String query = ".json?_method=POST&returnContent=true&requestEntity=";
        HttpResponse<String> whole = server.get(PATH + query + URLEncoder.encode(SEGMENT, StandardCharsets.UTF_8));
        assertEquals(201, whole.statusCode());
        assertEquals("5.0", whole.body());

        String parts = ".json?_method=POST&returnContent=true&sectionCount=2&sectionIndex=";
        // Sends section 1 first, which is the JSON from index 9 on. With one of the two sections
        // still missing, the answer is 200 with an empty body.
        HttpResponse<String> second = server.get(PATH + parts + "1&requestEntity=" + URLEncoder.encode(SEGMENT.substring(9), StandardCharsets.UTF_8));
        assertEquals(200, second.statusCode());
        assertEquals("", second.body());
        // Section 0 is the first nine characters, {"x1":0,. Once both sections are in, the joined
        // body runs and answers 201 with 5.0, so sections may arrive out of order.
        HttpResponse<String> first = server.get(PATH + parts + "0&requestEntity=" + URLEncoder.encode(SEGMENT.substring(0, 9), StandardCharsets.UTF_8));
        assertEquals(201, first.statusCode());
        assertEquals("5.0", first.body());

        // A non-numeric sectionCount is 400, and so is a tunnelled POST with no requestEntity.
        assertEquals(400, server.get(PATH + ".json?_method=POST&sectionCount=two&sectionIndex=0&requestEntity=%7B").statusCode());
        assertEquals(400, server.get(PATH + ".json?_method=POST").statusCode());
    }

    @Test
    void keptResultHasItsHtmlPage() throws Exception {
        // newResourceLocation is an absolute URL, so the server.base prefix is cut off to get the
        // path.
        String location = new JSONObject(post(".json", "application/json", SEGMENT).body()).getString("newResourceLocation");
        HttpResponse<String> page = server.get(location.substring(server.base.length()));
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        // The child's HTML page shows the length, a link to its json form and the POST operation.
        assertTrue(page.body().contains("Length: 5"), page.body());
        assertTrue(page.body().contains(".json\">json</a>") && page.body().contains("Operations: POST"), page.body());
    }

    @Test
    void httpExceptionAnswersItsStatusWithTheErrorEntity() throws Exception {
        HttpResponse<String> malformed = post(".json", "application/json", "{\"x1\":");
        assertEquals(400, malformed.statusCode());
        JSONObject error = new JSONObject(malformed.body());
        assertEquals(false, error.getBoolean("succeed"));
        assertEquals(400, error.getJSONObject("error").getInt("code"));
        assertEquals("The request entity is not valid.", error.getJSONObject("error").getString("errorMsg"));
        // debug=true turns the 400 into 200, with the error still in the body.
        assertEquals(200, post(".json?debug=true", "application/json", "{\"x1\":").statusCode());
        // JSONP wraps the error entity and puts 400 after it.
        assertTrue(post(".jsonp?callback=cb", "application/json", "{\"x1\":").body().matches("cb\\(\\{.*\"code\":400.*\\},400\\)"));
    }

    @Test
    void debugModeAnswers200OnAnError() throws Exception {
        // An unknown child is 404, or 200 in debug mode.
        assertEquals(404, server.get(PATH + "/none.json").statusCode());
        assertEquals(200, server.get(PATH + "/none.json?debug=true").statusCode());
    }
}
