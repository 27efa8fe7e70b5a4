/*
 * Checks that ObjectUpdateUtil.updateObject copies the non-null public fields and getter/setter
 * properties of a source onto a target of the same type and returns that target. Strings return
 * the source value, and a type mismatch or null source is refused.
 */
package com.torrerio.services.rest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ObjectUpdateUtilTest {

    public static class Style {
        public String fillColor;
        public Double lineWidth;
        /**
         * Private with accessors, so it can only be copied as a property.
         */
        private String symbol;

        public String getSymbol() {
            return symbol;
        }

        public void setSymbol(String symbol) {
            this.symbol = symbol;
        }
    }

    @Test
    void copiesTheNonNullFieldsAndProperties() {
        Style source = new Style();
        source.fillColor = "red";
        source.setSymbol("circle");
        Style target = new Style();
        target.fillColor = "blue";
        target.lineWidth = 2.0;
        target.setSymbol("square");

        // fillColor red replaces blue, the null lineWidth leaves 2.0 in place, and symbol comes
        // across through its setter.
        assertSame(target, ObjectUpdateUtil.updateObject(source, target));
        assertEquals("red", target.fillColor);
        assertEquals(2.0, target.lineWidth);
        assertEquals("circle", target.getSymbol());

        // For strings the source value itself comes back; mismatched types or a null source throw
        // IllegalArgumentException.
        assertEquals("new", ObjectUpdateUtil.updateObject("new", "old"));
        assertThrows(IllegalArgumentException.class, () -> ObjectUpdateUtil.updateObject(source, "other"));
        assertThrows(IllegalArgumentException.class, () -> ObjectUpdateUtil.updateObject(null, target));
    }
}
