// Stand-in for the maker's insight core library: a bounded, least-recently-used cache.
package com.selmevia.insight.core.domain.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LRUCache {

    private final Map<Object, Object> map;

    public LRUCache() {
        this(1000);
    }

    public LRUCache(final int maxSize) {
        map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized void put(Object key, Object value) {
        map.put(key, value);
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized Object remove(Object key) {
        return map.remove(key);
    }

    public synchronized int size() {
        return map.size();
    }

    /** A snapshot of the cached values: changing it leaves the cache as it is. */
    public synchronized List<?> getAll() {
        return new ArrayList<Object>(map.values());
    }
}
