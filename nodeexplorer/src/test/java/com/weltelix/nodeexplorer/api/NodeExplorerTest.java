/*
 * Checks, on the AWT event thread, that the shared explorer shows the root, selection and lookup
 * that an owning TopComponent hands it, and reports owner and selection changes to its listeners.
 * One test calls setRootNode three times in a row, and each later step relies on state the earlier
 * ones left behind. The second call passes the same owner with a null lookup, and the third call,
 * with all nulls, must announce the earlier owner as the old value.
 */
package com.weltelix.nodeexplorer.api;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

import static org.junit.Assert.*;

public class NodeExplorerTest {
    
    @Test
    public void showsTheNodesAnOwnerHandsItAndTellsItsListeners() throws Exception {
        // invokeAndWait blocks until the body has run on the event thread, and it rethrows any
        // failed assertion wrapped in InvocationTargetException, so the test still fails.
        EventQueue.invokeAndWait(() -> {
            NodeExplorer explorer = NodeExplorer.instance();
            final List<PropertyChangeEvent> events = new ArrayList<>();
            PropertyChangeListener listener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only these two property names are recorded, so any other events the explorer
                    // fires cannot shift the index checks below.
                    if (evt.getPropertyName().equals("owner") || evt.getPropertyName().equals("selectedNodes")) {
                        events.add(evt);
                    }
                }
            };
            explorer.addWeakPropertyChangeListener(listener);
            
            Children.Array children = new Children.Array();
            Node a = new AbstractNode(Children.LEAF);
            Node b = new AbstractNode(Children.LEAF);
            children.add(new Node[] {a, b});
            Node root = new AbstractNode(children);
            TopComponent owner = new TopComponent();
            
            explorer.setRootNode(owner, Lookups.singleton("owner's savable"), root, new Node[] {b});
            
            assertSame(owner, explorer.getOwner());
            assertSame(root, explorer.getRootNode());
            assertArrayEquals(new Node[] {b}, explorer.getSelectedNodes());
            assertEquals("owner's savable", explorer.getLookup().lookup(String.class));
            // Checking both the first and the last recorded event requires the owner change to be
            // announced before the final selection change.
            assertEquals("owner", events.get(0).getPropertyName());
            assertSame(owner, events.get(0).getNewValue());
            PropertyChangeEvent last = events.get(events.size() - 1);
            assertEquals("selectedNodes", last.getPropertyName());
            assertArrayEquals(new Node[] {b}, (Node[]) last.getNewValue());
            for (PropertyChangeEvent evt : events) {
                // Comparing classes exactly means a subclass or a helper object used as the event
                // source would fail.
                assertSame(NodeExplorer.class, evt.getSource().getClass());
            }
            
            // The same owner refreshing its tree keeps the lookup it handed in.
            explorer.setRootNode(owner, null, root, null);
            assertEquals("owner's savable", explorer.getLookup().lookup(String.class));
            
            // All nulls clear the view; the old owner learns it lost the explorer.
            events.clear();
            explorer.setRootNode(null, null, null, null);
            assertNull(explorer.getOwner());
            // A cleared selection must be an empty array, not null, or reading length would throw.
            assertEquals(0, explorer.getSelectedNodes().length);
            assertNull(explorer.getLookup().lookup(String.class));
            assertSame(owner, events.get(0).getOldValue());
        });
    }
}
