package com.torrerio.services.rest.plugin;

import java.util.List;

/**
 * Component interface that the test plugin's resource serves.
 */
public interface EchoService {

    List<String> getLines();

    /**
     * The implementation appends, so earlier lines stay.
     */
    void addLines(List<String> lines);
}
