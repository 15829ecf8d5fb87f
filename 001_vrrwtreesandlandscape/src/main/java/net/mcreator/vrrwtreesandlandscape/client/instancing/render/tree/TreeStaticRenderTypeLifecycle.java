package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Pure lifecycle core for static RenderType resources.
 *
 * <p>{@link #retire} removes a single entry unless it is the active key;
 * {@link #clearRetired} removes everything except the active key.</p>
 */
final class TreeStaticRenderTypeLifecycle<K, V> {
    // One entry per texture key.
    private final ConcurrentHashMap<K, V> entries = new ConcurrentHashMap<>();
    /**
     * Serialises changes to the active key against removals, so the active entry is never removed
     * between the check and the remove.
     */
    private final Object lifecycleLock = new Object();
    private volatile K activeKey;

    V getOrCreate(K key, Function<? super K, ? extends V> factory) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(factory, "factory");
        // computeIfAbsent runs the factory at most once per key. A null result stores nothing, so
        // the next call tries again.
        return entries.computeIfAbsent(key, factory);
    }

    void publishActive(K key) {
        synchronized (lifecycleLock) {
            activeKey = key;
        }
    }

    boolean retire(K key) {
        if (key == null) return false;
        boolean removed;
        synchronized (lifecycleLock) {
            // Returns false, leaving the entry in place, when the key is the active one or is
            // absent.
            removed = !Objects.equals(key, activeKey) && entries.remove(key) != null;
        }
        return removed;
    }

    int clearRetired() {
        int removedCount;
        synchronized (lifecycleLock) {
            K protectedKey = activeKey;
            int before = entries.size();
            // With no active key published, every entry is removed.
            entries.keySet().removeIf(key -> !Objects.equals(key, protectedKey));
            removedCount = before - entries.size();
        }
        return removedCount;
    }

    int sizeForTest() { return entries.size(); }

    boolean containsForTest(K key) { return entries.containsKey(key); }
}
