/*
 * Exercises the REST encoders and decoders directly, without a server. Each test either encodes a
 * value and reads the text back, or decodes a hand-written body, then asserts the fields that come
 * out. The round trips start from FormatsSamples.sample(), so the expected labels, counts and
 * values follow from that sample. One test adds a type restriction to its own JsonDecoder before
 * decoding. The geometry test changes one Geometry between three encodings, so its assertions
 * depend on that order.
 */
package com.torrerio.services.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.LayerCollection;
import com.torrerio.services.components.commontypes.PrjCoordSysType;
import com.torrerio.services.protocols.georss.GeoRSSObject;
import com.torrerio.services.rest.commontypes.ChildResourceInfo;
import com.torrerio.services.rest.commontypes.ResourceType;
import com.torrerio.services.rest.decoders.JsonDecoder;
import com.torrerio.services.rest.decoders.ObjectStreamDecoder;
import com.torrerio.services.rest.decoders.XMLDecoder;
import com.torrerio.services.rest.encoders.GeoJSONEncoder;
import com.torrerio.services.rest.encoders.GeoRSSEncoder;
import com.torrerio.services.rest.encoders.JsonEncoder;
import com.torrerio.services.rest.encoders.JsonpEncoder;
import com.torrerio.services.rest.encoders.XMLEncoder;
import com.torrerio.services.rest.formats.FormatsSamples;
import com.torrerio.services.rest.formats.FormatsSamples.Entity;
import com.torrerio.services.rest.formats.FormatsSamples.Part;
import com.torrerio.services.rest.util.JsonConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.restlet.data.MediaType;

/**
 * The converter rules under the encoders and decoders that call them.
 */
class FormatsConvertersTest {

    @Test
    void beanToJsonAndBack() throws Exception {
        // Encodes the sample bean to JSON text under the Restlet JSON media type. The same text is
        // decoded next and is decoded again by the restricted decoder below.
        String json = new JsonEncoder().toRepresentation(MediaType.APPLICATION_JSON, FormatsSamples.sample()).getText();
        Entity entity = new JsonDecoder().toObject(json, Entity.class);
        assertEquals("a", entity.part.label);
        assertEquals(3, entity.parts.get(1).count);
        assertEquals(PrjCoordSysType.PCS_EARTH_LONGITUDE_LATITUDE, entity.prjCoordSysType);
        // getValues is compared as a primitive double array, so it must come back as double[]
        // holding 1.5 and 2 in that order.
        assertArrayEquals(new double[]{1.5, 2}, entity.getValues());

        // Maps each argument name to the class it is decoded as. Names missing from this map are
        // dropped, as the size check below shows.
        Map<String, Class> classes = new HashMap<String, Class>();
        classes.put("arg0", Part.class);
        classes.put("arg1", int.class);
        // arg1 arrives as the JSON string "4" but is asked for as int, so it comes back as the
        // Integer 4. arg2 has no class entry and is left out, which leaves two entries.
        Map<String, Object> args = new JsonDecoder().toMap("{\"arg0\":{\"label\":\"x\"},\"arg1\":\"4\",\"arg2\":1}", classes);
        assertEquals("x", ((Part) args.get("arg0")).label);
        assertEquals(4, args.get("arg1"));
        assertEquals(2, args.size());
        // parts must be a JSON array. An object in its place makes decoding throw JSONException
        // rather than give an empty list.
        assertThrows(JSONException.class, () -> new JsonDecoder().toObject("{\"parts\":{}}", Entity.class));

        // A separate decoder is used so that the restriction added below applies only to this
        // decode.
        JsonDecoder restricted = new JsonDecoder();
        JsonConverter.FieldInfo linked = new JsonConverter.FieldInfo();
        linked.type = LinkedList.class;
        // Tells this decoder to build the parts field of Entity with the class set on the
        // FieldInfo, LinkedList here.
        restricted.addTypeRestrict(Entity.class, "parts", linked);
        Entity linkedEntity = restricted.toObject(json, Entity.class);
        assertTrue(linkedEntity.parts instanceof LinkedList);
        assertEquals(3, linkedEntity.parts.get(1).count);
    }

    @Test
    void typedArraysAndStrings() throws Exception {
        // toArray takes the element class and its result is cast to ChildResourceInfo[]. The enum
        // name string becomes a ResourceType, and the JSON string array becomes a String array.
        ChildResourceInfo[] infos = (ChildResourceInfo[]) new JsonDecoder().toArray(
                "[{\"name\":\"a\",\"resourceType\":\"DomainArithmeticResource\",\"supportedMediaTypes\":[\"text/html\"]}]",
                ChildResourceInfo.class);
        assertEquals(ResourceType.DomainArithmeticResource, infos[0].resourceType);
        assertEquals("text/html", infos[0].supportedMediaTypes[0]);

        // A plain String that is not valid JSON is written out as it is, without quotes.
        assertEquals("not {json", new JsonEncoder().toRepresentation(MediaType.APPLICATION_JSON, "not {json").getText());
        JsonpEncoder jsonp = new JsonpEncoder();
        jsonp.setCallBack("f");
        jsonp.setStatus(200);
        // The callback name wraps the JSON-quoted string, with its inner quotes escaped, followed
        // by the status set above, giving f("say \"hi\"",200).
        assertEquals("f(\"say \\\"hi\\\"\",200)", jsonp.toRepresentation(new MediaType("application/jsonp"), "say \"hi\"").getText());
        // Decoding to String accepts raw text as well as a JSON string literal; the quotes are
        // stripped only in the second case.
        assertEquals("plain", new JsonDecoder().toObject("plain", String.class));
        assertEquals("quoted", new JsonDecoder().toObject("\"quoted\"", String.class));
        assertEquals(2.5, new JsonDecoder().toObject("2.5", double.class));
    }

