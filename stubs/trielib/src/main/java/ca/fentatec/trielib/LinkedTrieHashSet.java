/*
 * Stand-in for ca.fentatec.trielib, a separate library that no registry serves: only the members
 * jdryad calls, backed by the JDK's collections.
 */
package ca.fentatec.trielib;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/** A set that iterates in insertion order. */
public class LinkedTrieHashSet<E> extends AbstractSet<E> {

    private final LinkedHashSet<E> elements = new LinkedHashSet<E>();

    @Override
    public boolean add(E e) {
        return elements.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return elements.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return elements.contains(o);
    }

    @Override
    public void clear() {
        elements.clear();
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
