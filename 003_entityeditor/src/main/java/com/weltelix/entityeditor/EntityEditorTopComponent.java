/*
 * A NetBeans window that edits one entity definition file belonging to a project. Opening it
 * through setDataObject resolves the owning project and builds a working copy of the entity,
 * together with a render panel and a node tree. Changes are made through the setters, which record
 * undoable property edits. The undo manager's change events then add or remove the savable that
 * marks the window as modified. On save, handleSave writes the copy back to the file. When
 * activated, the window points the shared node, image, entity and model explorers at its own node
 * tree and project, and it clears them again when it closes.
 */
package com.weltelix.entityeditor;

import com.weltelix.entitydata.xml.EntityDefXMLParser;
import com.weltelix.entityeditor.ftype.entity.EntityDataObject;
import com.weltelix.entityeditor.node.EntityNode;
import com.weltelix.entityeditor.node.EntityParentNodeFactory;
import com.weltelix.entityexplorer.api.EntityDef;
import com.weltelix.entityexplorer.api.EntityExplorer;
import com.weltelix.imageexplorer.api.Image;
import com.weltelix.imageexplorer.api.ImageExplorer;
import com.weltelix.modelexplorer.api.ModelExplorer;
import com.weltelix.modelexplorer.api.ModelResource;
import com.weltelix.nodeexplorer.api.NodeExplorer;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.PropertyChangeUndoable;
import com.weltelix.projectexplorer.api.SMEDProject;
import com.weltelix.utils.FileUtils;
import com.weltelix.utils.SMEdLifecycleManager;

import java.awt.Color;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JColorChooser;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.vecmath.Vector2f;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.settings.ConvertAsProperties;
import org.netbeans.spi.actions.AbstractSavable;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;

@ConvertAsProperties(
        dtd = "-//com.weltelix.entityeditor//EntityEditor//EN",
        autostore = false
)
@TopComponent.Description(
        preferredID = "EntityEditorTopComponent",
        iconBase = "com/weltelix/entityeditor/resources/entityFileIcon_16x16.png",
        persistenceType = TopComponent.PERSISTENCE_ONLY_OPENED
)
public final class EntityEditorTopComponent extends TopComponent implements ExplorerManager.Provider, PropertyChangeListener {

    /**
     * Written under the "version" key by writeProperties so that a persisted window records which
     * property layout it used.
     */
    public static final String VERSION = "0.1";
    private EntityRenderPanel entityRenderPanel = null;
    /**
     * Whether this manager can undo is the editor's modified state, used by setEntityModified and
     * by canClose.
     */
    private final UndoRedo.Manager undoRedoManager = new UndoRedo.Manager();
    /**
     * The content holds the savable only while there are unsaved edits, so lookups of MySavable
     * double as a modified check.
     */
    private final InstanceContent content = new InstanceContent();
    private final Lookup lookup = new AbstractLookup(content);
    private final MySavable savable = new MySavable();
    private SMEDProject project = null;
    private EntityDataObject dataObject = null;
    /**
     * The definition from the explorer stays untouched while editing, and all setters change
     * erCopy instead; both stay null if no entity is found for the file.
     */
    private EntityDef erOriginal = null; // associated entity resource, if one exists
    private EntityDef erCopy = null;
    private EntityNode entityNode = null;
    /**
     * The node selection held when another editor took the node explorer, restored the next time
     * this window is activated.
     */
    private Node[] prevSelection = null;

    /**
     * Saves the working copy for the enclosing editor; an instance is registered only while edits
     * exist.
     */
    private class MySavable extends AbstractSavable {

        public MySavable() {
        }

        /**
         * Returns the file name without a data object path, or an empty string before a file is
         * attached.
         */
        @Override
        protected String findDisplayName() {
            if (dataObject == null) {
                return "";
            } else {
                return dataObject.getName();
            }
        }

        /**
         * With no copy or file, nothing is written, but the undo history is still dropped and the
         * window stops reading as modified.
         */
        @Override
        protected void handleSave() throws IOException {
            if (erCopy != null && dataObject != null) {
                // A failed write is passed on, so the edits and the savable stay and the editor
                // still reads as modified.
                EntityDefXMLParser.saveFile(erCopy, dataObject.getPrimaryFile());
                // Asks the entity explorer for the saved entity again, this time with the extra
                // true argument.
                EntityExplorer.instance().getEntity(project, erCopy.getProjectFile().getRelativePath(), true);
            }
            undoRedoManager.discardAllEdits();
            removeAndUnregister();
        }

