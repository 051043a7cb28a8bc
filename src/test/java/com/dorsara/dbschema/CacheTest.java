/*
 * Drives a Cache whose loader counts calls per key and blocks each call after a key's first until
 * the latch opens. It checks that loaded values and a null result are not loaded twice, and that
 * an expired value keeps being served while its reload runs elsewhere.
 */
package com.dorsara.dbschema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorsara.dbschema.cache.Cache;
import com.dorsara.dbschema.cache.Element;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CacheTest {

    @Test
    void keepsLoadedAndNullValuesAndReloadsExpiredOnesInTheBackground() throws Exception {
        Map<String, AtomicInteger> loads = new ConcurrentHashMap<>();
        CountDownLatch reload = new CountDownLatch(1);
        Cache<String, String> cache = new Cache<>(key -> {
            int n = loads.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
            if (n > 1) {
                try {
                    reload.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // missing loads as null; short lasts 1 second and the others 60, and each value is the
            // key plus its load count.
            return key.equals("missing") ? null : new Element<>(key, key + n, key.equals("short") ? 1 : 60);
        });
        assertEquals("long1", cache.get("long"));
        assertEquals("long1", cache.get("long"));
        assertNull(cache.get("missing"));
        assertNull(cache.get("missing"));
        assertEquals("short1", cache.get("short"));
        // Both counts are positive, so a product of 1 means long and missing were each loaded
        // once.
        assertEquals(1, loads.get("long").get() * loads.get("missing").get());

        TimeUnit.MILLISECONDS.sleep(2100);
        // The reload waits on a latch that only this thread opens, on the next line, so getting
        // short1 here shows that get did not wait for it.
        assertEquals("short1", cache.get("short"));
        reload.countDown();
        long deadline = System.currentTimeMillis() + 5000;
        while (!"short2".equals(cache.get("short")) && System.currentTimeMillis() < deadline) {
            TimeUnit.MILLISECONDS.sleep(20);
        }
        assertEquals("short2", cache.get("short"));
        // Two loads means the first load plus a single reload, despite the many gets after expiry.
        assertEquals(2, loads.get("short").get());
    }
}
