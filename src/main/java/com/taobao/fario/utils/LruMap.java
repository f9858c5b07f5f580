/*
 * A LinkedHashMap capped at maxSize entries: after each insertion the eldest entry is evicted once
 * size exceeds maxSize, and with accessOrder true the eldest is the least recently read or
 * written. The clear, get, put, remove and putAll methods are guarded by one lock; other inherited
 * methods are not.
 */
package com.taobao.fario.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 控制最大Size的Map
 * 
 * <ul>
 * 继承{@link LinkedHashMap}
 * <li>override public void clear() - 增加锁
 * <li>override protected boolean removeEldestEntry(Map.Entry<K, V>) - eldest insert and not using anymore
 * </ul>
 */
public class LruMap<K, V > extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
    /**
     * Static, so one lock is shared by every LruMap instance; because it is reentrant, nested
     * calls on the same thread do not block.
     */
    public static final ReentrantLock LOCK = new ReentrantLock();
    private final int maxSize;
    public LruMap(int size, float factor, boolean accessOrder, int maxSize) {
        super(size, factor, accessOrder);
        this.maxSize = maxSize;
    }
    /**
     * Empties the map through the locked clear.
     */
    public void onLowMemory(){
        this.clear();
    }
    @Override
    public void clear() {
        LOCK.lock();
        try {
            super.clear();
        } finally {
            LOCK.unlock();
        }
    }
    /**
     * get is locked too, because in access order it moves the entry to the end and so changes the
     * map.
     */
    @Override
    public V get(Object key) {
        LOCK.lock();
        try {
            return super.get(key);
        } finally {
            LOCK.unlock();
        }
    }
    @Override
    public V put(K key, V value) {
        LOCK.lock();
        try {
            return super.put(key, value);
        } finally {
            LOCK.unlock();
        }
    }
    @Override
    public V remove(Object key) {
        LOCK.lock();
        try {
            return super.remove(key);
        } finally {
            LOCK.unlock();
        }
    }
    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        LOCK.lock();
        try {
            super.putAll(map);
        } finally {
            LOCK.unlock();
        }
    }
    /**
     * With maxSize 2 and access order, putting a and b, reading a, then putting c evicts b.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return this.size() > maxSize;
    }
}
