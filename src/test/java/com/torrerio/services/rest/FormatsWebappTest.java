/*
 * Runs the webapp in src/test/webapp-formats in one WebappServer shared by all tests, and checks
 * over HTTP how each output postfix is written and how each request body type is read. GET tests
 * read the formats resource and its geometry and image children. POST tests send the same entity
 * in several body formats to an echo URL with returnContent=true. The PUT test restores the saved
 * state afterwards, so the other tests can go on expecting the name "sample".
 */
package com.torrerio.services.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrerio.services.rest.formats.FormatsSamples;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Output and input formats through RestServlet, on the resources of src/test/webapp-formats.
 */
class FormatsWebappTest {

    /**
     * The entity shared by the POST and PUT tests. Its name, part count and first value (posted,
     * 7, 3.25) are what those tests read back.
     */
    private static final String ENTITY = "{\"name\":\"posted\",\"prjCoordSysType\":\"PCS_NON_EARTH\","
            + "\"part\":{\"label\":\"p\",\"count\":7},\"parts\":[{\"label\":\"q\",\"count\":8}],\"values\":[3.25,4]}";

    /**
     * Started once before all tests and closed after them, so every test sees the same server and
     * the same resource state.
     */
    private static WebappServer server;

    @BeforeAll
    static void start() throws Exception {
        server = WebappServer.start("src/test/webapp-formats");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Prefixes each path with /rest, the servlet path every request in this class goes through.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        return server.get("/rest" + path);
    }

    /**
     * Gives an empty string when no Content-Type is sent, so the startsWith checks fail instead of
     * throwing.
     */
    private static String type(HttpResponse<?> response) {
        return response.headers().firstValue("Content-Type").orElse("");
    }

    @Test
    void getsEachFormat() throws Exception {
        HttpResponse<String> json = get("/formats.json");
        JSONObject entity = new JSONObject(json.body());
        assertTrue(type(json).startsWith("application/json"));
        assertEquals(3, entity.getJSONArray("parts").getJSONObject(1).getInt("count"));
        assertEquals("a", entity.getJSONObject("part").getString("label"));
        assertEquals(1.5, entity.getJSONArray("values").getDouble(0));

        // XML writes the nested part with each of its fields as a child element.
        assertTrue(get("/formats.xml").body().contains("<part><label>a</label><count>1</count></part>"));
        HttpResponse<String> rjson = get("/formats.rjson");
        assertTrue(type(rjson).startsWith("text/plain"));
        // rjson is indented JSON served as text/plain. The check looks for a newline and three
        // spaces before the name key.
        assertTrue(rjson.body().contains("\n   \"name\": \"sample\""));
        assertEquals("sample", new JSONObject(get("/formats.fastjson").body()).getString("name"));
        String jsonp = get("/formats.jsonp?callback=f").body();
        // With a callback, the JSON object is wrapped as f(...,200), with the status after the
        // object.
        assertTrue(jsonp.startsWith("f({") && jsonp.endsWith("},200)"), jsonp);
        // Without a callback, the jsonp answer still contains the resource URL with an empty
        // callback parameter.
        assertTrue(get("/formats.jsonp").body().contains("/rest/formats.jsonp?callback="));
    }

    @Test
    void getsGeometryAndImage() throws Exception {
        JSONObject polygon = new JSONObject(get("/formats/geometry.geojson").body());
        assertEquals("Polygon", polygon.getString("type"));
        // The default geometry is a 10 by 5 rectangle whose ring is closed by repeating 0,0.
        assertEquals("[[[0,0],[10,0],[10,5],[0,5],[0,0]]]", polygon.getJSONArray("coordinates").toString());
        assertEquals("LineString", new JSONObject(get("/formats/geometry.geojson?type=LINE").body()).getString("type"));
        // The same polygon in GeoRSS lists y before x for each point, so the point 10,0 appears as
        // "0 10".
        assertTrue(get("/formats/geometry.georss").body()
                .contains("<entry><georss:polygon>0 0 0 10 5 10 5 0 0 0</georss:polygon></entry>"));
        // A CURVE has no GeoJSON form here and is answered 406. With debug=true the status becomes
        // 200 and the code moves into the HTML body.
        assertEquals(406, get("/formats/geometry.geojson?type=CURVE").statusCode());
        HttpResponse<String> debug = get("/formats/geometry.geojson?type=CURVE&debug=true");
        assertEquals(200, debug.statusCode());
        assertTrue(debug.body().contains("<p>code: 406</p>"));

        HttpResponse<String> image = get("/formats/image.png");
        assertEquals("image/png", type(image));
        // The body is read as a String, so only the PNG signature text is checked, not the exact
        // bytes.
        assertTrue(image.body().contains("PNG"));
        HttpResponse<String> redirect = get("/formats/image.png?redirect=true");
        // redirect=true answers 303 with a Location ending in pixel.png instead of sending the
        // image.
        assertEquals(303, redirect.statusCode());
        assertTrue(redirect.headers().firstValue("Location").get().endsWith("/formats/pixel.png"));
    }

