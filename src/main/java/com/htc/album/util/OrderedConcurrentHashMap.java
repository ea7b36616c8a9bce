/*
 * Map that also remembers key order, keeping a LinkedList of keys beside a ConcurrentHashMap.
 * Every method is synchronized so the list and the map change together; get, put and a successful
 * replace move the key to the tail, so getOrder lists the least recently touched keys first. Order
 * updates search the list, so they take time linear in the number of keys.
 */
package com.htc.album.util;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

public class OrderedConcurrentHashMap<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;
    private LinkedList<K> order = null;
    private ConcurrentHashMap<K, V> map = null;

    public OrderedConcurrentHashMap() {
        map = new ConcurrentHashMap<K, V>();
        order = new LinkedList<K>();
    }

    public OrderedConcurrentHashMap(int initialCapacity) {
        map = new ConcurrentHashMap<K, V>(initialCapacity);
        order = new LinkedList<K>();
    }

    public OrderedConcurrentHashMap(int initialCapacity, float loadFactor, int concurrencyLevel) {
        map = new ConcurrentHashMap<K, V>(initialCapacity, loadFactor, concurrencyLevel);
        order = new LinkedList<K>();
    }

    /**
     * A miss returns null without reading the map; a hit moves the key to the tail before its
     * value is read.
     */
    public synchronized V get(Object key) {
        int ind = order.indexOf(key);
        if (ind < 0) {
            return null;
        }
        // move the accessed key to the end of the order
        order.addLast(order.remove(ind));
        return map.get(key);
    }

    /**
     * A null key is ignored and returns null, since ConcurrentHashMap rejects null keys; an
     * existing key is moved to the tail rather than listed twice.
     */
    public synchronized V put(K key, V value) {
        if (key == null) {
            return null;
        }
        int ind = order.indexOf(key);
        order.addLast(ind < 0 ? key : order.remove(ind));
        return map.put(key, value);
    }

    /**
     * Unlike put, an existing key keeps its place in the order.
     */
    public synchronized V putIfAbsent(K key, V value) {
        int ind = order.indexOf(key);
        if (ind < 0) {
            order.addLast(key);
        }
        return map.putIfAbsent(key, value);
    }

    public synchronized V remove(Object key) {
        order.remove(key);
        return map.remove(key);
    }

    /**
     * The key leaves the order only when its current value equals value, which is when the map
     * removes it too.
     */
    public synchronized boolean remove(Object key, Object value) {
        V current = map.get(key);
        if (current != null && current.equals(value)) {
            order.remove(key);
        }
        return map.remove(key, value);
    }

    public synchronized V replace(K key, V value) {
        if (map.containsKey(key)) {
            order.remove(key);
            order.addLast(key);
        }
        return map.replace(key, value);
    }

    public synchronized boolean replace(K key, V oldValue, V newValue) {
        V current = map.get(key);
        if (current != null && current.equals(oldValue)) {
            order.remove(key);
            order.addLast(key);
        }
        return map.replace(key, oldValue, newValue);
    }

    @SuppressWarnings("unchecked")
    public synchronized LinkedList<K> getOrder() {
        // Returns a shallow copy, so callers can iterate it without holding the lock and do not
        // see later changes.
        return (LinkedList<K>) order.clone();
    }

    public synchronized int size() {
        return map.size();
    }
}
