/*
 * Maps primitive long keys to weakly held values in a greenDAO LongHashMap, guarded by one
 * ReentrantLock. A value can disappear once nothing else holds it strongly, so get returns null
 * both for a missing key and for a collected value. The plain methods lock for each call. The
 * Unlocked and NoLock methods skip locking and are meant to run between lock() and unlock(), which
 * works because the lock is reentrant.
 */
package app.weakcache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.greendao.internal.LongHashMap;

public class LongWeakCache<T> implements Cache<Long, T> {
    /**
     * Holds WeakReferences, so the cache itself never keeps a value from being garbage collected.
     */
    private final LongHashMap<Reference<T>> cache;
    private final ReentrantLock mutex;

    public LongWeakCache() {
        cache = new LongHashMap<>();
        mutex = new ReentrantLock();
    }

    @Override
    public void evict(int percentage) {
        cache.reserveRoom(percentage);
    }

    @Override
    public void clear() {
        mutex.lock();
        try {
            cache.clear();
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public void removeAll(Iterable<Long> keys) {
        mutex.lock();
        try {
            for (Long key : keys) cache.remove(key);
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public T get(Long key) {
        // Unboxes the key, so a null Long throws NullPointerException.
        return getLocked(key);
    }

    public T getLocked(long key) {
        Reference<T> reference;
        mutex.lock();
        try {
            reference = cache.get(key);
        } finally {
            mutex.unlock();
        }
        // reference.get() runs after the lock is released; the referent may be collected at any
        // moment, so callers must handle null.
        if (reference != null) return reference.get();
        else return null;
    }

    public T getUnlocked(long key) {
        // Touches the map without the mutex; call it only while holding lock().
        Reference<T> reference = cache.get(key);
        if (reference != null) return reference.get();
        else return null;
    }

    @Override
    public T getNoLock(Long key) {
        return getUnlocked(key);
    }

    @Override
    public void put(Long key, T value) {
        putLocked(key, value);
    }

    public void putLocked(long key, T value) {
        mutex.lock();
        try {
            // A new WeakReference replaces any earlier entry for the key; putting null stores a
            // reference that always returns null.
            cache.put(key, new WeakReference<>(value));
        } finally {
            mutex.unlock();
        }
    }

    public void putUnlocked(long key, T value) {
        cache.put(key, new WeakReference<>(value));
    }

    @Override
    public void putNoLock(Long key, T value) {
        putUnlocked(key, value);
    }

    @Override
    public void lock() {
        mutex.lock();
    }

    @Override
    public void remove(Long key) {
        mutex.lock();
        try {
            cache.remove(key);
        } finally {
            mutex.unlock();
        }
    }

    @Override
    public void unlock() {
        // Must pair with an earlier lock() on the same thread; ReentrantLock throws
        // IllegalMonitorStateException otherwise.
        mutex.unlock();
    }
}
