/*
 * Checks that PreInputValidater tests each input value with the validater registered for its name
 * when there is one, otherwise with the one for its declared type. A failure is thrown as
 * PreInputValidateFailedException carrying the input name and a 400 status.
 */
package com.torrerio.services.rest;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.restlet.data.Status;

class PreInputValidaterTest {

    @Test
    void checksInputsByNameThenByType() {
        // No validater is added for Boolean, yet "TRUE" passes and "yes" fails for returnContent,
        // so Boolean inputs are checked without a registered validater.
        Map<String, Class> types = Map.of("returnContent", Boolean.class, "count", Integer.class);
        PreInputValidater validater = new PreInputValidater()
                .addValidaterByType(Integer.class, s -> s.matches("\\d+"))
                .addValidaterByName("callback", s -> s.matches("[a-zA-Z]\\w*"));

        // callback has no declared type but has a validater by name, while other has neither and
        // goes unchecked.
        assertDoesNotThrow(() -> validater.check(types, Map.of("returnContent", "TRUE", "count", "12", "callback", "cb1", "other", "x")));
        // With a null type map there is no type to check, so "yes" passes.
        assertDoesNotThrow(() -> validater.check(null, Map.of("returnContent", "yes")));

        // The insertion order puts count first. "7" passes, and the exception names returnContent.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("count", "7");
        values.put("returnContent", "yes");
        PreInputValidater.PreInputValidateFailedException e = assertThrows(PreInputValidater.PreInputValidateFailedException.class,
                () -> validater.check(types, values));
        // The error message is the name of the input that failed.
        assertEquals("returnContent", e.getErrorMsg());
        assertEquals(Status.CLIENT_ERROR_BAD_REQUEST, e.getErrorStatus());

        // a validater by name wins over the one of the type
        PreInputValidater.PreInputValidateFailedException byName = assertThrows(PreInputValidater.PreInputValidateFailedException.class,
                () -> validater.check(types, Map.of("callback", "alert(1)")));
        assertEquals("callback", byName.getInvalidInputName());
        // A name validater that refuses everything makes count fail, even though "3" matches the
        // Integer check.
        assertThrows(PreInputValidater.PreInputValidateFailedException.class,
                () -> validater.addValidaterByName("count", s -> false).check(types, Map.of("count", "3")));
    }
}
