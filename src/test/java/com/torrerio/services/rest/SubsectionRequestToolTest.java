/*
 * Checks how SubsectionRequestTool rebuilds a query sent in numbered parts. Parts are held in the
 * shared TempObjRepository singleton under the given key until every index has arrived.
 */
package com.torrerio.services.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SubsectionRequestToolTest {
    /**
     * This is the process-wide singleton, so each case uses its own key ("whole", "parts",
     * "other", "bad") to keep its parts apart.
     */
    private final TempObjRepository repository = TempObjRepository.getInstance();

    private String complete(String query, String key) {
        return SubsectionRequestTool.getCompleteQueryString(repository, query, key);
    }

    @Test
    void joinsThePartsInIndexOrderOnceAllHaveArrived() {
        // A query without sectionCount is returned unchanged.
        assertEquals("_method=POST&requestEntity=%7B%7D", complete("_method=POST&requestEntity=%7B%7D", "whole"));
        // Parts may arrive out of order, and each one returns null until all have arrived; sending
        // index 0 twice still leaves index 1 missing.
        assertNull(complete("sectionCount=3&sectionIndex=2&requestEntity=%22c%22%7D&_method=POST", "parts"));
        assertNull(complete("sectionCount=3&sectionIndex=0&requestEntity=%7B%22a%22&_method=POST", "parts"));
        assertNull(complete("sectionCount=3&sectionIndex=0&requestEntity=%7B%22a%22&_method=POST", "parts"));
        // Parts under another key are collected on their own and do not complete "parts".
        assertNull(complete("sectionCount=2&sectionIndex=1&requestEntity=x", "other"));
        // The requestEntity pieces are joined by index: %7B%22a%22 + %3A + %22c%22%7D, which
        // decodes to {"a":"c"}. The other parameters come from the completing query, and the
        // section parameters are dropped.
        assertEquals("_method=POST&returnContent=true&requestEntity=%7B%22a%22%3A%22c%22%7D",
                complete("sectionCount=3&sectionIndex=1&requestEntity=%3A&_method=POST&returnContent=true", "parts"));
        // Once a query is complete its parts are gone, so a fresh part under the same key starts
        // again and returns null.
        assertNull(complete("sectionCount=3&sectionIndex=1&requestEntity=%3A", "parts"));
    }

    @Test
    void rejectsSectionNumbersThatAreNotNumbersOrOutOfRange() {
        for (String query : new String[] { "sectionCount=two&sectionIndex=0", "sectionCount=2&sectionIndex=x",
                "sectionCount=2&sectionIndex=2", "sectionCount=0&sectionIndex=0", "sectionCount=100000&sectionIndex=0" }) {
            // A non-numeric count or index, an index equal to the count, a count of 0 and a count
            // of 100000 all throw NumberFormatException.
            assertThrows(NumberFormatException.class, () -> complete(query, "bad"));
        }
    }
}