        /**
         * Adds the MySavable object to the lookup and registers it.
         */
        public void addAndRegister() {
            // The lookup check makes repeated calls harmless, so the savable is never added or
            // registered twice.
            if (getLookup().lookup(MySavable.class) == null) {
                content.add(this);
                register();
            }
        }

        /**
         * Removes the MySavable object from the lookup and unregisters it.
         */
        public void removeAndUnregister() {
            // Mirrors addAndRegister: only removes and unregisters when the savable is actually in
            // the lookup.
            if (getLookup().lookup(MySavable.class) != null) {
                content.remove(this);
                unregister();
            }
        }

        /**
         * Helper to obtain reference to the outer class.
         *
         * @return the enclosing top component
         */
        private EntityEditorTopComponent tc() {
            return EntityEditorTopComponent.this;
        }

        @Override
        public boolean equals(Object obj) {
            // Two savables are equal exactly when they belong to the same editor window, and
            // hashCode agrees, so each window counts as one savable.
            if (obj instanceof MySavable) {
                MySavable m = (MySavable) obj;
                return tc() == m.tc();
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return tc().hashCode();
        }
    } // MySavable

    /**
     * Leaves the window without a file; readProperties can attach one later when a persisted
     * window is restored.
     */
    public EntityEditorTopComponent() {
        initComponents();
        initialize();
    }

    public EntityEditorTopComponent(org.openide.loaders.DataObject dob) {
        initComponents();
        initialize();
        setDataObject(dob);
    }

