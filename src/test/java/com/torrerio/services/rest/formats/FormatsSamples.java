/*
 * Supplies the beans and Restlet resources behind the formats test webapp. Entity mixes shapes for
 * the encoders and decoders: public fields, an enum, a nested Part, a list of Parts and a double
 * array reached only through its getter and setter. sample() builds the fixed instance.
 * EntityResource keeps one Entity in a static field shared by all requests. GeometryResource
 * returns a fixed rectangle whose type comes from the query. ImageResource returns the classpath
 * URL of a PNG.
 */
package com.torrerio.services.rest.formats;

import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.PrjCoordSysType;
import com.torrerio.services.protocols.georss.GeoRSSObject;
import com.torrerio.services.rest.PostResult;
import com.torrerio.services.rest.commontypes.RequestEntityParamInfo;
import com.torrerio.services.rest.resources.ResourceBaseAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;

/**
 * Beans and resources of the formats test webapp (src/test/webapp-formats).
 */
public final class FormatsSamples {

    /** Public fields and a bean property: an enum, a nested bean, a list of beans, a typed array. */
    public static class Entity implements Serializable {
        public String name;
        public PrjCoordSysType prjCoordSysType;
        public Part part;
        public List<Part> parts;
        private double[] values;

        public double[] getValues() {
            return values;
        }

        public void setValues(double[] values) {
            this.values = values;
        }
    }

    public static class Part implements Serializable {
        public String label;
        public int count;
    }

    public static Entity sample() {
        Entity entity = new Entity();
        entity.name = "sample";
        entity.prjCoordSysType = PrjCoordSysType.PCS_EARTH_LONGITUDE_LATITUDE;
        entity.part = part("a", 1);
        // The list is copied into an ArrayList, so it can grow, unlike the fixed-size view that
        // Arrays.asList returns.
        entity.parts = new ArrayList<Part>(Arrays.asList(part("b", 2), part("c", 3)));
        // The int literal 2 widens to 2.0 in the double array.
        entity.values = new double[]{1.5, 2};
        return entity;
    }

    public static Part part(String label, int count) {
        Part part = new Part();
        part.label = label;
        part.count = count;
        return part;
    }

    /** /formats: an Entity; PUT replaces it, POST decodes the entity and hands it back as the child content, DELETE keeps it. */
    public static class EntityResource extends ResourceBaseAdapter {
        /**
         * The field is static, so a PUT's replacement is seen by every later request and stays for
         * the rest of the JVM's life.
         */
        static Entity stored = sample();

        public EntityResource(Context context, Request request, Response response) {
            super(context, request, response);
            setSupportedOperations(new ArrayList<String>(Arrays.asList("GET", "HEAD", "POST", "PUT", "DELETE")));
        }

        @Override
        public Object getResourceContent() {
            return stored;
        }

        @Override
        public Object getRequestEntityObject() {
            // The request body is decoded into an Entity.
            return getRequestEntityObject(Entity.class);
        }

        @Override
        public void checkRequestEntityObjectValid(Object requestEntity) {
            // Only a null entity goes to the base check; any non-null entity is accepted as it is.
            if (requestEntity == null) {
                super.checkRequestEntityObjectValid(null);
            }
        }

        @Override
        public boolean isUpdate() {
            return true;
        }

        @Override
        public void update(Object content) {
            // A content object that is not an Entity fails here with a ClassCastException.
            stored = (Entity) content;
        }

        @Override
        public PostResult createChild(Object content) {
            PostResult result = new PostResult();
            // POST stores nothing and hands the decoded entity back as the child content.
            result.childContent = content;
            return result;
        }

        @Override
        public RequestEntityParamInfo getRequestEntityParamInfo(Method method) {
            RequestEntityParamInfo info = new RequestEntityParamInfo();
            // The field mapping is taken from Entity's own fields, describing the request entity
            // for every method.
            info.fieldMapping = getFieldMappingForClass(Entity.class);
            return info;
        }
    }

    /** /formats/geometry: a square of the type given by ?type= (REGION by default), wrapped for GeoRSS. */
    public static class GeometryResource extends ResourceBaseAdapter {
        public GeometryResource(Context context, Request request, Response response) {
            super(context, request, response);
            setSupportedOperations(new ArrayList<String>(Arrays.asList("GET", "HEAD")));
        }

        @Override
        public Object getResourceContent() {
            Geometry geometry = new Geometry();
            // Without a type parameter the geometry is a REGION.
            geometry.type = getURLParameter().getOrDefault("type", "REGION");
            // Four corners of a 10 by 5 rectangle starting at the origin.
            geometry.points = new double[][]{{0, 0}, {10, 0}, {10, 5}, {0, 5}};
            // The geometry is wrapped only when the preferred variant is application/georss; every
            // other format gets the bare geometry.
            if (new MediaType("application/georss").equals(getPreferredVariant().getMediaType())) {
                GeoRSSObject wrapper = new GeoRSSObject();
                wrapper.value = geometry;
                return wrapper;
            }
            return geometry;
        }
    }

    /** /formats/image: the URL of a PNG image. */
    public static class ImageResource extends ResourceBaseAdapter {
        public ImageResource(Context context, Request request, Response response) {
            super(context, request, response);
            setSupportedOperations(new ArrayList<String>(Arrays.asList("GET", "HEAD")));
        }

        @Override
        public Object getResourceContent() {
            // The leading slash resolves the path from the classpath root; the result is null if
            // the image is missing.
            return FormatsSamples.class.getResource("/formats/pixel.png");
        }
    }
}
