/*
 * Tests of Base through a bare subclass: a listener added with true stops hearing a Properties
 * object once it has been replaced, and an object restored by Java serialization still reports its
 * property changes. One listener writes each event's property name into a shared list, and the
 * assertions read that list.
 */
package com.weltelix.projectdata;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * An object's listeners hear its own properties and those it inherits, and nothing else. Events
 * are delivered on the UI thread, so the cases run there.
 */
public class BaseTest {

    /**
     * The smallest concrete Base the tests need; it only passes the name on.
     */
    private static class Item extends Base {
        Item(String name) {
            super(name);
        }
    }

    /**
     * JUnit 4 creates a new instance for each test, so each case starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();
    private final PropertyChangeListener listener = evt -> heard.add(evt.getPropertyName());

    @Test
    public void replacedPropertiesAreNoLongerHeard() throws Exception {
        EventQueue.invokeAndWait(() -> {
            Item item = new Item("item");
            item.addPropertyChangeListener(listener, true);
            Properties old = item.getProperties();
            item.setProperties(new Properties());
            // Cleared so that events fired by setProperties itself do not count.
            heard.clear();

            // The detached object must no longer reach this listener.
            old.setProperty("gone", "1");
            assertTrue(heard.isEmpty());
            item.setProperty("kept", "1");
            assertEquals(List.of("kept"), heard);
        });
    }

    @Test
    public void deserializedObjectForwardsItsPropertyChanges() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Written before any listener is added, so the round trip carries only the object's
            // own state.
            out.writeObject(new Item("item"));
        }
        Item read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (Item) in.readObject();
        }
        EventQueue.invokeAndWait(() -> {
            // Added after deserialization, so the assertion shows that the restored object sets up
            // its forwarding again.
            read.addPropertyChangeListener(listener, false);
            read.setProperty("size", "2");
            assertEquals(List.of("size"), heard);
        });
    }
}