    @Test
    void readsEachBodyFormat() throws Exception {
        // returnContent=true makes each POST answer with the decoded entity as JSON, so every body
        // format is checked through the same fields.
        String echo = "/rest/formats.json?returnContent=true";
        String[][] bodies = {
                {"application/json", ENTITY},
                {"application/fastjson", ENTITY},
                {"application/flex", "requestEntity=" + URLEncoder.encode(ENTITY, StandardCharsets.UTF_8)},
                {"text/xml", "<entity><name>posted</name><part><label>p</label><count>7</count></part></entity>"}};
        for (String[] body : bodies) {
            HttpResponse<String> response = server.send("POST", echo, body[0], body[1]);
            JSONObject entity = new JSONObject(response.body());
            // Flex bodies are answered 200 and all the others 201. The media type is used as the
            // failure message.
            assertEquals(body[0].equals("application/flex") ? 200 : 201, response.statusCode(), body[0]);
            assertEquals("posted", entity.getString("name"));
            assertEquals(7, entity.getJSONObject("part").getInt("count"));
        }
        String xml = get("/formats.xml").body();
        // XML written by the server itself is read back when posted as application/xml.
        assertEquals("sample", new JSONObject(server.send("POST", echo, "application/xml", xml).body()).getString("name"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(FormatsSamples.sample());
        }
        // Posts the raw serialized bytes with a separate HttpClient against server.base, declaring
        // an ISO-8859-1 charset.
        HttpResponse<String> serialized = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.base + echo))
                .header("Content-Type", "application/x-java-serialized-object; charset=ISO-8859-1")
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
        // The sample has two parts, and both must survive the Java serialization round trip.
        assertEquals(2, new JSONObject(serialized.body()).getJSONArray("parts").length());

        // A truncated JSON body is answered 400.
        assertEquals(400, server.send("POST", echo, "application/json", "{\"name\":").statusCode());
        // Saves the current state so the PUT can be undone. values is read before the restore and
        // asserted after it, so a failing assertion still leaves the original state in place.
        String original = get("/formats.json").body();
        assertEquals(200, server.send("PUT", "/rest/formats.json", "application/json", ENTITY).statusCode());
        JSONArray values = new JSONObject(get("/formats.json").body()).getJSONArray("values");
        server.send("PUT", "/rest/formats.json", "application/json", original);
        assertEquals(3.25, values.getDouble(0));
    }

    @Test
    void jsonpWithAnInvalidCallbackNeitherUpdatesNorDeletes() throws Exception {
        // The callback f() is percent-encoded and refused as invalid. The PUT answers with code
        // 400 in its body, and the name stays "sample".
        String put = server.send("PUT", "/rest/formats.jsonp?callback=f%28%29", "application/json", ENTITY).body();
        assertTrue(put.contains("\"code\":400"), put);
        assertEquals("sample", new JSONObject(get("/formats.json").body()).getString("name"));
        // DELETE with the same invalid callback is refused the same way.
        String delete = server.send("DELETE", "/rest/formats.jsonp?callback=f%28%29", null, null).body();
        assertTrue(delete.contains("\"code\":400"), delete);
    }

    @Test
    void rendersPagesAndForms() throws Exception {
        // The root HTML page links the formats child.
        assertTrue(get("/.html").body().contains("/formats\">formats</a>"));
        String page = get("/domainComponents/SampleComponent/addResult.html?arg0=1&arg1=2").body();
        // arg0=1 and arg1=2 give 3 in the Content section of the page.
        assertTrue(page.contains("<h2>Content</h2>\n3\n"), page);
        assertTrue(page.contains("addResult.html?returnPostAction=true\">POST form</a>"));
        // getMethodForm=true renders a form with a query input.
        assertTrue(get("/domainComponents/SampleComponent/addResult.html?getMethodForm=true").body()
                .contains("<input name=\"query\""));
        String post = get("/formats.html?returnPostAction=true").body();
        // returnPostAction renders a form whose script posts to the .json URL, with a textarea for
        // the nested part field.
        assertTrue(post.contains("request.open(\"POST\", \"/rest/formats.json\""));
        assertTrue(post.contains("<textarea name=\"part\""));
        String put = get("/formats.html?returnPutAction=true").body();
        // returnPutAction fills the form with the current state: simple fields as inputs and the
        // part as indented JSON.
        assertTrue(put.contains("<input name=\"name\" size=\"60\" data-simple=\"true\" value=\"sample\">"), put);
        assertTrue(put.contains("\"label\": \"a\""));
        // DELETE on the HTML form answers a page that contains "succeed: true".
        assertTrue(server.send("DELETE", "/rest/formats.html", null, null).body().contains("succeed: true"));
    }
}
