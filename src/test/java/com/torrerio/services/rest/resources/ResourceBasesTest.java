/*
 * Tests the product resource bases by starting an embedded webapp from src/test/webapp-bases and
 * sending HTTP requests to small nested subclasses that add two numbers, measure a distance, greet
 * or list child resources. One static server is started before all tests and closed after them,
 * and every test shares it. Each test sends JSON or query parameters and checks status codes and
 * bodies. The asynchronous tests poll up to 50 times, 100 ms apart, until a result or a released
 * ID shows up.
 */
package com.torrerio.services.rest.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrerio.services.rest.SortedCatalog;
import com.torrerio.services.rest.TempObjRepository;
import com.torrerio.services.rest.WebappServer;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;

/**
 * The resource bases for products, through small subclasses registered in src/test/webapp-bases.
 */
class ResourceBasesTest {

    /**
     * Shared arithmetic for the sum resources: reads "a" and "b" as Number and adds their double
     * values, so {"a":1.5,"b":2} gives 3.5. A missing key makes doubleValue throw
     * NullPointerException, which is how the post with only "a" in
     * failedAsynchronousRunReleasesItsID makes its run fail.
     */
    static double sum(Map params) {
        return ((Number) params.get("a")).doubleValue() + ((Number) params.get("b")).doubleValue();
    }

    /**
     * Synchronous result set: the test expects a POST to answer 201 with the stored result's
     * location, or the value itself with returnContent=true, and PUT to answer 405.
     */
    public static class Sums extends AlgorithmResultSetResource {
        public Sums(Context context, Request request, Response response) {
            super(context, request, response);
        }

        @Override
        public Object runArithmetic(Map params) {
            return sum(params);
        }

        @Override
        protected String getArithName() {
            return "sum";
        }

        @Override
        public Map<String, Class> createArithParamClassMappings() {
            // Declares both parameters as Double for the base to decode the posted body; Map.of
            // gives an immutable map.
            return Map.of("a", Double.class, "b", Double.class);
        }

        @Override
        public boolean isResourceExist() {
            return true;
        }
    }

    /**
     * Asynchronous variant of Sums: the test expects the POST to answer 202 with a location that
     * only later serves the result.
     */
    public static class AsyncSums extends AsynchronizedResource {
        public AsyncSums(Context context, Request request, Response response) {
            super(context, request, response);
        }

        @Override
        public Object runArithmetic(Map params) {
            return sum(params);
        }

        @Override
        protected String getArithName() {
            return "sum";
        }

        @Override
        public Map<String, Class> createArithParamClassMappings() {
            return Map.of("a", Double.class, "b", Double.class);
        }

        /**
         * Left empty, so nothing is checked here and a body missing "b" still gets 202; the
         * failure only comes when the sum runs.
         */
        @Override
        public void checkRequestEntityObjectValid(Object params) {
        }

        @Override
        public boolean isResourceExist() {
            return true;
        }
    }

    /**
     * Result resource for one sum, with the father resource always reported as existing and the
     * request entity typed as Double.
     */
    public static class SumResult extends AlgorithmResultResource {
        public SumResult(Context context, Request request, Response response) {
            super(context, request, response);
        }

        @Override
        protected String getArithName() {
            return "sum";
        }

        @Override
        protected boolean isFatherResourceExist() {
            return true;
        }

        @Override
        protected Object runArithMetic(Map<String, Object> params) {
            return sum(params);
        }

        @Override
        protected Class createRequestEntityObjectClass() {
            return Double.class;
        }
    }

    /**
     * Simple algorithm answering GET from URL parameters: x=3&y=4 gives Math.hypot(3, 4) = 5.0;
     * the test expects POST to answer 405.
     */
    public static class Distance extends SimpleAlgorithmResultResourceBase {
        public Distance(Context context, Request request, Response response) {
            super(context, request, response);
        }

        @Override
        protected Object runArithMetic(Map<String, Object> params) {
            return Math.hypot((Double) params.get("x"), (Double) params.get("y"));
        }

        @Override
        protected Map<String, Class> createArithParamClassMappings() {
            return Map.of("x", Double.class, "y", Double.class);
        }

        /**
         * A missing x or y throws IllegalArgumentException, which the test sees as status 400 for
         * ?x=3.
         */
        @Override
        protected void checkUrlParamValid(Map params) {
            if (params.get("x") == null || params.get("y") == null) {
                throw new IllegalArgumentException("x and y are required");
            }
        }

        @Override
        public boolean isResourceExist() {
            return true;
        }
    }

    /**
     * Only GET is added as a supported operation, so the test expects DELETE and POST to answer
     * 405.
     */
    public static class Greeting extends ResourceBaseAdapter {
        public Greeting(Context context, Request request, Response response) {
            super(context, request, response);
            addSupportedOperations(List.of("GET"));
        }

        @Override
        public Object getResourceContent() {
            // The input check runs before any content is built; the test expects a callback
            // parameter such as alert(1) to be refused with 400 and a JSON body holding
            // "code":400.
            ensureInputSafe();
            return Map.of("text", "hello");
        }
    }

    /**
     * Catalog of extra children, from child name to resource type; as a SortedCatalog its listing
     * follows getSortedNames.
     */
    public static class Catalog extends CatalogListResourceBase implements SortedCatalog {
        public Catalog(Context context, Request request, Response response) {
            super(context, request, response);
        }

