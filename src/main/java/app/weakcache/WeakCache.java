/*
 * Maps arbitrary keys to weakly held values in a HashMap, guarded by one ReentrantLock. get
 * returns null when a key is absent or its value has been collected. Locked methods guard each
 * call. putNoLock and getNoLock touch the map directly and belong between lock() and unlock(),
 * which can be nested because the lock is reentrant.
 */
package app.weakcache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class WeakCache<K, T> implements Cache<K, T> {
    /**
     * Values sit behind WeakReferences, so entries whose values were collected stay in the map
     * until removed or cleared.
     */
    private final HashMap<K, Reference<T>> map;
    private final ReentrantLock mutex;

    public WeakCache() {
        map = new HashMap<>();
        mutex = new ReentrantLock();
    }

    @Override
    public void putNoLock(K key, T value) {
        // No locking here; callers hold lock() around this call.
        map.put(key, new WeakReference<>(value));
    }

    @Override
    public T getNoLock(K key) {
        Reference<T> reference = map.get(key);
        if (reference != null) return reference.get();
        else return null;
    }

    @Override
    public void evict(int percentage) {

    }

    @Override
    public void clear() {
        mutex.lock();
        try {
            map.clear();
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public void removeAll(Iterable<K> keys) {
        mutex.lock();
        try {
            for (K key : keys) map.remove(key);
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public T get(K key) {
        Reference<T> reference;
        mutex.lock();
        try {
            reference = map.get(key);
        } finally {
            mutex.unlock();
        }
        // The referent is read after unlocking; the garbage collector may clear it at any time, so
        // null is possible even right after put.
        if (reference != null) return reference.get();
        else return null;
    }

    @Override
    public void lock() {
        mutex.lock();
    }

    @Override
    public void put(K key, T value) {
        mutex.lock();
        try {
            // HashMap accepts a null key, so put(null, v) and get(null) work on one shared entry.
            map.put(key, new WeakReference<>(value));
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public void remove(K key) {
        mutex.lock();
        try {
            map.remove(key);
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public void unlock() {
        mutex.unlock();
    }
}
