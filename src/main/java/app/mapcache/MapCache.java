/*
 * Keeps cache nodes in a HashMap under their keys, so lookups, membership tests and getEntry are
 * all hash lookups.
 */
package app.mapcache;

import java.util.HashMap;
import java.util.Map;

public class MapCache<K,V> extends AbstractMapCache<K,V> {

    private HashMap<K, CacheNode<K,V>> nodes=new HashMap<K, CacheNode<K,V>>();
    public boolean contains(K key) {
        return nodes.containsKey(key);
    }

    @Override
    protected CacheNode<K,V> findNode(K key) {
        return nodes.get(key);
    }

    @Override
    public V put(K key, V value) {
        CacheNode<K,V> node=findNode(key);

        // An existing key keeps its old value: the new value is dropped and the stored one is
        // returned. Only a new key creates a node, and in that case put returns null.
        if (node!=null) return node.value;
        nodes.put(key, createNode(key, value));
        return null;
    }

    @Override
    public V remove(K key) {
        V value=super.remove(key);
        nodes.remove(key);
        return value;
    }

    public Map.Entry<K,V> getEntry(K k) {
        if (contains(k))
            return nodes.get(k).entry;
        else return null;
    }
}
