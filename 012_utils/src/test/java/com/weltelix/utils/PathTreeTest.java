/*
 * Checks that PathTree adds each path once, keeps the data stored with it, and links a child path
 * under its parent node.
 */
package com.weltelix.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import static org.junit.Assert.*;

public class PathTreeTest {

    @Test
    public void addedPathsAreMappedOnceAndKeepTheirData() {
        PathTree<String> tree = new PathTree<>();
        Path leaf = Paths.get("a", "b", "c");
        assertNotNull(tree.addTreeNode(leaf, "data"));
        // A second add of a path already in the tree returns null and leaves the first data in
        // place.
        assertNull("already in the tree", tree.addTreeNode(leaf, "again"));
        tree.addTreeNode(leaf.resolve("d"), "child");

        assertEquals("data", tree.getData(leaf));
        assertEquals("child", tree.getData(leaf.resolve("d")));
        // The node for a/b holds only c, since the path under c hangs below c.
        assertEquals(1, tree.getTreeNode(leaf.getParent()).getChildren().size());
    }
}
