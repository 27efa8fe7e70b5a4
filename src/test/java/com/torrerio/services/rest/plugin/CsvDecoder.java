/*
 * Test plugin decoder for text/csv bodies that reads only lists and sets. toSet builds on toList,
 * while toObject and toMap throw UnsupportedOperationException.
 */
package com.torrerio.services.rest.plugin;

import com.torrerio.services.rest.decoders.Decoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.data.MediaType;

/**
 * Plugin decoder: reads a comma-separated text/csv body as a list of trimmed strings.
 */
public class CsvDecoder extends Decoder {

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        return Collections.singletonList(MediaType.TEXT_CSV);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> toList(String plainText, Class<T> elementClass) {
        // Every element is a trimmed String, whatever elementClass says. For example, " a, b"
        // gives ["a", "b"], and an empty body gives one empty string.
        List<T> values = new ArrayList<T>();
        for (String value : plainText.split(",")) {
            values.add((T) value.trim());
        }
        return values;
    }

    @Override
    public <T> T toObject(String plainText, Class<T> type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> toMap(String plainText, Map<String, Class> nameClassMapping) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set toSet(String plainText, Class elementClass) {
        // Duplicates collapse in the HashSet and the original order is lost.
        return new HashSet<Object>(toList(plainText, elementClass));
    }
}