    @Test
    void jsonWithACharsetIsWritten() throws Exception {
        // Uses the JAX-RS MediaType here, not the Restlet one, because isWriteable and writeTo
        // take the JAX-RS type.
        javax.ws.rs.core.MediaType utf8Json = javax.ws.rs.core.MediaType.valueOf("application/json;charset=UTF-8");
        assertTrue(new JsonEncoder().isWriteable(Part.class, Part.class, new Annotation[0], utf8Json));
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<String, Object>();
        new JsonEncoder().writeTo(FormatsSamples.part("a", 1), Part.class, Part.class, new Annotation[0], utf8Json, headers,
                new ByteArrayOutputStream());
        // writeTo puts a Content-Type into the headers map that keeps the charset parameter of the
        // asked media type.
        assertEquals("application/json;charset=UTF-8", headers.getFirst("Content-Type"));
    }

    @Test
    void javaSerializedBodyBuildsOnlyAllowedTypes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // java.io.File is Serializable, so the stream is well formed. The decoder must refuse
            // it because of its class.
            out.writeObject(new File("x"));
        }
        // ISO-8859-1 maps every byte to one char, so the serialized bytes pass through this String
        // unchanged.
        String body = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        assertThrows(IllegalArgumentException.class, () -> new ObjectStreamDecoder().toObject(body, Object.class));
    }

    @Test
    void xmlRoundTrip() throws Exception {
        String xml = new XMLEncoder().toRepresentation(MediaType.TEXT_XML, FormatsSamples.sample()).getText();
        // The encoder names the root element after the nested class, with the $ written as _-. It
        // is renamed to entity here before decoding.
        Entity entity = new XMLDecoder().toObject(xml.replace("com.torrerio.services.rest.formats.FormatsSamples_-Entity", "entity"),
                Entity.class);
        assertEquals("c", entity.parts.get(1).label);
        assertArrayEquals(new double[]{1.5, 2}, entity.getValues());

        // A map root whose layers list holds one empty Layer element decodes to a LayerCollection
        // of size one.
        LayerCollection layers = new XMLDecoder().toObject(
                "<map><layers><com.torrerio.services.components.commontypes.Layer/></layers></map>", LayerCollection.class);
        assertEquals(1, layers.size());
    }

    @Test
    void geometriesByKind() throws Exception {
        Geometry geometry = new Geometry();
        geometry.type = "REGION";
        // parts {3, 4} split the seven points into two rings: {0,0},{1,0},{1,1} and
        // {2,2},{3,2},{3,3},{2,2}. The expected JSON shows the first ring closed by repeating 0,0,
        // which gives a MultiPolygon of two polygons.
        geometry.points = new double[][]{{0, 0}, {1, 0}, {1, 1}, {2, 2}, {3, 2}, {3, 3}, {2, 2}};
        geometry.parts = new int[]{3, 4};
        MediaType geojson = new MediaType("application/geojson");
        // similar compares the two objects regardless of key order, so the check does not depend
        // on where the encoder puts type and coordinates.
        assertTrue(new JSONObject("{\"coordinates\":[[[[0,0],[1,0],[1,1],[0,0]]],[[[2,2],[3,2],[3,3],[2,2]]]],\"type\":\"MultiPolygon\"}")
                .similar(new JSONObject(new GeoJSONEncoder().toRepresentation(geojson, geometry).getText())));

        geometry.type = "POINT";
        // parts is cleared for a single point, which is encoded as a Point holding the one
        // coordinate pair.
        geometry.parts = null;
        geometry.points = new double[][]{{1.5, -2}};
        assertTrue(new JSONObject("{\"coordinates\":[1.5,-2],\"type\":\"Point\"}")
                .similar(new JSONObject(new GeoJSONEncoder().toRepresentation(geojson, geometry).getText())));
        GeoRSSObject wrapper = new GeoRSSObject();
        wrapper.value = geometry;
        String georss = new GeoRSSEncoder().toRepresentation(new MediaType("application/georss"), wrapper).getText();
        // GeoRSS writes the point y first, so {1.5, -2} becomes "-2 1.5". The full text is passed
        // as the failure message.
        assertTrue(georss.contains("<georss:point>-2 1.5</georss:point>"), georss);

        geometry.parts = new int[]{2};
        // With parts set to {2} against the one point, GeoJSON encoding throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new GeoJSONEncoder().toRepresentation(geojson, geometry));
    }
}
