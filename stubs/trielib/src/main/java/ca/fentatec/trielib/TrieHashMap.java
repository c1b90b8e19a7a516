/*
 * Stand-in for ca.fentatec.trielib, a separate library that no registry serves: only the members
 * jdryad calls, backed by the JDK's collections.
 */
package ca.fentatec.trielib;

import java.util.HashMap;

/** A hash map that takes null keys. */
public class TrieHashMap<K, V> extends HashMap<K, V> {
}
