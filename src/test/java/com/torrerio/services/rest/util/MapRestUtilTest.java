/*
 * Checks that MapRestUtil.getMapParameter copies name, scale, center, maxVisibleVertex,
 * visibleScales and dpi from a MapContent into a MapParameter, and puts the layers in a new list
 * with equal elements. Null layers stay null, and a null content is refused.
 */
package com.torrerio.services.rest.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrerio.services.components.commontypes.Layer;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.rest.commontypes.MapContent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MapRestUtilTest {

    @Test
    void copiesTheMapSettingsAndTheLayers() {
        MapContent content = new MapContent();
        content.name = "World";
        content.scale = 1.0E-6;
        content.center = "0,0";
        content.maxVisibleVertex = 3600;
        content.visibleScales = new double[] { 1.0E-5, 1.0E-6 };
        content.dpi = 96;
        List<Layer> layers = new ArrayList<>(List.of(new Layer(), new Layer()));

        MapParameter parameter = MapRestUtil.getMapParameter(content, layers);
        assertEquals("World", parameter.name);
        assertEquals(1.0E-6, parameter.scale);
        // The center string is the same reference, not a copy.
        assertSame(content.center, parameter.center);
        assertEquals(3600, parameter.maxVisibleVertex);
        assertArrayEquals(content.visibleScales, parameter.visibleScales);
        assertEquals(96, parameter.dpi);
        assertEquals(layers, parameter.layers);
        // Equal but a different list, so later changes to the caller's list do not show in the
        // parameter.
        assertNotSame(layers, parameter.layers);

        // Null layers give null; null content throws IllegalArgumentException.
        assertNull(MapRestUtil.getMapParameter(content, null).layers);
        assertThrows(IllegalArgumentException.class, () -> MapRestUtil.getMapParameter(null, layers));
    }
}
