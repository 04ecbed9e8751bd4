/*
 * Pairs a mutable value with previous/next links for the cache's ordered list and with a Map.Entry
 * built once at construction.
 */
package app.mapcache;

import java.util.AbstractMap;
import java.util.Map;

/**
 * One entry of a map cache: its value, the entry handed out for it, and its place in the cache's
 * insertion order.
 */
class CacheNode<K, V> {
    final K key;
    V value;
    final Map.Entry<K, V> entry;
    CacheNode<K, V> previous;
    CacheNode<K, V> next;

    CacheNode(K key, V value) {
        this.key = key;
        this.value = value;
        // The entry captures the value given here, so later assigning a new value to the field
        // does not change what the entry returns.
        this.entry = new AbstractMap.SimpleImmutableEntry<>(key, value);
    }
}
