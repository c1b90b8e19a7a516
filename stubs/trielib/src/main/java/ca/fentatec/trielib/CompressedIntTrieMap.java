/*
 * Stand-in for ca.fentatec.trielib, a separate library that no registry serves: only the members
 * jdryad calls, backed by the JDK's collections.
 */
package ca.fentatec.trielib;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** An IntTrieMap whose keys iterate in ascending signed order. */
public class CompressedIntTrieMap<V> implements IntTrieMap<V> {

    private final TreeMap<Integer, V> map = new TreeMap<Integer, V>();

    @Override
    public V get(int key) {
        return map.get(key);
    }

    @Override
    public V put(int key, V value) {
        return map.put(key, value);
    }

    @Override
    public V remove(int key) {
        return map.remove(key);
    }

    @Override
    public boolean containsKey(int key) {
        return map.containsKey(key);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<Integer> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }

    @Override
    public Set<IntTrieMap.Entry<V>> entrySet() {
        return new AbstractSet<IntTrieMap.Entry<V>>() {
            @Override
            public Iterator<IntTrieMap.Entry<V>> iterator() {
                final Iterator<Map.Entry<Integer, V>> it = map.entrySet().iterator();
                return new Iterator<IntTrieMap.Entry<V>>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public IntTrieMap.Entry<V> next() {
                        final Map.Entry<Integer, V> e = it.next();
                        return new IntTrieMap.Entry<V>() {
                            @Override
                            public int getKey() {
                                return e.getKey();
                            }

                            @Override
                            public V getValue() {
                                return e.getValue();
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return map.size();
            }
        };
    }
}
