/*
 * Maps keys to Elements in a ConcurrentHashMap. On a miss it loads the key synchronously through
 * the loader function. Once an entry has expired it reloads it asynchronously: get publishes the
 * key to a Disruptor ring buffer of 8192 slots, and a single LoaderHandler consumes it. Each
 * Element's status guards the refresh. get moves it from NORMAL to UPDATING before publishing, and
 * the handler sets it back to NORMAL after reloading. put stores a value directly without calling
 * the loader.
 */
package com.dorsara.dbschema.cache;

import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.dorsara.dbschema.config.ConfigInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 动态加载的缓存
 */
public class Cache<K, V> {

    private static final Logger LOG = LoggerFactory.getLogger(Cache.class);

    private ConcurrentHashMap<K, Element<K, V>> map;

    private Function<K, Element<K, V>> loader;

    /**
     * 更新缓存用的队列
     */
    private Disruptor<KeyEvent> disruptor;

    private RingBuffer<KeyEvent> ringBuffer;

    @SuppressWarnings("unused")
    private Cache() {
        map = new ConcurrentHashMap<>();
        disruptor = new Disruptor<KeyEvent>(new KeyEventFactory(), 8192, Executors.defaultThreadFactory());
        ringBuffer = disruptor.getRingBuffer();
    }

    public Cache(Function<K, Element<K, V>> loader) {
        this();
        this.loader = loader;
        disruptor.handleEventsWith(new LoaderHandler());
        disruptor.start();
        // Stops the disruptor's consumer thread when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(disruptor::shutdown));
    }

    /**
     * Reloads one key. A loader exception is logged and treated as a null result, and a null
     * result becomes a null value with the 60-second default expiry. If the entry has disappeared
     * in the meantime, for example after cleanUp, a new one is inserted. The element is updated in
     * place, and its timestamp and NORMAL status are reset so that the next expiry can trigger
     * another refresh.
     */
    public class LoaderHandler implements EventHandler<KeyEvent> {

        @Override
        public void onEvent(KeyEvent event, long sequence, boolean endOfBatch) throws Exception {
            K k = event.key;
            Element<K, V> v = null;
            try {
                v = loader.apply(k);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
            Element<K, V> e = map.get(k);
            if (v == null) {
                LOG.warn("null value,key:" + k);
                v = new Element<K, V>(k, null, ConfigInfo.getDefaultCacheExpireSeconds());
            }
            if (e == null) {
                e = new Element<K, V>(k, null, ConfigInfo.getDefaultCacheExpireSeconds());
                map.put(k, e);
            }
            e.setValue(v.getValue());
            e.setDuration(v.getDuration());
            e.createSecondTime = System.currentTimeMillis() / 1000;
            e.status.set(Status.NORMAL);
        }
    }

    /**
     * 缓存 disruptor 事件
     *
     */
    class KeyEvent {
        /**
         * Ring slots are reused, so each publish overwrites this key.
         */
        K key;

    }

    class KeyEventFactory implements EventFactory<KeyEvent> {
        @Override
        public KeyEvent newInstance() {
            return new KeyEvent();
        }
    }

    public void cleanUp() {
        map.clear();
    }

    /**
     * Returns the live map itself, so changes made by callers affect the cache.
     */
    public ConcurrentHashMap<K, Element<K, V>> asMap() {
        return map;
    }

    public void put(K k, V v, long duration, TimeUnit timeUnit) {
        // The duration is stored in seconds; for example, 2 MINUTES becomes 120.
        Element<K, V> e = new Element<>(k, v, timeUnit.toSeconds(duration));
        map.put(k, e);
    }

    public V get(K k) {
        Element<K, V> e = map.get(k);
        if (e == null) {
            if (this.loader != null) {
                // Locks on the key object and looks it up again inside the lock, so a thread that
                // waited sees the entry another thread loaded and does not load it a second time.
                synchronized (k) {
                    if ((e = map.get(k)) == null) {
                        Element<K, V> v = this.loader.apply(k);
                        if (v == null) {
                            LOG.warn("null value,key:" + k);
                            // A null load is cached as a null value for 60 seconds, so repeated
                            // misses for the key do not reach the loader during that time.
                            e = new Element<K, V>(k, null, ConfigInfo.getDefaultCacheExpireSeconds());
                        } else {
                            e = new Element<K, V>(k, v.getValue(), v.getDuration());
                        }
                        map.put(k, e);
                    }
                }
                return e.getValue();
            } else {
                return null;
            }
        } else if (e.createSecondTime + e.getDuration() < System.currentTimeMillis() / 1000
                && e.status.compareAndSet(Status.NORMAL, Status.UPDATING)) {
            // 过期后异步重新加载，先返回旧值
            long next = ringBuffer.next();
            // Expiry example: an entry created at second 1000 with duration 60 triggers a refresh
            // from second 1061. The CAS above lets only one caller publish for each expiry, and
            // the key must be written before publish makes the slot visible.
            KeyEvent keyEvent = ringBuffer.get(next);
            keyEvent.key = k;
            ringBuffer.publish(next);
        }
        // On expiry the old value is still returned while the reload runs in the background.
        return e.getValue();
    }
}