        @Override
        protected Map<String, String> createExtraChildResourceTypeMapping() {
            Map<String, String> children = new LinkedHashMap<>();
            children.put("distance", "basesDistance");
            children.put("sums", "basesSums");
            children.put("greeting", "basesGreeting");
            // The test expects "missing" never to appear in the listing, while the other three do.
            children.put("missing", "basesMissing");
            return children;
        }

        @Override
        public String[] getSortedNames() {
            // Sets the listing order: with "missing" left out the test expects greeting, sums,
            // distance, which is this order and not the insertion order above.
            return new String[] { "greeting", "missing", "sums", "distance" };
        }
    }

    /**
     * Shared by every test; set in start and closed in stop.
     */
    private static WebappServer server;

    @BeforeAll
    static void start() throws Exception {
        server = WebappServer.start("src/test/webapp-bases");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static HttpResponse<String> post(String path, String json) throws Exception {
        return server.send("POST", path, "application/json", json);
    }

    /**
     * Cuts an absolute location down to the part from "/rest/" on, so it can go back to the
     * server: ".../rest/sums/7" becomes "/rest/sums/7". Without "/rest/", indexOf gives -1 and
     * substring throws StringIndexOutOfBoundsException.
     */
    private static String path(String location) {
        return location.substring(location.indexOf("/rest/"));
    }

    @Test
    void algorithmResultIsStoredFetchedAndDeleted() throws Exception {
        // 1.5 + 2 is stored as 3.5, and the reply body carries the new location in
        // newResourceLocation.
        HttpResponse<String> created = post("/rest/sums.json", "{\"a\":1.5,\"b\":2}");
        assertEquals(201, created.statusCode(), created.body());
        String result = path(new JSONObject(created.body()).getString("newResourceLocation"));
        assertEquals("3.5", server.get(result).body());
        // returnContent=true answers with the computed value instead of a location.
        assertEquals("3.5", post("/rest/sums.json?returnContent=true", "{\"a\":1.5,\"b\":2}").body());

        // Once deleted, the result answers 404; the set itself refuses PUT with 405.
        assertEquals(200, server.send("DELETE", result, null, null).statusCode());
        assertEquals(404, server.get(result).statusCode());
        assertEquals(405, server.send("PUT", "/rest/sums.json", "application/json", "{}").statusCode());
    }

    @Test
    void asynchronizedResourceAnswers202ThenTheResult() throws Exception {
        HttpResponse<String> accepted = post("/rest/asyncSums.json", "{\"a\":2,\"b\":3}");
        assertEquals(202, accepted.statusCode(), accepted.body());
        // ".json" is appended so each poll asks for the JSON form of the result.
        String result = path(new JSONObject(accepted.body()).getString("newResourceLocation")) + ".json";
        HttpResponse<String> answer = server.get(result);
        // At most 50 polls 100 ms apart, about 5 s, stopping at the first 200; 2 + 3 then reads
        // "5.0".
        for (int i = 0; i < 50 && answer.statusCode() != 200; i++) {
            Thread.sleep(100);
            answer = server.get(result);
        }
        assertEquals("5.0", answer.body());
    }

    @Test
    void failedAsynchronousRunReleasesItsID() throws Exception {
        HttpResponse<String> accepted = post("/rest/asyncSums.json", "{\"a\":2}");
        assertEquals(202, accepted.statusCode(), accepted.body());
        String location = new JSONObject(accepted.body()).getString("newResourceLocation");
        // The ID is the last path segment of the location.
        String id = location.substring(location.lastIndexOf('/') + 1);
        // Waits up to about 5 s for the repository entry under "sum" with this ID to go, since the
        // sum without "b" fails.
        for (int i = 0; i < 50 && TempObjRepository.getInstance().contain("sum", id); i++) {
            Thread.sleep(100);
        }
        assertFalse(TempObjRepository.getInstance().contain("sum", id));
    }

    @Test
    void simpleAlgorithmDecodesTheUrlParameters() throws Exception {
        // hypot(3, 4) is 5.0; without y, checkUrlParamValid makes it 400; POST is not supported,
        // so 405.
        assertEquals("5.0", server.get("/rest/distance.json?x=3&y=4").body());
        assertEquals(400, server.get("/rest/distance.json?x=3").statusCode());
        assertEquals(405, post("/rest/distance.json", "{}").statusCode());
    }

    @Test
    void sortedCatalogListsItsExtraChildrenInOrder() throws Exception {
        // Collects the child names in the order the listing returns them.
        JSONArray children = new JSONArray(server.get("/rest/bases.json").body());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < children.length(); i++) {
            names.add(children.getJSONObject(i).getString("name"));
        }
        assertEquals(List.of("greeting", "sums", "distance"), names);
    }

    @Test
    void adapterAllowsOnlyTheAddedOperationsAndRefusesUnsafeInput() throws Exception {
        assertEquals("hello", new JSONObject(server.get("/rest/greeting.json").body()).getString("text"));
        assertEquals(405, server.send("DELETE", "/rest/greeting.json", null, null).statusCode());
        assertEquals(405, post("/rest/greeting.json", "{}").statusCode());

        HttpResponse<String> unsafe = server.get("/rest/greeting.json?callback=alert(1)");
        assertEquals(400, unsafe.statusCode());
        assertTrue(unsafe.body().contains("\"code\":400"), unsafe.body());
    }
}
