/*
 * Exercises the TempObjRepository singleton in two ways. The first test covers hold times given in
 * minutes and what expiry removes. The second reserves an asynchronous ID, then fills it with
 * parameters and a result, updates it and removes it. Each test uses its own group name so the
 * shared instance does not mix their entries.
 */
package com.torrerio.services.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TempObjRepositoryTest {

    private final TempObjRepository repository = TempObjRepository.getInstance();

    @Test
    void storedObjectsExpireAfterTheirHoldTimeInMinutes() throws Exception {
        StringBuilder part = new StringBuilder("a");
        // A hold of 1/60 minute is one second.
        repository.save("expiry", "short", part, 1 / 60.0);
        repository.save("expiry", "long", "kept", 10);
        // get hands back the same instance that was saved, not a copy.
        assertSame(part, repository.get("expiry", "short"));
        Map<String, Object> params = Collections.singletonMap("arg0", 1);
        // saveParamResultEntity generates the key and returns it.
        String id = repository.saveParamResultEntity("expiryArith", params, 2, 1 / 60.0);
        assertEquals(2, repository.getArithResult("expiryArith", id));
        // 2.1 seconds passes the one-second holds with a margin.
        Thread.sleep(2100);
        assertFalse(repository.contain("expiry", "short"));
        assertNull(repository.get("expiry", "short"));
        // The parameters expire together with their result.
        assertNull(repository.getArithParam("expiryArith", id));
        // The ten-minute entry in the same group survives the other entry's expiry.
        assertEquals("kept", repository.get("expiry", "long"));
    }

    @Test
    void asynchronizedIdIsReservedThenFilled() {
        String id = repository.getAsynchronizedID("asyncArith");
        // Each call reserves a different ID.
        assertNotEquals(id, repository.getAsynchronizedID("asyncArith"));
        // A reserved ID counts as present and is listed, yet it holds no result until it is
        // filled.
        assertTrue(repository.contain("asyncArith", id));
        assertTrue(repository.getAllStatusKeys("asyncArith").contains(id));
        assertNull(repository.getArithResult("asyncArith", id));

        Map<String, Object> params = Collections.singletonMap("arg0", 3);
        // Filling the reserved ID with a five-minute hold succeeds and stores the parameters and
        // the result together.
        assertTrue(repository.saveSynchronizedItem("asyncArith", params, "done", 5, id));
        assertEquals(params, repository.getArithParam("asyncArith", id));
        assertEquals("done", repository.getArithResult("asyncArith", id));

        // a result replaced by update keeps its parameters
        assertTrue(repository.update("asyncArith", id, "changed"));
        assertEquals("changed", repository.getArithResult("asyncArith", id));
        assertEquals(params, repository.getArithParam("asyncArith", id));

        // once removed, the id is neither filled nor updated again
        assertTrue(repository.remove("asyncArith", id));
        // After removal, filling the ID returns false instead of storing the entry again.
        assertFalse(repository.saveSynchronizedItem("asyncArith", params, "late", 5, id));
        assertFalse(repository.update("asyncArith", id, "late"));
        assertFalse(repository.contain("asyncArith", id));
    }
}
