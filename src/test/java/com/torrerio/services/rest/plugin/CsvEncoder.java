/*
 * Test plugin encoder that writes a result as a single text/csv line.
 */
package com.torrerio.services.rest.plugin;

import com.torrerio.services.rest.encoders.Encoder;

import java.util.Collections;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * Plugin encoder: writes a list as one comma-separated line (text/csv).
 */
public class CsvEncoder extends Encoder {

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        return Collections.singletonList(MediaType.TEXT_CSV);
    }

    @Override
    public Representation toRepresentation(MediaType mediaType, Object resultObj) {
        // A List is joined with bare commas without quoting, e.g. ["a", "b"] gives "a,b". Anything
        // else goes through String.valueOf, so null becomes "null".
        String text = resultObj instanceof List ? String.join(",", (List<String>) resultObj) : String.valueOf(resultObj);
        return new StringRepresentation(text, MediaType.TEXT_CSV);
    }
}
