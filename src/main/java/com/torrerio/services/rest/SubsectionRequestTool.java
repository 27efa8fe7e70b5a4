package com.torrerio.services.rest;

import com.torrerio.services.util.ResourceManager;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Joins requests that a client sends in parts (URL parameters sectionCount and sectionIndex, each part carrying a
 * piece of the requestEntity parameter) because a URL may not hold the whole request.
 */
public class SubsectionRequestTool {
    private static final String SUBSECTION_GROUP = "subsectionRequestEntity";
    private static final double SUBSECTION_HOLD_TIME = 40;
    private static final String REQUEST_ENTITY = "requestEntity";
    private static final String SECTION_COUNT = "sectionCount";
    private static final String SECTION_INDEX = "sectionIndex";
    /** The most parts a request may be sent in: the parts kept so far are held in arrays of the section count. */
    static final int MAX_SECTION_COUNT = 10000;
    private static final ResourceManager message = new ResourceManager("resource/rest");

    private SubsectionRequestTool() {
    }

    /**
     * Returns the query string of the whole request.
     *
     * @param repository keeps the parts received so far
     * @param queryString the query string of this request (values still URL-encoded)
     * @param cacheKey names the request the parts belong to
     * @return the query string unchanged when it is not a part; when the last part arrives, the parameters of all
     *         parts with the requestEntity pieces joined in index order; null while parts are missing
     * @throws NumberFormatException if sectionCount or sectionIndex is not a number or out of range (sectionCount
     *         from 1 to {@link #MAX_SECTION_COUNT})
     */
    public static String getCompleteQueryString(TempObjRepository repository, String queryString, String cacheKey) {
        Map<String, String> params = parse(queryString);
        String countStr = params.get(SECTION_COUNT);
        String indexStr = params.get(SECTION_INDEX);
        // Only a request with both parameters is a part; any other request passes through
        // unchanged.
        if (countStr == null || indexStr == null) {
            return queryString;
        }
        int count = Integer.parseInt(countStr.trim());
        int index = Integer.parseInt(indexStr.trim());
        // Bounds the size of the array allocated below; parseInt already throws for text that is
        // not a number.
        if (count < 1 || count > MAX_SECTION_COUNT) {
            throw new NumberFormatException(message.getMessage("SubsectionRequestTool.sectionCount.illegal", countStr));
        }
        if (index < 0 || index >= count) {
            throw new NumberFormatException(message.getMessage("SubsectionRequestTool.sectionIndex.illegal", indexStr));
        }

        String[] parts;
        // One lock for all keys, so parts that arrive together never both start from the same
        // saved array and lose a piece.
        synchronized (SubsectionRequestTool.class) {
            Object saved = repository.get(SUBSECTION_GROUP, cacheKey);
            // A saved array of another count is dropped and collecting starts over; a resent index
            // overwrites its earlier piece.
            if (saved instanceof SectionQueries && ((SectionQueries) saved).queries.length == count) {
                parts = ((SectionQueries) saved).queries;
            } else {
                parts = new String[count];
            }
            parts[index] = queryString;
            for (String part : parts) {
                if (part == null) {
                    // Each later part reads the saved array back and adds its own piece.
                    repository.save(SUBSECTION_GROUP, cacheKey, new SectionQueries(parts), SUBSECTION_HOLD_TIME);
                    return null;
                }
            }
            // Removed once complete, so the same key can start a new request.
            repository.remove(SUBSECTION_GROUP, cacheKey);
        }

        Map<String, String> merged = new LinkedHashMap<String, String>();
        StringBuilder requestEntity = new StringBuilder();
        for (String part : parts) {
            for (Map.Entry<String, String> entry : parse(part).entrySet()) {
                String key = entry.getKey();
                if (REQUEST_ENTITY.equals(key)) {
                    requestEntity.append(entry.getValue());
                } else if (!SECTION_COUNT.equals(key) && !SECTION_INDEX.equals(key)) {
                    String value = merged.get(key);
                    // Equal values are kept once and differing ones are joined, e.g. "x" then "y"
                    // gives "xy".
                    merged.put(key, value == null || value.equals(entry.getValue()) ? entry.getValue() : value + entry.getValue());
                }
            }
        }
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : merged.entrySet()) {
            result.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        // The requestEntity pieces stay encoded and are joined in index order, always as the last
        // parameter, even when empty.
        return result.append(REQUEST_ENTITY).append('=').append(requestEntity).toString();
    }

    /**
     * Splits a query string into name and value, leaving the values encoded.
     */
    private static Map<String, String> parse(String queryString) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (queryString == null) {
            return params;
        }
        // Empty pairs are skipped, a name without '=' gets "", and a repeated name keeps its last
        // value.
        for (String pair : queryString.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return params;
    }

    /**
     * The query strings of the parts received so far, by section index.
     */
    private static class SectionQueries implements Serializable {
        private static final long serialVersionUID = -6213718430826594211L;

        private final String[] queries;

        SectionQueries(String[] queries) {
            this.queries = queries;
        }
    }
}
