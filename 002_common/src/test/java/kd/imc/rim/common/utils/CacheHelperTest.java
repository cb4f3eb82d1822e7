/*
 * Checks that a local-first cache read reports a miss for an unwritten key on repeated reads, then
 * returns the value once it is put.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** The local-first read that the cache helper offers beside the plain distributed read. */
class CacheHelperTest {

    @Test
    void localFirstReadKeepsReportingAMissAndThenFindsTheWrittenValue() throws Exception {
        standin.Host.prepare(Paths.get("../samples/library.json"));
        // The nanoTime suffix keeps the key apart from entries of earlier runs, so the reads start
        // from a miss.
        String key = "cache-helper-test-" + System.nanoTime();
        assertNull(CacheHelper.get(key, true));
        // A second read must still miss, so the first miss leaves no stored value.
        assertNull(CacheHelper.get(key, true));

        CacheHelper.put(key, "{\"a\":1}");
        // After the put, the local-first read must return the written string rather than the
        // earlier miss.
        assertEquals("{\"a\":1}", CacheHelper.get(key, true));
    }
}
