/*
 * Converts a result object with Converter.fromIserverObject and hands the converted value to the
 * inherited JSON encoding path; a null result gives null.
 */
package com.torrerio.services.rest.encoders;

import com.google.common.collect.Lists;
import com.torrerio.services.ietf.geojson.Converter;

import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

public class GeoJSONEncoder extends JsonEncoder {
    private Converter converter = new Converter();

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        return Lists.newArrayList(new MediaType("application/geojson"));
    }

    @Override
    public Representation toRepresentation(MediaType mediaType, Object resultObj) {
        if (resultObj == null) {
            return null;
        }
        Object object = converter.fromIserverObject(resultObj);
        // The inherited isEncodeAllow check uses this class's list, so only application/geojson
        // passes; any other type yields null.
        return super.toRepresentation(mediaType, object);
    }
}
