/*
 * Stand-in for ca.fentatec.trielib, a separate library that no registry serves: only the members
 * jdryad calls, backed by the JDK's collections.
 */
package ca.fentatec.trielib;

import java.util.Collection;
import java.util.Set;

/** A map from any signed int to a value. */
public interface IntTrieMap<V> {

    interface Entry<V> {

        int getKey();

        V getValue();
    }

    V get(int key);

    V put(int key, V value);

    V remove(int key);

    boolean containsKey(int key);

    boolean isEmpty();

    void clear();

    /** The keys in ascending signed order. */
    Set<Integer> keySet();

    Collection<V> values();

    Set<Entry<V>> entrySet();
}
