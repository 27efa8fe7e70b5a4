/*
 * Checks how DomainResourceFinder turns a component's public methods into resource configs: a
 * DomainResourceConfig per exposed method, named by its kind, plus one config for stored results.
 * Calculator holds one method of each kind, and Holder checks a method named just get.
 */
package com.torrerio.services.rest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrerio.services.rest.commontypes.DomainResourceConfig;
import com.torrerio.services.rest.commontypes.ResourceConfig;
import com.torrerio.services.rest.commontypes.ResourceConfigList;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class DomainResourceFinderTest {

    /** A component with one method of each kind. */
    public static class Calculator {
        /**
         * Getter; the test expects it under the property name "scale".
         */
        public int getScale() {
            return 2;
        }

        public double add(double a, double b) {
            return a + b;
        }

        public int twice(int a) {
            return 2 * a;
        }

        /**
         * Overloads of twice become twiceResult_1 and twiceResult_2, by parameter count.
         */
        public int twice(int a, int b) {
            return 2 * (a + b);
        }

        /**
         * Takes a List rather than plain doubles like add; the test expects it named sumResults
         * and not marked simple.
         */
        public int sum(List<Integer> values) {
            return values.size();
        }

        public void reset() {
        }
    }

    @Test
    void namesOneResourcePerMethodByItsKind() {
        // The map goes from the component path "calc" to the instance.
        ResourceConfigList configs = new DomainResourceFinder(Collections.singletonMap("calc", new Calculator()))
                .loadResource();
        Map<String, DomainResourceConfig> byID = new TreeMap<String, DomainResourceConfig>();
        ResourceConfig resultConfig = null;
        // Domain configs are filed by ID; any other config is kept as resultConfig, the last one
        // if there were several.
        for (int i = 0; i < configs.size(); i++) {
            if (configs.get(i) instanceof DomainResourceConfig) {
                DomainResourceConfig config = (DomainResourceConfig) configs.get(i);
                byID.put(config.getDomainResourceID(), config);
                assertEquals("calc", config.getDomianPath());
                assertEquals(Arrays.asList("/domainComponents/{componentPath}/{domianResourceID}"),
                        config.getUrlTemplates());
            } else {
                resultConfig = configs.get(i);
            }
        }
        // getters by property, simple methods <name>Result (_<count> when overloaded), others <name>Results;
        // void methods are left out
        assertEquals(new HashSet<String>(Arrays.asList("scale", "addResult", "twiceResult_1", "twiceResult_2",
                "sumResults")), byID.keySet());
        assertEquals("getScale", byID.get("scale").getDomainMethod().getName());
        assertEquals(2, byID.get("twiceResult_2").getDomainMethod().getParameterCount());
        assertTrue(byID.get("addResult").isSimapleMethod());
        assertFalse(byID.get("sumResults").isSimapleMethod());
        assertEquals("domainResourceResult", resultConfig.getConfigID());
        assertEquals(Arrays.asList("/domainComponents/{componentPath}/{domianResourceID}/{domainArithResultID}"),
                resultConfig.getUrlTemplates());
    }

    /** A component whose method is named just get. */
    public static class Holder {
        /**
         * Named get with no property after it; the test expects it as the simple method getResult
         * and reads it as the first config.
         */
        public int get() {
            return 1;
        }
    }

    @Test
    void methodNamedGetIsASimpleMethod() {
        ResourceConfigList configs = new DomainResourceFinder(Collections.singletonMap("holder", new Holder())).loadResource();
        assertEquals("getResult", ((DomainResourceConfig) configs.get(0)).getDomainResourceID());
    }
}
