/*
 * Supplies the doubly linked list that orders cache entries from oldest (first) to newest (last).
 * Subclasses provide put and the key lookup and call createNode to append. remove uses findNode to
 * locate the node it unlinks.
 */
package app.mapcache;

/**
 * Base of the map caches: keeps the cached nodes in insertion order; the subclass indexes them by
 * key and finds them with {@link #findNode}.
 */
public abstract class AbstractMapCache<K, V> {
    private CacheNode<K, V> first;
    private CacheNode<K, V> last;

    /** The node cached under key, or null. */
    protected abstract CacheNode<K, V> findNode(K key);

    /** Caches value under key; returns the value the key already had, or null. */
    public abstract V put(K key, V value);

    /** A new node for key and value, linked in as the newest one. */
    protected CacheNode<K, V> createNode(K key, V value) {
        // The new node's previous points at the old tail. When the list was empty, the new node
        // becomes both first and last.
        CacheNode<K, V> node = new CacheNode<>(key, value);
        node.previous = last;
        if (last != null) {
            last.next = node;
        } else {
            first = node;
        }
        last = node;
        return node;
    }

    /** Unlinks the node of key; returns its value, or null when key is not cached. */
    public V remove(K key) {
        CacheNode<K, V> node = findNode(key);
        if (node == null) {
            return null;
        }
        // Removing the head moves first to the next node, and removing the tail moves last back
        // one node; with a single-node list both become null.
        if (node.previous != null) {
            node.previous.next = node.next;
        } else {
            first = node.next;
        }
        if (node.next != null) {
            node.next.previous = node.previous;
        } else {
            last = node.previous;
        }
        // Clearing the links keeps a removed node from still pointing into the list.
        node.previous = null;
        node.next = null;
        return node.value;
    }
}
