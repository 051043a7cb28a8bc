package com.dorsara.dbschema.cache;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 缓存元素
 * The duration is in seconds, counted from createSecondTime. Cache's reload thread writes the
 * value, duration and load time while readers go on, so they are volatile.
 */
public class Element<K, V> {

    private final K key;

    private volatile V value;

    private volatile long duration;

    /**
     * Load time in epoch seconds.
     */
    volatile long createSecondTime = System.currentTimeMillis() / 1000;

    /**
     * UPDATING while a reload is queued, so that one expiry queues one reload.
     */
    final AtomicReference<Status> status = new AtomicReference<>(Status.NORMAL);

    public Element(K key, V value, long duration) {
        this.key = key;
        this.value = value;
        this.duration = duration;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
