package com.weltelix.nodeexplorer.api;

import com.weltelix.utils.WeakPropertyChangeListener;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

import javax.swing.ActionMap;
import javax.swing.text.DefaultEditorKit;
import javax.swing.tree.TreeSelectionModel;

import org.netbeans.api.settings.ConvertAsProperties;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.UndoRedo;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Shared window showing the node tree of the editor that owns it. Every editor uses this window's
 * ExplorerManager, and the window fires "owner" when another editor takes it over and
 * "selectedNodes" when the selection changes, both with this window as the source.
 */
@ConvertAsProperties(
        dtd = "-//com.weltelix.nodeexplorer.api//NodeExplorer//EN",
        autostore = false
)
@TopComponent.Description(
        preferredID = NodeExplorer.PREFERRED_ID,
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
@TopComponent.Registration(mode = "explorer", openAtStartup = false, position = 250)
@ActionID(category = "Window", id = "com.weltelix.nodeexplorer.api.NodeExplorer")
@ActionReference(path = "Menu/Window", position = 310)
@TopComponent.OpenActionRegistration(
        displayName = "#CTL_NodeExplorerAction",
        preferredID = NodeExplorer.PREFERRED_ID
)
@NbBundle.Messages({
    "CTL_NodeExplorerAction=Node Explorer",
    "CTL_NodeExplorer=Node Explorer",
    "# {0} - sub title",
    "CTL_NodeExplorerSubTitle=Node Explorer - {0}"
})
public final class NodeExplorer extends TopComponent implements ExplorerManager.Provider, WeakPropertyChangeListener.PropertyChangeProvider {
    public static final String PREFERRED_ID = "NodeExplorer";
    public static final String PROP_OWNER = "owner";
    public static final String PROP_SELECTED_NODES = "selectedNodes";
    
    private static NodeExplorer instance = null;
    
    private final ExplorerManager explorerManager = new ExplorerManager();
    private final BeanTreeView treeView = new BeanTreeView();
    // Part of this window's lookup, so services of the owning editor are found while this window
    // is active.
    private final OwnerLookup ownerLookup = new OwnerLookup();
    private TopComponent owner = null;
    
    /**
     * Lets the owner's lookup be swapped, so its services (such as save) stay reachable while
     * this window is active.
     */
    private static final class OwnerLookup extends ProxyLookup {
        void setLookup(Lookup lookup) {
            if (lookup == null) {
                // No lookups leaves the proxy empty, so nothing of a previous owner stays
                // reachable.
                setLookups();
            } else {
                setLookups(lookup);
            }
        }
    }
    
    public NodeExplorer() {
        setName(Bundle.CTL_NodeExplorer());
        setLayout(new BorderLayout());
        treeView.setRootVisible(false);
        add(treeView, BorderLayout.CENTER);
        ActionMap map = getActionMap();
        map.put(DefaultEditorKit.copyAction, ExplorerUtils.actionCopy(explorerManager));
        map.put(DefaultEditorKit.cutAction, ExplorerUtils.actionCut(explorerManager));
        map.put(DefaultEditorKit.pasteAction, ExplorerUtils.actionPaste(explorerManager));
        map.put("delete", ExplorerUtils.actionDelete(explorerManager, true));
        // The window's lookup joins the selected nodes and the copy, cut, paste and delete actions
        // with the owner's lookup.
        associateLookup(new ProxyLookup(ExplorerUtils.createLookup(explorerManager, map), ownerLookup));
        
        explorerManager.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (ExplorerManager.PROP_SELECTED_NODES.equals(evt.getPropertyName())) {
                    // Fired again with this window as the source, so listeners only need to watch
                    // the window.
                    firePropertyChange(PROP_SELECTED_NODES, evt.getOldValue(), evt.getNewValue());
                }
            }
        });
    }
    
    /**
     * Returns the window the window system holds, and keeps it, so listeners added to it are not
     * lost when it is closed.
     */
    public static synchronized NodeExplorer instance() {
        if (instance == null) {
            // The window system may already hold a restored window; reusing it avoids a second
            // instance.
            TopComponent tc = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
            if (tc instanceof NodeExplorer) {
                instance = (NodeExplorer)tc;
            } else {
                instance = new NodeExplorer();
            }
        }
        return instance;
    }
    
    @Override
    public ExplorerManager getExplorerManager() {
        return explorerManager;
    }
    
    public TopComponent getOwner() {
        return owner;
    }
    
    public Node getRootNode() {
        return explorerManager.getRootContext();
    }
    
    /**
     * Shows the owner's tree with the given selection; nulls clear the view. "owner" fires before
     * the tree changes, so the previous owner can still read its selection. The same owner
     * refreshing its tree with a null lookup keeps the lookup it handed in before.
     */
    public void setRootNode(TopComponent owner, Lookup ownerLookup, Node root, Node[] selection) {
        TopComponent oldOwner = this.owner;
        this.owner = owner;
        // For the same non-null owner no event is sent, since equal old and new values are not
        // fired.
        firePropertyChange(PROP_OWNER, oldOwner, owner);
        
        // A new owner with a null lookup clears the previous owner's lookup.
        if (ownerLookup != null || owner != oldOwner) {
            this.ownerLookup.setLookup(ownerLookup);
        }
        treeView.setRootVisible(root != null);
        // Node.EMPTY stands in for a null root, so the manager always has a root.
        explorerManager.setRootContext(root == null ? Node.EMPTY : root);
        try {
            explorerManager.setSelectedNodes(selection == null ? new Node[0] : selection);
        } catch (PropertyVetoException ex) {
            // Nodes no longer under the root cannot be selected; the selection stays empty.
        }
    }
    
    public void setSubTitle(String subTitle) {
        if (subTitle == null) {
            setDisplayName(Bundle.CTL_NodeExplorer());
        } else {
            setDisplayName(Bundle.CTL_NodeExplorerSubTitle(subTitle));
        }
    }
    
    /**
     * Never null; empty when nothing is selected.
     */
    public Node[] getSelectedNodes() {
        return explorerManager.getSelectedNodes();
    }
    
    public void setSingleSelectMode(boolean singleSelect) {
        treeView.setSelectionMode(singleSelect ? TreeSelectionModel.SINGLE_TREE_SELECTION : TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    }
    
    /**
     * The listener is held weakly and drops out once it is collected.
     */
    public PropertyChangeListener addWeakPropertyChangeListener(PropertyChangeListener listener) {
        // The wrapper is returned so the caller can remove it later with
        // removePropertyChangeListener.
        PropertyChangeListener wl = new WeakPropertyChangeListener(listener, this);
        addPropertyChangeListener(wl);
        return wl;
    }
    
    @Override
    protected void componentActivated() {
        // Copy, cut, paste and delete act on the tree only while this window is active.
        ExplorerUtils.activateActions(explorerManager, true);
    }
    
    @Override
    protected void componentDeactivated() {
        ExplorerUtils.activateActions(explorerManager, false);
    }
    
    /**
     * Undo and redo act on the owner's edits while this window is active.
     */
    @Override
    public UndoRedo getUndoRedo() {
        // Without an owner the window's own UndoRedo is used.
        return owner == null ? super.getUndoRedo() : owner.getUndoRedo();
    }
    
    void writeProperties(java.util.Properties p) {
        // Only a version is stored; readProperties restores nothing.
        p.setProperty("version", "1.0");
    }
    
    void readProperties(java.util.Properties p) {
    }
}
