/*
 * Declares a keyed cache with locked operations, plus NoLock variants meant for use between lock()
 * and unlock().
 */
package app.weakcache;

public interface Cache<K, T> {
    void putNoLock(K key, T value);

    T getNoLock(K key);

    void evict(int percentage);

    void clear();

    void removeAll(Iterable<K> keys);

    T get(K key);

    void lock();

    void put(K key, T value);

    void remove(K key);

    void unlock();
}
