/*
 * Tests a sample domain component whose methods are served by RestServlet as resources under
 * /rest/domainComponents/SampleComponent/, on one embedded server started before all tests.
 * Getters answer GET, simple methods run on URL arguments arg0, arg1 and so on, and other methods
 * are posted and stored as results with IDs. Stored results can be fetched, run again with
 * realtime=true, deleted, or left to expire through holdTime. Further tests cover fastjson bodies,
 * HTML form pages, asynchronous runs, method tunnelling through _method, and request entities
 * split into sections. The helpers at the end turn locations into paths and responses into
 * numbers.
 */
package com.torrerio.services.rest.resources.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrerio.services.rest.TempObjRepository;
import com.torrerio.services.rest.WebappServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sample component's methods as resources, through RestServlet.
 */
class DomainComponentsTest {
    /**
     * Base path of the component's resources; each test appends a resource ID and an extension.
     */
    private static final String component = "/rest/domainComponents/SampleComponent/";
    /**
     * Posted body whose arg0 is the point (3, 4); the tests expect 5.0 from it.
     */
    private static final String point = "{\"arg0\":{\"x\":3,\"y\":4}}";
    private static WebappServer server;

    @BeforeAll
    static void start() throws Exception {
        server = WebappServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void getterAnswersGet() throws Exception {
        HttpResponse<String> response = server.get(component + "name.json");
        assertEquals(200, response.statusCode());
        // Quotes are stripped because the name may come back as a JSON string.
        assertEquals("sample", response.body().replace("\"", ""));
    }

    @Test
    void simpleMethodRunsWithUrlArguments() throws Exception {
        // 1.5 + 2 gives 3.5; areaResult_2 and areaResult_1 pick overloads by argument count,
        // giving 6.0 for (2, 3) and 4π for 2; a missing arg1 or the word "one" gives 400.
        assertEquals(3.5, number(server.get(component + "addResult.json?arg0=1.5&arg1=2")));
        assertEquals(6.0, number(server.get(component + "areaResult_2.json?arg0=2&arg1=3")));
        assertEquals(4 * Math.PI, number(server.get(component + "areaResult_1.json?arg0=2")));
        assertEquals(400, server.get(component + "addResult.json?arg0=1").statusCode());
        assertEquals(400, server.get(component + "addResult.json?arg0=one&arg1=2").statusCode());
    }

    @Test
    void postedRunIsStoredFetchedRerunAndDeleted() throws Exception {
        HttpResponse<String> created = post(component + "distanceResults.json", point);
        assertEquals(201, created.statusCode());
        JSONObject result = new JSONObject(created.body());
        String location = path(result.getString("newResourceLocation"));
        String id = result.getString("newResourceID");
        // The location ends with the resource ID and the ID it was given.
        assertTrue(location.endsWith("/distanceResults/" + id + ".json"));
        assertEquals(5.0, number(server.get(location)));

        // realtime=true runs the method again instead of returning the stored result
        TempObjRepository.getInstance().update("SampleComponent.distanceResults", id, 7.0);
        // A plain GET serves the stored value, now the overwritten 7.0, while realtime=true
        // computes 5.0 again.
        assertEquals(7.0, number(server.get(location)));
        assertEquals(5.0, number(server.get(location + "?realtime=true")));

        HttpResponse<String> deleted = server.send("DELETE", location, null, null);
        // DELETE answers a JSON object whose succeed flag is true.
        assertTrue(new JSONObject(deleted.body()).getBoolean("succeed"));
        assertEquals(404, server.get(location).statusCode());

        // Still 201, but returnContent=true puts the value itself in the body.
        HttpResponse<String> content = post(component + "distanceResults.json?returnContent=true", point);
        assertEquals(201, content.statusCode());
        assertEquals(5.0, Double.parseDouble(content.body()));

        // a missing primitive argument or one that does not decode to its type is refused
        assertEquals(400, post(component + "addResult.json", "{\"arg0\":1}").statusCode());
        assertEquals(400, post(component + "distanceResults.json", "{\"arg0\":\"far\"}").statusCode());

        // With holdTime=0.01 the result still answers 200 at once, and the test expects 404 after
        // a 2.1 s sleep.
        String shortLived = locationOf(post(component + "distanceResults.json?holdTime=0.01", point));
        assertEquals(200, server.get(shortLived).statusCode());
        Thread.sleep(2100);
        assertEquals(404, server.get(shortLived).statusCode());
    }

    @Test
    void fastjsonBodyIsBroughtToParameterTypes() throws Exception {
        // Bodies sent as application/fastjson must be brought to the parameter types as JSON
        // bodies are: (6, 8) gives 10.0 and 1.5 + 2.5 gives 4.0.
        String fastjson = "application/fastjson";
        HttpResponse<String> bean = server.send("POST", component + "distanceResults.json?returnContent=true", fastjson,
                "{\"arg0\":{\"x\":6,\"y\":8}}");
        assertEquals(201, bean.statusCode(), bean.body());
        assertEquals(10.0, Double.parseDouble(bean.body()));
        HttpResponse<String> numbers = server.send("POST", component + "addResult.json?returnContent=true", fastjson,
                "{\"arg0\":1.5,\"arg1\":2.5}");
        assertEquals(4.0, Double.parseDouble(numbers.body()));
        // An object where a number is expected is refused with 400.
        assertEquals(400, server.send("POST", component + "addResult.json", fastjson, "{\"arg0\":{\"x\":1},\"arg1\":2}").statusCode());
    }

    @Test
    void methodPageLinksToAnEmptyPostForm() throws Exception {
        // The HTML page of a method links to the same resource with returnPostAction=true, which
        // answers with a form.
        HttpResponse<String> page = server.get(component + "addResult.html?arg0=1&arg1=2");
        assertTrue(page.body().contains("addResult.html?returnPostAction=true"), page.body());
        HttpResponse<String> form = server.get(component + "addResult.html?returnPostAction=true");
        assertEquals(200, form.statusCode(), form.body());
        assertTrue(form.body().contains("<form"), form.body());
    }

    @Test
    void asynchronousRunIsPolledUntilItsResultIsThere() throws Exception {
        // asynchronousReturn=true answers 202; the result is then polled up to 50 times, 100 ms
        // apart.
        HttpResponse<String> accepted = post(component + "distanceResults.json?asynchronousReturn=true", point);
        assertEquals(202, accepted.statusCode());
        String location = locationOf(accepted) + ".json";
        HttpResponse<String> polled = server.get(location);
        for (int i = 0; i < 50 && polled.statusCode() != 200; i++) {
            Thread.sleep(100);
            polled = server.get(location);
        }
        assertEquals(5.0, Double.parseDouble(polled.body()));
    }

    @Test
    void tunnelledAndSplitRequests() throws Exception {
        // _method=POST tunnels a POST through GET, with the URL-encoded body in requestEntity.
        String resource = component + "distanceResults.json?_method=POST&requestEntity=";
        HttpResponse<String> tunnelled = server.get(resource + encode(point));
        assertEquals(201, tunnelled.statusCode());
        assertEquals(5.0, number(server.get(locationOf(tunnelled))));

        String entity = "{\"arg0\":{\"x\":6,\"y\":8}}";
        // The body is split at character 10 into "{"arg0":{"" and "x":6,"y":8}}" and sent as two
        // sections, index 1 first.
        String split = resource + "%s&sectionCount=2&sectionIndex=%d";
        HttpResponse<String> part = server.get(String.format(split, encode(entity.substring(10)), 1));
        // An incomplete section answers 200 with an empty body.
        assertEquals(200, part.statusCode());
        assertEquals("", part.body());
        HttpResponse<String> last = server.get(String.format(split, encode(entity.substring(0, 10)), 0));
        // Once both sections are in, the run is stored: (6, 8) gives 10.0. Index 2 with
        // sectionCount=2 is out of range and gives 400.
        assertEquals(201, last.statusCode());
        assertEquals(10.0, number(server.get(locationOf(last))));
        assertEquals(400, server.get(String.format(split, encode(entity), 2)).statusCode());

        // _method=GET makes a form-encoded POST run as a GET on arg0=1 and arg1=2, giving 3.0.
        HttpResponse<String> asGet = server.send("POST", component + "addResult.json?_method=GET",
                "application/x-www-form-urlencoded", "arg0=1&arg1=2");
        assertEquals(3.0, number(asGet));
    }

    private static HttpResponse<String> post(String path, String body) throws Exception {
        return server.send("POST", path, "application/json", body);
    }

    private static String locationOf(HttpResponse<String> response) {
        return path(new JSONObject(response.body()).getString("newResourceLocation"));
    }

    /**
     * Keeps only the path of the absolute URL, dropping scheme, host and query.
     */
    private static String path(String url) {
        return URI.create(url).getPath();
    }

    private static double number(HttpResponse<String> response) {
        // Status is checked first, so a failure shows the body rather than a parse error.
        assertEquals(200, response.statusCode(), response.body());
        return Double.parseDouble(response.body());
    }

    private static String encode(String text) {
        // Encodes as UTF-8 for use as a query value.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
