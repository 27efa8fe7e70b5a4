/*
 * Holds lines in a copy-on-write list seeded with one line. getLines returns the live list itself,
 * so callers see lines added later.
 */
package com.torrerio.services.rest.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test component holding lines of text.
 */
public class EchoServiceImpl implements EchoService {

    private final List<String> lines = new CopyOnWriteArrayList<String>();

    public EchoServiceImpl(String firstLine) {
        lines.add(firstLine);
    }

    @Override
    public List<String> getLines() {
        return lines;
    }

    @Override
    public void addLines(List<String> added) {
        lines.addAll(added);
    }
}
