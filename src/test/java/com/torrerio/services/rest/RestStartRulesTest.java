/*
 * Checks three rules the REST start path depends on. DefaultResourceFinder reads a resource XML
 * file into ResourceConfig objects, and ResourceManager merges the product's finders ahead of the
 * SDK's own. ResponseEntityVariantHelper turns a URL's postfix into a media type using the default
 * RestConfig. StatusHandler turns exceptions into statuses and renders them as bodies in the
 * requested format. Each test builds its own inputs; the first writes its XML into a JUnit
 * temporary folder that is removed after the test.
 */
package com.torrerio.services.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrerio.services.rest.commontypes.ResourceConfig;
import com.torrerio.services.rest.commontypes.ResourceConfigList;
import com.torrerio.services.rest.util.DefaultResourceFinder;
import com.torrerio.services.rest.util.ResourceFinder;
import com.torrerio.services.rest.util.ResponseEntityVariantHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * The rules the start path rests on: resource files, URL postfix to media type, errors to statuses and bodies.
 */
class RestStartRulesTest {

    @Test
    void resourceFilesAndTheirLookup(@TempDir Path dir) throws Exception {
        // The XML holds one resource with several odd values: a URL template padded with spaces,
        // an unknown resourceType, encoder names separated by a comma and a space, and no decoder
        // names. The assertions below show what the finder trims, splits or drops.
        File file = dir.resolve("Resources.xml").toFile();
        Files.write(file.toPath(), ("<root><resources><resource><configID>maps</configID>"
                + "<urlTemplates><urlTemplate> /maps </urlTemplate><urlTemplate>/maps.{postfix}</urlTemplate></urlTemplates>"
                + "<resourceImpl>com.torrerio.services.sample.SampleRootResource</resourceImpl>"
                + "<resourceType>NoSuchType</resourceType>"
                + "<extensionEncoderBeanNames>a, b</extensionEncoderBeanNames>"
                + "<extensionHttpActionHandlerBeanName>h</extensionHttpActionHandlerBeanName>"
                + "<getMethodAsForm>true</getMethodAsForm></resource></resources></root>").getBytes(StandardCharsets.UTF_8));
        ResourceConfig maps = new DefaultResourceFinder(file).loadResource().get(0);
        assertEquals("maps", maps.getConfigID());
        // The spaces around " /maps " are trimmed; the template with the {postfix} variable is
        // kept as written.
        assertEquals(Arrays.asList("/maps", "/maps.{postfix}"), maps.getUrlTemplates());
        // An unknown resourceType name comes back as null rather than failing the whole load.
        assertNull(maps.getResourceType());
        // "a, b" is split on the comma and each name is trimmed, giving two entries.
        assertArrayEquals(new String[] {"a", "b"}, maps.getExtensionEncoderBeanNames());
        // An element absent from the XML leaves its property null, not an empty array.
        assertNull(maps.getExtensionDecoderBeanNames());
        assertEquals("h", maps.getExtensionHttpActionHandlerBeanName());
        assertTrue(maps.isGetMethodAsForm());
        assertFalse(maps.isNoMatch());
        // A file that does not exist yields an empty list instead of an exception.
        assertEquals(0, new DefaultResourceFinder(dir.resolve("none.xml").toFile()).loadResource().size());

        // the SDK's own resources come after the product's: a product config with the same id wins
        ResourceFinder productSearch = () -> {
            ResourceConfigList list = new ResourceConfigList();
            ResourceConfig config = new ResourceConfig();
            config.setConfigID("search");
            list.add(config);
            return list;
        };
        // The finders are listed product first. The total of three shows that the SDK's own
        // "search" is not added a second time next to the product's.
        ResourceConfigList all = new ResourceManager(Arrays.asList(productSearch, new DefaultResourceFinder()))
                .getAllResourceConfigs();
        assertEquals(3, all.size());
        // The product's bare config has no resourceImpl, so a null here proves its entry replaced
        // the SDK's.
        assertNull(all.findResourceConfigByID("search").getResourceImpl());
        // staticFiles comes from the SDK's built-in resources; it is marked noMatch and encodes
        // through streamEncoder alone.
        ResourceConfig staticFiles = all.findResourceConfigByID("staticFiles");
        assertTrue(staticFiles.isNoMatch());
        assertArrayEquals(new String[] {"streamEncoder"}, staticFiles.getExtensionEncoderBeanNames());
    }

    @Test
    void urlPostfixGivesTheMediaType() {
        RestConfig config = RestConfig.getDefaultConfig();
        ResponseEntityVariantHelper helper = new ResponseEntityVariantHelper();
        // Each pair is a URL tail and the media type name expected for it. Having no postfix and
        // the numeric postfix "1" both fall back to text/html. The unknown postfix "abc" becomes
        // application/abc.
        String[][] cases = {{"a.json", "application/json"}, {"a.rjson", "application/rjson"}, {"a.jpg", "image/jpeg"},
            {"a.georss", "application/georss"}, {"a", "text/html"}, {"a.1", "text/html"}, {"a.abc", "application/abc"}};
        for (String[] c : cases) {
            Request request = new Request(Method.GET, "http://localhost/rest/" + c[0]);
            // The third argument is the failure message, so a failing case reports its URL tail.
            assertEquals(c[1], helper.getPreferedVariant(request, config.getDefaultMediaType(), config.getRelationInfos())
                    .getMediaType().getName(), c[0]);
        }
    }

    @Test
    void errorsBecomeStatusesWithMethodResultBodies() throws Exception {
        // The context is built with an empty bean list, so the handler gets no beans from it.
        StatusHandler handler = new StatusHandler(new RestContext(new ArrayList<Object>()));
        Request request = new Request(Method.GET, "http://localhost/rest/a.xml");
        Response response = new Response(request);

        // An HttpException keeps its own status and uses its message as the description.
        Status gone = handler.toStatus(new HttpException(Status.CLIENT_ERROR_NOT_FOUND, "gone"), request, response);
        assertEquals(404, gone.getCode());
        assertEquals("gone", gone.getDescription());
        // Any other exception becomes a 500 that carries the exception's message.
        Status broken = handler.toStatus(new IllegalStateException("broken"), request, response);
        assertEquals(500, broken.getCode());
        assertEquals("broken", broken.getDescription());

        // The .xml postfix gives an XML body holding the numeric code and the description.
        String xml = handler.toRepresentation(gone, request, response).getText();
        assertTrue(xml.contains("<code>404</code>") && xml.contains("gone"), xml);

        // With a .jsonp postfix and a callback parameter, the JSON object is wrapped in cb( ... )
        // with the status code as a second argument, e.g. cb({...},500).
        request = new Request(Method.GET, "http://localhost/rest/a.jsonp?callback=cb");
        String jsonp = handler.toRepresentation(broken, request, new Response(request)).getText();
        assertTrue(jsonp.startsWith("cb({") && jsonp.endsWith(",500)"), jsonp);

        // For the unknown postfix "abc" the error body is written as application/json, even though
        // the variant helper reports application/abc for it.
        request = new Request(Method.GET, "http://localhost/rest/a.abc");
        assertEquals(MediaType.APPLICATION_JSON, handler.toRepresentation(gone, request, new Response(request)).getMediaType());
    }
}
