/*
 * Runs one save/get/update/list/remove/destroy sequence against the Ehcache, Redis and HSQLDB
 * repository providers. Each provider is made through RepositoryProviderFactory and initialized
 * with its own setting type. Further checks per provider follow. Ehcache keeps objects by
 * reference and disposes Disposable results on expiry or removal. Redis caps its key history.
 * HSQLDB boxes collections and enums for storage. The boxes survive a fastjson round trip. The
 * Redis test needs a running server named by system properties or environment variables.
 */
package com.torrerio.services.rest.repository;

import static org.junit.jupiter.api.Assertions.*;

import com.torrerio.services.components.spi.Disposable;
import com.torrerio.services.repository.RepositoryProvider;
import com.torrerio.services.repository.RepositorySetting;
import com.torrerio.services.rest.ParamResultEntity;
import com.torrerio.services.util.FastJSONUtils;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepoProvidersTest {

    /**
     * An enum, so the tests can check that enum values survive storage.
     */
    public enum Mode { A, B }

    /**
     * The bean compares by value, so it still matches when a provider returns a deserialized copy
     * instead of the stored object.
     */
    public static class Bean implements java.io.Serializable {
        public String name;
        public Mode mode;
        public List<Integer> ids;

        public Bean() {
        }

        Bean(String name, Mode mode, Integer... ids) {
            this.name = name;
            this.mode = mode;
            this.ids = Arrays.asList(ids);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Bean && Objects.equals(name, ((Bean) o).name) && mode == ((Bean) o).mode
                    && Objects.equals(ids, ((Bean) o).ids);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, mode, ids);
        }
    }

    static class Resource implements Disposable {
        /**
         * Set by dispose, so a test can see whether the provider disposed the stored result.
         */
        boolean disposed;

        @Override
        public void dispose() {
            disposed = true;
        }
    }

    private static RepositoryProvider init(Class<? extends RepositoryProvider> type, RepositorySetting setting) {
        RepositoryProvider provider = new RepositoryProviderFactory().newInstance(type);
        // A failed init fails the test and shows the setting's text as the message.
        assertTrue(provider.init(setting), setting.toString());
        return provider;
    }

    /** save, get, contain, update, list, remove and destroy over one group. */
    private static void checkOperations(RepositoryProvider provider, String group) {
        Bean bean = new Bean("a", Mode.B, 1, 2);
        Map<String, Object> map = new HashMap<>(Map.of("x", "y", "n", 3));
        assertTrue(provider.save(group, "bean", bean, 60));
        assertTrue(provider.save(group, "map", map, 60));
        assertEquals(bean, provider.get(group, "bean"));
        assertEquals(map, provider.get(group, "map"));
        assertTrue(provider.contain(group, "bean"));
        assertFalse(provider.contain(group, "none"));
        assertNull(provider.get(group, "none"));

        Bean other = new Bean("b", Mode.A, 3);
        // update does not create a missing key; it returns false.
        assertFalse(provider.update(group, "none", other));
        assertTrue(provider.update(group, "bean", other));
        assertEquals(other, provider.get(group, "bean"));
        // The keys are compared as a set because their order is not asserted here.
        assertEquals(Set.of("bean", "map"), new HashSet<>(provider.getAllStatusKeys(group)));
        assertEquals(Map.of("bean", other, "map", map), provider.getAllStatusObject(group));

        assertTrue(provider.remove(group, "map"));
        assertNull(provider.get(group, "map"));
        assertFalse(provider.contain(group, "map"));
        assertEquals(List.of("bean"), provider.getAllStatusKeys(group));
        assertTrue(provider.remove(group, "bean"));
        assertEquals(Map.of(), provider.getAllStatusObject(group));

        // After destroy any access throws IllegalStateException, so this must be the provider's
        // last use.
        provider.destroy();
        assertThrows(IllegalStateException.class, () -> provider.get(group, "bean"));
    }

    private static ParamResultEntity entity(Object param, Object result) {
        ParamResultEntity entity = new ParamResultEntity();
        entity.arithParamObj = param;
        entity.arithResultObj = result;
        return entity;
    }

    private static int freePort() throws Exception {
        // Port 0 binds any free port. The socket closes on return, leaving a port with no listener
        // that the caller can bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Boxes a value as HsqldbRepoProvider does, writes it with fastjson, reads it back and unboxes it. */
    private static Object roundTrip(Object value) {
        // Arrays, lists and sets go into a CollectionBox; every other value is put in an EnumBox.
        Object box = CollectionBox.suitable(value) ? CollectionBox.from(value) : EnumBox.from(value);
        Object back = FastJSONUtils.parse(FastJSONUtils.toFastJson(box, true), box.getClass());
        return back instanceof EnumBox ? ((EnumBox) back).to() : ((CollectionBox) back).to();
    }

    @Test
    void ehcache() throws Exception {
        // A setting of the wrong type is rejected with false.
        assertFalse(new EhcacheRepoProvider().init(new RedisRepoSetting()));
        checkOperations(init(EhcacheRepoProvider.class, EhcacheRepoSetting.defaultSetting()), "alg");

        RepositoryProvider provider = init(EhcacheRepoProvider.class, EhcacheRepoSetting.memoryStoreSetting());
        Resource kept = new Resource();
        ParamResultEntity stored = entity(List.of(1), kept);
        provider.save("alg", "kept", stored, 60);
        // The memory store returns the very object that was saved.
        assertSame(stored, provider.get("alg", "kept"));
        Resource expiring = new Resource();
        // A hold of 1 has passed after the 1.5-second sleep, so the hold here is counted in
        // seconds.
        provider.save("alg", "expiring", entity(Mode.A, expiring), 1);
        Thread.sleep(1500);
        assertNull(provider.get("alg", "expiring"));
        // Expiry disposes the stored result, while the entry that is still held stays undisposed.
        assertTrue(expiring.disposed);
        assertFalse(kept.disposed);
        assertTrue(provider.remove("alg", "kept"));
        // Removing an entry also disposes its result.
        assertTrue(kept.disposed);
        checkOperations(provider, "alg");
    }

    @Test
    void redis() throws Exception {
        // A system property takes precedence over the environment variable; the host defaults to
        // localhost, but a port is required.
        String host = System.getProperty("redis.host", System.getenv("REDIS_HOST"));
        String port = System.getProperty("redis.port", System.getenv("REDIS_PORT"));
        assertNotNull(port, "start a Redis server and set REDIS_PORT (and REDIS_HOST), as .ci/run does");
        host = host == null ? "localhost" : host;

        assertFalse(new RedisRepoProvider().init(EhcacheRepoSetting.defaultSetting()));
        // A free port has no Redis server listening on it, so init returns false.
        assertFalse(new RedisRepoProvider().init(new RedisRepoSetting().host("localhost").port(freePort())));
        // A nanoTime suffix gives each run its own group on a server that may be shared.
        checkOperations(init(RedisRepoProvider.class, new RedisRepoSetting().host(host).port(Integer.parseInt(port))),
                "test" + System.nanoTime());

        // the key history keeps the newest thirty ids
        RepositoryProvider provider = init(RedisRepoProvider.class, new RedisRepoSetting().host(host).port(Integer.parseInt(port)));
        String group = "history" + System.nanoTime();
        List<String> ids = new ArrayList<>();
        // Thirty-one keys, k0 to k30, are saved. The history keeps the newest thirty oldest first,
        // so k0 is dropped.
        for (int i = 0; i <= 30; i++) {
            assertTrue(provider.save(group, "k" + i, "v", 60));
            ids.add("k" + i);
        }
        assertEquals(ids.subList(1, 31), provider.getAllStatusKeys(group));
        provider.destroy();
    }

    @Test
    void hsqldb(@TempDir Path dir) throws Exception {
        // Unlike the other providers, HSQLDB throws IllegalArgumentException for a setting of the
        // wrong type.
        assertThrows(IllegalArgumentException.class, () -> new HsqldbRepoProvider().init(new RedisRepoSetting()));
        HsqldbRepoSetting setting = new HsqldbRepoSetting();
        setting.port = freePort();
        setting.outputpath = dir.toString();
        // With startServer on, the provider starts its own HSQLDB server on the free port, writing
        // into the temporary folder.
        setting.startServer = true;
        RepositoryProvider provider = init(HsqldbRepoProvider.class, setting);

        // A list and an enum nested in a map, and a set in the result, must come back equal.
        Map<String, Object> param = Map.of("ids", List.of(1, 2), "mode", Mode.B);
        provider.save("alg", "entity", entity(param, Map.of("tags", Set.of("t"))), 60);
        ParamResultEntity back = (ParamResultEntity) provider.get("alg", "entity");
        assertEquals(param, back.arithParamObj);
        assertEquals(Map.of("tags", Set.of("t")), back.arithResultObj);
        provider.save("alg", "array", new String[] {"s"}, 60);
        // A String array comes back as a String[].
        assertArrayEquals(new String[] {"s"}, (String[]) provider.get("alg", "array"));
        assertTrue(provider.remove("alg", "entity") && provider.remove("alg", "array"));
        checkOperations(provider, "alg");

        setting.startServer = false;
        // With startServer off, init is expected to fail once the first provider has been
        // destroyed by checkOperations.
        assertFalse(new HsqldbRepoProvider().init(setting));
        try (ServerSocket taken = new ServerSocket(0)) {
            // A daemon given a port already held by the socket reports failure with false.
            assertFalse(new HsqldbRepoProviderDaemon(taken.getLocalPort(), dir.toString()).start());
        }
    }

    @Test
    void boxesRoundTripThroughFastjson() {
        // Arrays, lists and sets are suitable for a CollectionBox, but maps and null are not;
        // boxing a map throws.
        assertTrue(CollectionBox.suitable(new int[0]) && CollectionBox.suitable(List.of())
                && CollectionBox.suitable(Set.of()));
        assertFalse(CollectionBox.suitable(Map.of()) || CollectionBox.suitable(null));
        assertTrue(EnumBox.suitable(Mode.A));
        assertFalse(EnumBox.suitable("A") || EnumBox.suitable(null));
        assertThrows(IllegalArgumentException.class, () -> CollectionBox.from(Map.of()));

        // An int array comes back as int[], not as a list of Integers.
        assertArrayEquals(new int[] {1, 2}, (int[]) roundTrip(new int[] {1, 2}));
        assertEquals(List.of("a", "b"), roundTrip(List.of("a", "b")));
        assertEquals(Set.of(3), roundTrip(Set.of(3)));
        assertEquals(Mode.B, roundTrip(Mode.B));
    }
}