    /**
     * Must run after initComponents because it places the render panel in the scroll pane created
     * there.
     */
    private void initialize() {
        // Each undo, redo, new edit or discard re-evaluates the modified state.
        undoRedoManager.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                setEntityModified();
            }
        });
        setName(Bundle.CTL_EntityEditorTopComponent());

        // Merges the node explorer's lookup with this window's own lookup, so the savable placed
        // in content becomes visible through the window's lookup.
        associateLookup(new ProxyLookup(ExplorerUtils.createLookup(getExplorerManager(), getActionMap()), lookup));

        entityRenderPanel = new EntityRenderPanel(this);

        jScrollPaneEntityView.setViewportView(entityRenderPanel);

        // If the transfer handler cannot be built, the error is logged and the window works
        // without it.
        try {
            setTransferHandler(new EntityTransferHandler(this));
        } catch (ClassNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    public UndoRedo getUndoRedo() {
        return undoRedoManager;
    }

    public SMEDProject getProject() {
        return project;
    }

    /**
     * Example: after one edit canUndo is true and the savable registers; undoing that edit makes
     * canUndo false and the savable is removed again.
     */
    public void setEntityModified() {
        if (undoRedoManager.canUndo()) {
            savable.addAndRegister();
        } else {
            savable.removeAndUnregister();
        }
        repaint();
    }

    /**
     * Clears all derived state first, so a null argument leaves an empty editor. A non-null
     * argument must be an EntityDataObject whose file belongs to an SMEDProject.
     */
    private void setDataObject(DataObject dob) {
        dataObject = (EntityDataObject) dob;
        project = null;
        erOriginal = null;
        erCopy = null;
        entityNode = null;

        if (dataObject != null) {
            // set the component's project reference
            project = (SMEDProject) FileOwnerQuery.getOwner(dataObject.getPrimaryFile());
            // Weak listeners are used so that the project and the node explorer can report project
            // close and owner changes through propertyChange.
            project.addWeakPropertyChangeListener(this); // watch for project close
            NodeExplorer.instance().addWeakPropertyChangeListener(this);

            // set the entity resource that we are editing
            String entityRef = FileUtils.relativize(FileUtil.toFile(dataObject.getPrimaryFile()), FileUtil.toFile(project.getProjectDirectory()));
            // The file is looked up by its path relative to the project directory, as returned by
            // FileUtils.relativize.
            erOriginal = EntityExplorer.instance().getEntity(project, entityRef);

            if (erOriginal != null) {
                // The copy is what the panel renders and the nodes show, and the copy is what
                // handleSave writes.
                erCopy = new EntityDef(erOriginal);
                entityRenderPanel.setEntityDef(erCopy);
                try {
                    EntityParentNodeFactory childFactory = new EntityParentNodeFactory(project, erCopy);
                    // The child factory and the entity node both listen on the copy; the node is
                    // built with non-lazy children.
                    erCopy.addWeakPropertyChangeListener(childFactory, false);
                    entityNode = new EntityNode(this, erCopy, Children.create(childFactory, false));
                    erCopy.addWeakPropertyChangeListener(entityNode, false);
                } catch (IntrospectionException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
    }

    /**
     * Example: a file named tree in a project directory named demo gives "tree (demo)"; with no
     * file the result is null.
     */
    @Override
    public String getDisplayName() {
        String result = null;
        if (dataObject != null) {
            result = dataObject.getName() + " (" + project.getProjectDirectory().getName() + ")";
        }
        return result;
    }

    /**
     * An unknown reference does nothing. Otherwise the reference and the resolved parent are
     * recorded as one edit before both are set, so one undo restores both.
     */
    public void setParentEntity(String entityRef) {
        EntityDef e = EntityExplorer.instance().getEntity(project, entityRef);
        if (e != null) {
            // record action
            PropertyChangeUndoable edit = new PropertyChangeUndoable(erCopy, "parentRef", erCopy.getProperty("parentRef"), entityRef);
            edit.add("parent", erCopy.getProperty("parent"), e);
            undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, edit));
            erCopy.setParentRef(entityRef);
            erCopy.setParent(e);
        }
    }

    /**
     * Same as the string form, but takes the reference from the entity's relative path; null does
     * nothing.
     */
    public void setParentEntity(EntityDef e) {
        if (e != null) {
            // record action
            PropertyChangeUndoable edit = new PropertyChangeUndoable(erCopy, "parentRef", erCopy.getProperty("parentRef"), e.getRelativePath());
            edit.add("parent", erCopy.getProperty("parent"), e);
            undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, edit));
            erCopy.setParentRef(e.getRelativePath());
            erCopy.setParent(e);
        }
    }

    /**
     * A reference that does not resolve to an entity is never valid.
     */
    public boolean isValidParentEntity(String parentEntityRef) {
        boolean result = false;
        EntityDef e = EntityExplorer.instance().getEntity(project, parentEntityRef);
        if (e != null) {
            return isValidParentEntity(e);
        }
        return result;
    }

    // returns false if the parent relationship would result in a cyclic relationship
    public boolean isValidParentEntity(EntityDef parentEntityResource) {
        // Walks up from the proposed parent through getParent and fails if it reaches erOriginal,
        // since that would make the entity its own ancestor; null is accepted.
        boolean result = true;
        if (parentEntityResource != null) {
            Properties child = erOriginal;
            Properties parent = parentEntityResource;
            while (parent != null) {
                if (child == parent) {
                    result = false;
                    break;
                }
                parent = parent.getParent();
            }
        }
        return result;
    }

    public void setImage(Image image) {
        // If reading the image size throws, nothing is recorded or changed.
        try {
            // record action
            PropertyChangeUndoable edit = new PropertyChangeUndoable(erCopy, "imageRef", erCopy.getProperty("imageRef"), image.getRelativePath());

            // set scale so that biggest dimension fits in scaled area
            Vector2f imageSize = image.getSizeInMeters();
            // Example: an image 2 by 3 meters gives a scale of (3, 3), a square scale sized to the
            // larger side.
            float maxDimension = Math.max(imageSize.x, imageSize.y);
            Vector2f newScale = new Vector2f(maxDimension, maxDimension);
            edit.add("scale", erCopy.getProperty("scale"), newScale);

            // save command
            undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, edit));
            erCopy.setProperty("imageRef", image.getRelativePath());
            erCopy.setProperty("scale", newScale);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    public void setModel(String modelRef) {
        // create undo/redo action
        PropertyChangeUndoable edit = new PropertyChangeUndoable(erCopy, "modelRef", erCopy.getProperty("modelRef"), modelRef);
        // The edit is recorded before the imageRef change below is added to it, so that change
        // joins the same recorded edit and undoes together with modelRef.
        undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, edit));
        erCopy.setProperty("modelRef", modelRef);

        // automatically apply imageRef
        if (erCopy.getProperty("imageRef") == null && (modelRef != null && !modelRef.isEmpty())) {
            // The image reference is copied from the model only when the entity has none yet and
            // the model reference is non-empty and resolves.
            ModelResource modelResource = ModelExplorer.instance().getModel(project, modelRef);
            if (modelResource != null) {
                edit.add("imageRef", erCopy.getProperty("imageRef"), modelResource.getModel().getProperty("imageRef"));
                erCopy.setProperty("imageRef", modelResource.getModel().getProperty("imageRef"));
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds a toolbar holding the background and foreground colour buttons above the scroll
        // pane that later holds the render panel.
        jPanelView = new javax.swing.JPanel();
        jToolBar1 = new javax.swing.JToolBar();
        jButtonBGColor = new javax.swing.JButton();
        jButtonFGColor = new javax.swing.JButton();
        jScrollPaneEntityView = new javax.swing.JScrollPane();

        jToolBar1.setBackground(new java.awt.Color(204, 204, 204));
        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        org.openide.awt.Mnemonics.setLocalizedText(jButtonBGColor, org.openide.util.NbBundle.getMessage(EntityEditorTopComponent.class, "EntityEditorTopComponent.jButtonBGColor.text")); // NOI18N
        jButtonBGColor.setFocusable(false);
        jButtonBGColor.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonBGColor.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonBGColor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonBGColorActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonBGColor);

        org.openide.awt.Mnemonics.setLocalizedText(jButtonFGColor, org.openide.util.NbBundle.getMessage(EntityEditorTopComponent.class, "EntityEditorTopComponent.jButtonFGColor.text")); // NOI18N
        jButtonFGColor.setFocusable(false);
        jButtonFGColor.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonFGColor.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonFGColor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFGColorActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonFGColor);

        javax.swing.GroupLayout jPanelViewLayout = new javax.swing.GroupLayout(jPanelView);
        jPanelView.setLayout(jPanelViewLayout);
        jPanelViewLayout.setHorizontalGroup(
            jPanelViewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPaneEntityView)
            .addComponent(jToolBar1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        jPanelViewLayout.setVerticalGroup(
            jPanelViewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelViewLayout.createSequentialGroup()
                .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPaneEntityView, javax.swing.GroupLayout.DEFAULT_SIZE, 269, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanelView, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanelView, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Closing the chooser without choosing returns null and keeps the colour; colour changes are
     * not recorded as edits, so they never mark the entity modified.
     */
    private void jButtonFGColorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFGColorActionPerformed
        Color c = JColorChooser.showDialog(this, "Foreground Color", entityRenderPanel.getModelColor());
        if (c != null) {
            entityRenderPanel.setModelColor(c);
        }
    }//GEN-LAST:event_jButtonFGColorActionPerformed

    private void jButtonBGColorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonBGColorActionPerformed
        Color c = JColorChooser.showDialog(this, "Background Color", entityRenderPanel.getCanvasColor());
        if (c != null) {
            entityRenderPanel.setCanvasColor(c);
        }
    }//GEN-LAST:event_jButtonBGColorActionPerformed
    
    @Override
    public boolean canClose() {
        // Closes without asking when there are no edits or when the application is exiting.
        if (!undoRedoManager.canUndo() || SMEdLifecycleManager.isExiting()) {
            return true;
        }
        
        boolean result = false;
        String msg = "Entity '" + getDisplayName() + "' has unsaved data. Save?";
        // When the project is already closed, no Cancel option is offered, since the window has to
        // close anyway.
        int option = (project.isProjectOpened() ? NotifyDescriptor.YES_NO_CANCEL_OPTION : NotifyDescriptor.YES_NO_OPTION);
        NotifyDescriptor nd = new NotifyDescriptor.Confirmation(msg, option);
        Object choice = DialogDisplayer.getDefault().notify(nd);
        // No reverts the copy by undoing every edit; Yes saves; Cancel or dismissing the dialog
        // keeps the window open. A failed save is logged and also keeps it open.
        if (choice == NotifyDescriptor.NO_OPTION) {
            while (undoRedoManager.canUndo()) {
                undoRedoManager.undo();
            }
            savable.removeAndUnregister();
            result = true;
        } else if (choice == NotifyDescriptor.YES_OPTION) {
            try {
                savable.save();
                result = true;
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        return result;
    }

    @Override
    public void componentOpened() {
    }

    @Override
    public void componentClosed() {
        // Shared explorers are cleared only if they still point at this window or its project, so
        // another editor's state is left alone.
        if (NodeExplorer.instance().getOwner() == this) {
            NodeExplorer.instance().setRootNode(null, null, null, null);
            NodeExplorer.instance().setSubTitle(null);
        }
        if (EntityExplorer.instance().getProject() == project) {
            EntityExplorer.instance().setProject(null);
        }
        if (ImageExplorer.instance().getProject() == project) {
            ImageExplorer.instance().setProject(null);
        }
        if (ModelExplorer.instance().getProject() == project) {
            ModelExplorer.instance().setProject(null);
        }
        if (dataObject != null) {
            // Detaches this window from the data object.
            dataObject.setEditor(null);
        }
    }

    @Override
    protected void componentActivated() {
        // Hands the node explorer this window's node tree, lookup and last selection, and points
        // each project-based explorer at this project when it shows another.
        if (NodeExplorer.instance().getOwner() != this) {
            NodeExplorer.instance().setRootNode(this, lookup, entityNode, prevSelection);
            if (dataObject != null) {
                NodeExplorer.instance().setSubTitle(dataObject.getName());
            }
        }
        if (ImageExplorer.instance().getProject() != project) {
            ImageExplorer.instance().setProject(project);
        }
        if (EntityExplorer.instance().getProject() != project) {
            EntityExplorer.instance().setProject(project);
        }
        if (ModelExplorer.instance().getProject() != project) {
            ModelExplorer.instance().setProject(project);
        }
    }

    @Override
    protected void componentDeactivated() {
    }

    void writeProperties(java.util.Properties properties) {
        properties.setProperty("version", VERSION);
        if (dataObject != null) {
            // Stores the absolute file path; readProperties uses this key to reopen the same file.
            properties.setProperty("fileName", dataObject.getPrimaryFile().getPath());
        }
    }

    void readProperties(java.util.Properties properties) {
        String version = properties.getProperty("version");
        String fname = properties.getProperty("fileName");
        // An absent or empty path leaves the window without a file; a path with no file object is
        // also skipped.
        if (fname != null && !fname.isEmpty()) {
            try {
                FileObject fo = FileUtil.toFileObject(new File(fname));
                if (fo != null) {
                    EntityDataObject dob = (EntityDataObject) DataObject.find(fo);
                    if (dob != null) {
                        // The data object is linked to this window before the editing state is
                        // built from it.
                        dob.setEditor(this);
                        // force the project and data information to build
                        setDataObject(dob);
                    }
                }
            } catch (DataObjectNotFoundException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Matches the event source's exact class, so sources of subclasses are ignored.
        if (SMEDProject.class == evt.getSource().getClass()) {
            // A project close event closes the window, which runs canClose first.
            if (evt.getPropertyName().equals("projectOpened") && (Boolean) evt.getNewValue() == false) {
                close(); // close editor
            }
        } else if (NodeExplorer.class == evt.getSource().getClass()) {
            // When the node explorer passes from this window to another, the current selection is
            // kept for componentActivated.
            if (evt.getPropertyName().equals("owner") && evt.getOldValue() == this) {
                prevSelection = NodeExplorer.instance().getSelectedNodes();
            }
        }
    }

    /**
     * All editors share the node explorer's explorer manager instead of owning one.
     */
    @Override
    public ExplorerManager getExplorerManager() {
        return NodeExplorer.instance().getExplorerManager();
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonBGColor;
    private javax.swing.JButton jButtonFGColor;
    private javax.swing.JPanel jPanelView;
    private javax.swing.JScrollPane jScrollPaneEntityView;
    private javax.swing.JToolBar jToolBar1;
    // End of variables declaration//GEN-END:variables
}
