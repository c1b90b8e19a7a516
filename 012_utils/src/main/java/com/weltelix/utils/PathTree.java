/*
 * Stores data by file system path and arranges the paths as a tree that mirrors their parent and
 * child relationships. nodeMap indexes every node, and each node links to its parent and its set
 * of children. addTreeNode creates any missing ancestors with null data. removeTreeNode takes out
 * the node, its subtree and any chain of ancestors left with no other child. Lookups try the map
 * first and then the parent's children.
 */
package com.weltelix.utils;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;

public class PathTree<T> {
    /**
     * Node of the tree; TreeNode does not override equals or hashCode, so child sets compare nodes
     * by identity.
     */
    public final class TreeNode<T> {
        private TreeNode<T> parent;
        private final Path path;
        private final T data;
        /**
         * Created on the first addChild, so a node that never had children returns null here,
         * while one whose children were all removed returns an empty set.
         */
        private HashSet<TreeNode<T>> children = null;
        
        public TreeNode(TreeNode<T> parent, Path path, T data) {
            this.parent = parent;
            this.path = path;
            this.data = data;
        }
        
        public TreeNode<T> getParent() {
            return parent;
        }
        
        public void setParent(TreeNode<T> parent) {
            this.parent = parent;
        }
        
        public Path getPath() {
            return path;
        }
        
        public T getData() {
            return data;
        }
        
        public HashSet<TreeNode<T>> getChildren() {
            return children;
        }
        
        public void addChild(TreeNode<T> child) {
            if(children == null) {
                children = new HashSet<>();
            }
            if(!children.contains(child)) {
                children.add(child);
            }
        }
        
        public void removeChild(TreeNode<T> child) {
            if(children != null) {
                children.remove(child);
            }
        }
        
        // Returns the child whose path equals the given path, or null.
        public TreeNode<T> getChild(Path path) {
            TreeNode<T> result = null;
            if(children != null) {
                for(TreeNode<T> child: children) {
                    if(child.getPath().equals(path)) {
                        result = child;
                        break;
                    }
                }
            }
            
            return result;
        }
    }
    
    /**
     * Holds every node added, including ancestors created automatically; clear() empties only this
     * map and leaves the links among existing nodes as they were.
     */
    private HashMap<Path, TreeNode<T>> nodeMap = new HashMap<>();
    
    public T getData(Path path) {
        T data = null;
        TreeNode<T> node = getTreeNode(path);
        if(node != null) {
            data = node.getData();
        }
        return data;
    }
    
    public TreeNode<T> getTreeNode(Path path) {
        TreeNode<T> node = null;
        if(path != null) {
            if(nodeMap.containsKey(path)) {
                node = nodeMap.get(path);
            } else {
                Path parent = path.getParent();
                if(parent != null && nodeMap.containsKey(parent)) {
                    final TreeNode<T> parentNode = nodeMap.get(parent);
                    node = parentNode.getChild(path);
                }
            }
        }
        return node;
    }
    
    public void clear() {
        nodeMap.clear();
    }
    
    // data can be null to create an ancestor of data that doesn't contain data
    public TreeNode<T> addTreeNode(Path path, T data) {
        TreeNode<T> node = null;
        
        // Do nothing if this path is already in the node map
        if(path != null && !nodeMap.containsKey(path)) {
            TreeNode<T> parentNode = null;
            Path parent = path.getParent();
            if(parent != null) {
                if(nodeMap.containsKey(parent)) {
                    parentNode = nodeMap.get(parent);
                } else {
                    // Create tree path for parents that are missing
                    parentNode = addTreeNode(parent, null);
                    // The recursive call has already stored this entry; putting it again changes
                    // nothing.
                    nodeMap.put(parent, parentNode);
                }
            }
            
            node = new TreeNode<>(parentNode, path, data);
            nodeMap.put(path, node);
            if(parentNode != null) {
                parentNode.addChild(node);
            }
            
        }
        
        return node;
    }
    
    public TreeNode<T> removeTreeNode(Path path) {
        // Remove nodeMap entries for the highest ancestor chain that holds only this path
        // and all paths beneath it, then detach the branch from the tree
        
        TreeNode<T> node = getTreeNode(path);
        if(node != null) {
            // Look for ancestor to delete
            TreeNode<T> parentNode = node;
            // A parent always has a non-null child set here because it contains at least this
            // node. The climb ignores data, so an ancestor holding data is also removed when this
            // branch is its only child. Example: with "/" having children "/a" and "/x", removing
            // "/a/b/c" climbs to "/a", stops at "/" and removes "/a", "/a/b" and "/a/b/c" from the
            // map.
            while(parentNode.getParent() != null && parentNode.getParent().getChildren().size() == 1) {
                parentNode = parentNode.getParent();
            }
            // Removes the whole branch, descendants included; if the climb reached a root, that
            // root and everything under it leave the map.
            removeTreeFromNodeMap(parentNode);
            if(parentNode.getParent() != null) {
                parentNode.getParent().removeChild(parentNode);
                parentNode.setParent(null);
            }
            
            // Detach the node from its parent
            if(node.getParent() != null) {
                node.getParent().removeChild(node);
                node.setParent(null);
            }
        }
        
        // The removed node is returned detached, with its own children still linked to it.
        return node;
    }
    
    /**
     * Recursive depth-first walk that removes every path in the subtree from the map.
     */
    private void removeTreeFromNodeMap(TreeNode<T> node) {
        if(node != null) {
            if(nodeMap.containsKey(node.getPath())) {
                nodeMap.remove(node.getPath());
            }
            
            if(node.getChildren() != null) {
                for(TreeNode<T> child: node.getChildren()) {
                    removeTreeFromNodeMap(child);
                }
            }
        }
    }
    
}
