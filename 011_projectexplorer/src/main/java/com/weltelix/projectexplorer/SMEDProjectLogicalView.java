/*
 * Builds the Projects-window tree by wrapping the project folder's node in filter nodes.
 * ProjectNode gives the root the project's name, icon and close/customize actions, and its lookup
 * checks the project before the folder's own lookup. ProjectFileChildren wraps each child, at
 * every depth, in a ProjectFileNode. That node keeps the original's display and behaviour but adds
 * a ProjectFile flavor to drag and cut transferables. findPath finds nothing, so no node is chosen
 * for a given object.
 */
package com.weltelix.projectexplorer;

import com.weltelix.projectexplorer.api.ProjectFile;
import com.weltelix.projectexplorer.api.ProjectFileTransferable;
import com.weltelix.projectexplorer.api.SMEDProject;

import java.awt.Image;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.Action;

import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.netbeans.spi.project.ui.support.CommonProjectActions;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.nodes.Children;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * The project's tree in the Projects window: the project folder, with its files shown through
 * their own data object nodes, so opening a file reaches its editor.
 */
public class SMEDProjectLogicalView implements LogicalViewProvider {
    private final SMEDProject project;
    
    /**
     * Only keeps the project; it runs while the project lookup is built.
     */
    public SMEDProjectLogicalView(SMEDProject project) {
        this.project = project;
    }
    
    @Override
    public Node createLogicalView() {
        // A filter over the folder's node delegate follows that node's children, so files added to
        // or removed from the folder show up in the tree.
        Node folderNode = DataFolder.findFolder(project.getProjectDirectory()).getNodeDelegate();
        return new ProjectNode(folderNode, project);
    }
    
    @Override
    public Node findPath(Node root, Object target) {
        // Returns no node for any target, so requests to find a node for an object get nothing
        // from this view.
        return null;
    }
    
    /**
     * The project folder, named and drawn as the project, with its project actions.
     */
    private static final class ProjectNode extends FilterNode {
        private final SMEDProject project;
        
        public ProjectNode(Node folderNode, SMEDProject project) {
            // The project sits first in the ProxyLookup, so a lookup of Project on the root
            // returns it. Other types still come from the folder node's lookup.
            super(folderNode, new ProjectFileChildren(folderNode, project),
                    new ProxyLookup(Lookups.singleton(project), folderNode.getLookup()));
            this.project = project;
        }
        
        @Override
        public String getName() {
            // The directory name: a folder called demo shows as "demo".
            return project.getProjectDirectory().getName();
        }
        
        @Override
        public String getDisplayName() {
            return getName();
        }
        
        @Override
        public Image getIcon(int type) {
            return SMEDProject.PROJECT_ICON;
        }
        
        @Override
        public Image getOpenedIcon(int type) {
            // The same icon whether expanded or not.
            return getIcon(type);
        }
        
        @Override
        public Action[] getActions(boolean context) {
            // The null entry draws a separator between the two actions.
            return new Action[] {
                CommonProjectActions.closeProjectAction(),
                null,
                CommonProjectActions.customizeProjectAction()
            };
        }
    }
    
    private static final class ProjectFileChildren extends FilterNode.Children {
        private final SMEDProject project;
        
        public ProjectFileChildren(Node folderNode, SMEDProject project) {
            super(folderNode);
            this.project = project;
        }
        
        @Override
        protected Node copyNode(Node original) {
            // Called for each child of the wrapped node, so the tree holds only ProjectFileNodes
            // below the root.
            return new ProjectFileNode(original, project);
        }
    }
    
    /**
     * A file or folder of the project. A drag (or cut) also carries the file as a ProjectFile.
     */
    private static final class ProjectFileNode extends FilterNode {
        private final SMEDProject project;
        
        public ProjectFileNode(Node original, SMEDProject project) {
            // Leaves get Children.LEAF and show no expand handle. Folders get their own
            // ProjectFileChildren, which carries the wrapping to the next level.
            super(original, original.isLeaf() ? Children.LEAF : new ProjectFileChildren(original, project));
            this.project = project;
        }
        
        @Override
        public Transferable drag() throws IOException {
            return addProjectFile(super.drag());
        }
        
        @Override
        public Transferable clipboardCut() throws IOException {
            // A plain mouse drag in a tree is a move, which asks the node for this transferable.
            return addProjectFile(super.clipboardCut());
        }
        
        private Transferable addProjectFile(Transferable t) {
            // A node without a DataObject keeps the plain transferable.
            DataObject dob = getLookup().lookup(DataObject.class);
            if (dob == null) {
                return t;
            }
            FileObject fo = dob.getPrimaryFile();
            // The ProjectFile is built once, when the transfer starts, and getData asks it for the
            // data each time the flavor is read.
            final ProjectFileTransferable projectFileTransferable = new ProjectFileTransferable(new ProjectFile(fo, project));
            // The wrapper keeps every flavor of the original transferable and adds the ProjectFile
            // flavor.
            ExTransferable et = ExTransferable.create(t);
            et.put(new ExTransferable.Single(ProjectFileTransferable.projectFileDataFlavor) {
                @Override
                protected Object getData() throws IOException, UnsupportedFlavorException {
                    return projectFileTransferable.getTransferData(ProjectFileTransferable.projectFileDataFlavor);
                }
            });
            return et;
        }
    }
}
