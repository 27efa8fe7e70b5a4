package com.torrerio.services.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.NotSerializableException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.torrerio.services.rest.util.HttpUtil;

/**
 * Rules of the shared helpers that the REST layer relies on.
 */
class FoundationUtilsTest {

    @Test
    void objectDigestFollowsContent() throws Exception {
        String digest = Tool.computeObjectDigest(new byte[] {1, 2, 3});
        assertTrue(digest.matches("[0-9a-f]{32}"));
        assertEquals(digest, Tool.computeObjectDigest(new byte[] {1, 2, 3}));
        assertNotEquals(digest, Tool.computeObjectDigest(new byte[] {1, 2, 4}));
        ArrayList<Object> notSerializable = new ArrayList<Object>();
        notSerializable.add(new Object());
        assertThrows(NotSerializableException.class, () -> Tool.computeObjectDigest(notSerializable));
    }

    @Test
    void xmlChildLookupAndSerialization() {
        Document doc = XMLTool.parse("<root><a>1</a><b/><a>2</a></root>", false);
        Node root = doc.getDocumentElement();
        assertEquals("1", XMLTool.getChildNode(root, "a").getTextContent());
        assertEquals(2, XMLTool.getChildNodes(root, "a").length);
        assertEquals(0, XMLTool.getChildNodes(root, "c").length);
        assertNull(XMLTool.getChildNode(root, "c"));
        assertEquals("<a>2</a>", XMLTool.toXML(XMLTool.getChildNodes(root, "a")[1]));
        assertThrows(IllegalArgumentException.class, () -> XMLTool.parse("<root>", false));
    }

    @Test
    void messagesAreFormattedFromTheBundles() throws Exception {
        ResourceManager rest = new ResourceManager("resource/rest");
        String[] args = {"/x", "/rest"};
        assertEquals("The root path /rest was not found in the URL /x.",
                rest.getMessage("ResourceBase.rootPathInURL.notFound", (Object[]) args));
        assertEquals("The class a.B cannot be loaded.", rest.getMessage("class.notLoad", new StringBuffer("a.B")));
        assertEquals(rest.getMessage("IOEXCEPTION"), new ResourceManager("resource.rest").getMessage("IOEXCEPTION"));
        assertEquals("no.such.key", rest.getMessage("no.such.key", "x"));
        assertEquals("The argument text is null.",
                new ResourceManager("resource/CommonsUtilsRest").getMessage("JsonDecoder.argument.text.null"));
        List<URL> bundles = Tool.listResource("resource");
        assertTrue(bundles.stream().anyMatch(u -> u.getPath().endsWith("resource/rest.properties")));
    }

    @Test
    void urlParametersAndHoldTime() {
        Map<String, String> params = HttpUtil.getURLParameters("a=%7B%22x%22%3A1%7D&b=x+y&c");
        assertEquals("{\"x\":1}", params.get("a"));
        assertEquals("x y", params.get("b"));
        assertEquals("", params.get("c"));
        assertEquals("%7B", HttpUtil.getURLParameters("a=%7B", false).get("a"));
        assertTrue(HttpUtil.getURLParameters(null).isEmpty());
        Map<String, String> merged = HttpUtil.getURLParameters("_method=GET&a=1", "a=2&b=%20");
        assertEquals("2", merged.get("a"));
        assertEquals(" ", merged.get("b"));
        assertEquals("GET", merged.get("_method"));
        assertEquals("[1,2]", HttpUtil.getURLParameters(null, "{\"arg0\":[1,2]}").get("arg0"));

        Map<String, String> hold = new HashMap<String, String>();
        assertEquals(10.0, HttpUtil.getTempObjHoldTime(10, hold));
        hold.put("holdTime", "30");
        assertEquals(30.0, HttpUtil.getTempObjHoldTime(10, hold));
        hold.put("holdTime", "abc");
        assertEquals(10.0, HttpUtil.getTempObjHoldTime(10, hold));
        hold.put("holdTime", "-5");
        assertEquals(10.0, HttpUtil.getTempObjHoldTime(10, hold));
        hold.put("holdTime", "99999");
        assertEquals(20160.0, HttpUtil.getTempObjHoldTime(10, hold));
    }
}
