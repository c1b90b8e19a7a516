/*
 * Edits a 2D model stored as a project file inside a NetBeans window. setDataObject finds the
 * owning project and asks the model explorer for the shared model resource. It then edits a copy
 * of that resource, which is drawn by the render panel and offered as a node tree to the shared
 * NodeExplorer. Selection events from the NodeExplorer decide which toolbar tools are enabled.
 * Every edit goes through one undo manager, and whether undo is possible is the only "modified"
 * flag: it adds or removes the savable in the lookup. Activating the window points the shared
 * explorers at this editor and its project, and closing it clears them again.
 */
package com.weltelix.model2deditor;

import com.weltelix.entityexplorer.api.EntityExplorer;
import com.weltelix.imageexplorer.api.Image;
import com.weltelix.imageexplorer.api.ImageExplorer;
import com.weltelix.model2ddata.BodyPart;
import com.weltelix.model2ddata.Model2D;
import com.weltelix.model2ddata.Shape;
import com.weltelix.model2ddata.xml.Model2DXMLHandler;
import com.weltelix.model2deditor.ftype.model2d.Model2DDataObject;
import com.weltelix.model2deditor.node.BodyPartNode;
import com.weltelix.model2deditor.node.BodyPartNodeFactory;
import com.weltelix.model2deditor.node.Model2DNode;
import com.weltelix.model2deditor.node.ShapeNode;
import com.weltelix.model2deditor.tool.AddPointTool;
import com.weltelix.model2deditor.tool.RemovePointTool;
import com.weltelix.model2deditor.tool.SelectTool;
import com.weltelix.modelexplorer.api.ModelExplorer;
import com.weltelix.modelexplorer.api.ModelResource;
import com.weltelix.nodeexplorer.api.NodeExplorer;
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
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;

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
import org.openide.util.NbBundle;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;

/**
 * autostore is false, so window persistence goes through writeProperties and readProperties. Only
 * windows open at shutdown are stored, and a restored editor reloads its model from the stored
 * file path.
 */
@ConvertAsProperties(
        dtd = "-//com.weltelix.model2deditor//Model2DEditor//EN",
        autostore = false
)
@TopComponent.Description(
        preferredID = "Model2DEditorTopComponent",
        iconBase = "com/weltelix/model2deditor/resources/modelIcon_16x16.png",
        persistenceType = TopComponent.PERSISTENCE_ONLY_OPENED
)
@NbBundle.Messages({
    "CTL_Model2DEditorAction=Model Editor",
    "CTL_Model2DEditorTopComponent=Model Editor",
    "HINT_Model2DEditorTopComponent=This is a Model Editor",
    // The form's keys are kept here too: a Bundle.properties in src/main/resources would replace
    // the generated one whenever the classes are not recompiled.
    "Model2DEditorTopComponent.jToggleButtonSelect.toolTipText=Select and move points",
    "Model2DEditorTopComponent.jToggleButtonAddPoint.toolTipText=Add a point to the polygon",
    "Model2DEditorTopComponent.jToggleButtonRemovePoints.toolTipText=Remove points",
    "Model2DEditorTopComponent.jButtonFlipY.text=Flip Y",
    "Model2DEditorTopComponent.jButtonFlipY.toolTipText=Flip the model on the Y axis (left to right)",
    "Model2DEditorTopComponent.jButtonFlipX.text=Flip X",
    "Model2DEditorTopComponent.jButtonFlipX.toolTipText=Flip the model on the X axis (top to bottom)",
    "Model2DEditorTopComponent.colorButton.text=Color"
})
public final class Model2DEditorTopComponent
        extends TopComponent
        implements ExplorerManager.Provider, PropertyChangeListener {
    
    // --- Constants -----------------------------------------------------------
    
    public static final String VERSION = "0.1";
    
    
    
    // --- Private data --------------------------------------------------------
    
    private SelectTool selectTool;
    // Each tool is created once in initialize and is never null afterwards; the toggle-button
    // handlers swap the instances into the render panel rather than creating new ones.
    private AddPointTool addPointTool;
    private RemovePointTool removePointTool;
    
    // Created in initialize and placed as the scroll pane's viewport; the tools, the transfer
    // handler and every repaint work through this one panel.
    private ModelRenderPanel modelRenderPanel = null;
    // canUndo on this manager is the editor's dirty state: setModelModified, handleSave and
    // canClose all read or reset it, so any model change that skips this manager is not seen as
    // unsaved.
    private final UndoRedo.Manager undoRedoManager = new UndoRedo.Manager();
    // Holds the savable only while there are undoable edits; the lookup below is merged into the
    // window's lookup and is handed to the NodeExplorer on activation.
    private final InstanceContent content = new InstanceContent();
    private final Lookup lookup = new AbstractLookup(content);
    // One savable per editor, added and removed repeatedly rather than recreated.
    private final MySavable savable = new MySavable();
    
    // Owner of the primary file, set in setDataObject; its projectOpened events can close this
    // window, and it keys the explorers in componentActivated and componentClosed.
    private SMEDProject project = null;
    private Model2DDataObject dataObject = null;
    
    // Shared instance returned by the model explorer; it is never edited directly.
    private ModelResource modelResourceOriginal = null;
    // Working copy that every edit, undo and save acts on.
    private ModelResource modelResourceCopy = null;
    // Root of the node tree given to the NodeExplorer; stays null when no model resource was found
    // or node creation failed.
    private Model2DNode modelNode = null;
    // Snapshot of the NodeExplorer selection taken when another editor takes ownership, restored
    // as the selection on the next activation.
    private Node[] prevSelection = null;
    
    
    // Savable that the platform's save actions find in the lookup; it is registered while the undo
    // manager has edits and unregistered once they are saved or dropped.
    private class MySavable extends AbstractSavable {
        
        // --- Constructors ----------------------------------------------------
        
        public MySavable() {
        }
        
        
        // --- Private interface -----------------------------------------------
        
        @Override
        protected String findDisplayName() {
            // An editor without a data object still needs a non-null name for the save UI.
            if(dataObject == null) {
                return "";
            }
            return dataObject.getName();
        }
        
        
        /**
         * Saves the working copy to the primary file, then asks the model explorer for the model
         * again with the extra true argument so the shared original picks up the saved state. A
         * failed write is passed on, and the undo history and the savable stay.
         */
        @Override
        protected void handleSave() throws IOException {
            // Without a loaded model nothing is written, but the history is still cleared and the
            // savable removed, so the editor stops reporting unsaved changes.
            if(modelResourceCopy != null && dataObject != null) {
                Model2DXMLHandler.saveFile((Model2D)modelResourceCopy.getModel(), dataObject.getPrimaryFile());
                ModelExplorer.instance().getModel(project, modelResourceCopy.getProjectFile().getRelativePath(), true);
            }
            // Clearing the history makes canUndo false, so later setModelModified calls keep the
            // savable off; the explicit removal below takes effect at once, and its lookup check
            // makes a repeated removal harmless.
            undoRedoManager.discardAllEdits();
            removeAndUnregister();
        }
        
        //this is called by the TopComponent
        public void addAndRegister() {
            // The lookup check keeps one entry in the content and one registration even when
            // setModelModified runs after each of several edits.
            if(getLookup().lookup(MySavable.class) == null) {
                content.add(this);
                register();
            }
        }
        
        public void removeAndUnregister() {
            // Same guard in reverse: unregister only runs while the savable is actually in the
            // content.
            if(getLookup().lookup(MySavable.class) != null) {
                content.remove(this);
                unregister();
            }
        }
        
        /**
         * Two savables are equal exactly when they belong to the same editor window, so the
         * savable registry sees one entry per editor.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj instanceof MySavable) {
                MySavable m = (MySavable)obj;
                return tc() == m.tc();
            } else {
                return false;
            }
        }
        
        @Override
        public int hashCode() {
            // Hash follows equals by using the owning editor.
            return tc().hashCode();
        }
        
        /**
         * Owning editor instance, used as the identity for equals and hashCode.
         */
        private Model2DEditorTopComponent tc() {
            return Model2DEditorTopComponent.this;
        }
    }
    
    
    
    // --- Public constructors -------------------------------------------------
    
    public Model2DEditorTopComponent() {
        // initComponents must come first, because initialize puts the render panel into the scroll
        // pane that initComponents creates.
        initComponents();
        
        initialize();
    }
    
    
    // Used when a file is opened; setDataObject runs last because it fills the render panel and
    // enables buttons that the two earlier calls create.
    public Model2DEditorTopComponent(DataObject dob) {
        initComponents();
        initialize();
        setDataObject(dob);
    }
    
    
    private void initialize() {
        // Adding, undoing, redoing or discarding edits notifies this listener, which keeps the
        // savable and the view in step with the history.
        undoRedoManager.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                setModelModified();
            }
        });
        
        setName(Bundle.CTL_Model2DEditorTopComponent());
        // Merges the explorer manager's lookup (selected nodes and actions) with this editor's own
        // content, so the savable is visible through the window's lookup.
        associateLookup(new ProxyLookup(
                ExplorerUtils.createLookup(getExplorerManager(), getActionMap()),
                lookup
        ));
        
        modelRenderPanel = new ModelRenderPanel(this);
        // If the transfer handler cannot be built, the error is printed and the panel keeps its
        // default handler; the editor still opens.
        try {
            modelRenderPanel.setTransferHandler(new ImageTransferHandler(this));
        } catch (ClassNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        }
        jScrollPaneImageView.setViewportView(modelRenderPanel);
        
        // Every tool shares this editor (for selection and undo) and the same render panel.
        selectTool = new SelectTool(this, modelRenderPanel);
        addPointTool = new AddPointTool(this, modelRenderPanel);
        removePointTool = new RemovePointTool(this, modelRenderPanel);
    }
    
    
    
    // --- Public interface ----------------------------------------------------

    @Override
    public UndoRedo getUndoRedo() {
        return undoRedoManager;
    }
    
    
    // Derives the dirty state from the history, e.g. one flip makes canUndo true and registers the
    // savable; undoing that flip makes canUndo false and unregisters it again.
    public void setModelModified() {
        if(undoRedoManager.canUndo()) {
            savable.addAndRegister();
        } else {
            savable.removeAndUnregister();
        }
        
        repaint();
    }
    
    
    // All model state is reset before loading, so a missing model resource leaves every model
    // field null and the workspace disabled. The cast requires a Model2DDataObject or null.
    private void setDataObject(DataObject dob) {
        dataObject = (Model2DDataObject)dob;
        project = null;
        modelResourceOriginal = null;
        modelResourceCopy = null;
        modelNode = null;
        
        if(dataObject != null) {
            // The owner is cast to SMEDProject. propertyChange handles this project's
            // projectOpened events and the NodeExplorer's owner and selectedNodes events.
            project = (SMEDProject)FileOwnerQuery.getOwner(dataObject.getPrimaryFile());
            project.addWeakPropertyChangeListener(this);
            NodeExplorer.instance().addWeakPropertyChangeListener(this);
            
            // Path of the primary file relative to the project directory, which is the key handed
            // to the model explorer.
            String modelRef = FileUtils.relativize(FileUtil.toFile(dataObject.getPrimaryFile()), FileUtil.toFile(project.getProjectDirectory()));
            
            modelResourceOriginal = ModelExplorer.instance().getModel(project, modelRef);
            
            if(modelResourceOriginal != null) {
                // Work on a copy of the original and let the save operation
                // update the original.
                modelResourceCopy = new ModelResource(modelResourceOriginal);
                
                Model2D model = (Model2D)modelResourceCopy.getModel();
                
                modelRenderPanel.setModel(model);
                
                try {
                    // The child factory builds the body-part children and listens to the copy so
                    // the tree follows model changes; if Model2DNode construction throws,
                    // modelNode stays null and the tree is not offered.
                    BodyPartNodeFactory childFactory = new BodyPartNodeFactory(model);

                    model.addWeakPropertyChangeListener(childFactory, false);
                    modelNode = new Model2DNode(this, modelResourceCopy, Children.create(childFactory, false));
                    model.addWeakPropertyChangeListener(modelNode, false);
                } catch (IntrospectionException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
        // Runs whether or not a model was loaded, so the buttons always reflect the current
        // selection.
        enableModelWorkspace();
    }
    
    
    @Override
    public String getDisplayName() {
        String result = null;
        if(dataObject != null) {
            // Shown as file name plus project folder, e.g. "hero (game)"; null when there is no
            // data object.
            result = dataObject.getName() + " (" + project.getProjectDirectory().getName() + ")";
        }
        return result;
    }
    
    
    public SMEDProject getProject() {
        return project;
    }
    
    
    public SelectTool getSelectTool() {
        return selectTool;
    }
    
    
    // Disables every tool button and both flip buttons, then enables a subset chosen by the kind
    // of the first selected node. With no selection, the active tool is reset and removed from the
    // panel.
    private void enableModelWorkspace() {
        Enumeration<AbstractButton> e = buttonGroupShapeTools.getElements();
        while(e.hasMoreElements()) {
            AbstractButton btn = e.nextElement();
            btn.setEnabled(false);
        }
        
        jButtonFlipX.setEnabled(false);
        jButtonFlipY.setEnabled(false);
        
        // Keeps the select tool's body part in step with the selection; getSelectedBodyPart yields
        // null when the model root is selected.
        if(modelRenderPanel.getActiveTool() instanceof SelectTool) {
            selectTool.setBodyPart(getSelectedBodyPart());
        }
        
        Node node = getSelectedNode();
        if(node != null) {
            if(node instanceof Model2DNode) {
                enableModel();
            } else if(node instanceof BodyPartNode) {
                enableBodyPart();
            } else if(node instanceof ShapeNode) {
                enableShape(((ShapeNode)node).getShape());
            }
        } else {
            if(modelRenderPanel.getActiveTool() != null) {
                modelRenderPanel.getActiveTool().reset();
                modelRenderPanel.setActiveTool(null);
            }
        }
        
        repaint();
    }
    
    
    public Node getSelectedNode() {
        // Only the first of several selected nodes counts for every selection query in this
        // editor.
        Node[] nodes = NodeExplorer.instance().getSelectedNodes();
        if(nodes.length > 0) {
            return nodes[0];
        }
        return null;
    }
    
    
    public Shape getSelectedShape() {
        Node node = getSelectedNode();
        if(node != null && node instanceof ShapeNode) {
            return ((ShapeNode)node).getShape();
        }
        return null;
    }
    
    

    // Searches the NodeExplorer's current tree for the shape's node and re-sets the same root with
    // that node selected; if no node matches, the selection is left as it is.
    public void setSelection(Shape shape) {
        Node root = NodeExplorer.instance().getRootNode();
        Node[] selection = new Node[1];
        selection[0] = findShapeNode(root, shape);
        
        if(selection[0] != null) {
            NodeExplorer.instance().setRootNode(this, null, root, selection);
        }
    }
    
    
    // Depth-first search that compares shapes by identity and returns the first hit. The search
    // does not descend below a ShapeNode, and a null root yields null.
    public Node findShapeNode(Node root, Shape shape) {
        Node result = null;
        if(root != null) {
            if(root instanceof ShapeNode) {
                if(((ShapeNode)root).getShape() == shape) {
                    result = root;
                }
            } else {
                Node[] nodes = root.getChildren().getNodes();
                for(Node node : nodes) {
                    result = findShapeNode(node, shape);
                    if(result != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    
    // For a selected shape the owning body part comes from the parent node, which is cast to
    // BodyPartNode; for any other node kind the result is null.
    public BodyPart getSelectedBodyPart() {
        Node node = getSelectedNode();
        if(node != null) {
            if(node instanceof BodyPartNode) {
                return ((BodyPartNode)node).getBodyPart();
            } else if(node instanceof ShapeNode) {
                node = node.getParentNode();
                if(node != null) {
                    return ((BodyPartNode)node).getBodyPart();
                }
            }
        }
        return null;
    }
    
    
    // Body-part counterpart of setSelection(Shape): the tree root is kept, only the selected node
    // changes, and no match means no change.
    public void setSelection(BodyPart bp) {
        Node root = NodeExplorer.instance().getRootNode();
        Node[] selection = new Node[1];
        selection[0] = findBodyPartNode(root, bp);
        
        if(selection[0] != null) {
            NodeExplorer.instance().setRootNode(this, null, root, selection);
        }
    }
    
    
    // Same identity-based, first-match, depth-first search as findShapeNode, stopping descent at
    // BodyPartNode.
    public Node findBodyPartNode(Node root, BodyPart bp) {
        Node result = null;
        if(root != null) {
            if(root instanceof BodyPartNode) {
                if(((BodyPartNode)root).getBodyPart() == bp) {
                    result = root;
                }
            } else {
                Node[] nodes = root.getChildren().getNodes();
                for(Node node : nodes) {
                    result = findBodyPartNode(node, bp);
                    if(result != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    
    // Returns the working copy, never the shared original, so changes made through it stay unsaved
    // until handleSave writes them.
    public Model2D getModel() {
        return (Model2D)modelResourceCopy.getModel();
    }

    
    // Keeps this editor as NodeExplorer owner with the model root and an empty selection.
    public void clearSelection() {
        NodeExplorer.instance().setRootNode(this, null, modelNode, null);
    }
    
    
    // With the model root selected, no point tool may stay active; only the whole-model flips
    // apply.
    private void enableModel() {
        if(modelRenderPanel.getActiveTool() != null) {
            modelRenderPanel.getActiveTool().reset();
            modelRenderPanel.setActiveTool(null);
        }
        
        jButtonFlipX.setEnabled(true);
        jButtonFlipY.setEnabled(true);
    }
    
    
    // A body part can only be selected on the canvas, so the select tool is forced active. When it
    // is idle its point selection is dropped; when it is mid-operation it is retargeted to the
    // selected body part instead.
    private void enableBodyPart() {
        jToggleButtonSelect.setEnabled(true);

        if(!(modelRenderPanel.getActiveTool() instanceof SelectTool)) {
            jToggleButtonSelect.setSelected(true);
            modelRenderPanel.setActiveTool(selectTool);
        }
        
        if(!selectTool.isInUse()) {
            selectTool.clearSelection();
        } else {
            selectTool.setBodyPart(getSelectedBodyPart());
        }
        
    }
    
    
    // Forces the select tool and, unless it is mid-operation, makes the chosen shape its only
    // selection. Circles get just the select tool, while other shapes also get add and remove
    // point.
    private void enableShape(Shape shape) {
        if(!(modelRenderPanel.getActiveTool() instanceof SelectTool)) {
            jToggleButtonSelect.setSelected(true);
            modelRenderPanel.setActiveTool(selectTool);
        }
        
        if(!selectTool.isInUse()) {
            selectTool.clearSelection();
            selectTool.addSelection(shape);
        }
        
        if(shape.getType() != Shape.ShapeType.CIRCLE_SHAPE) {
            Enumeration<AbstractButton> e = buttonGroupShapeTools.getElements();
            while(e.hasMoreElements()) {
                AbstractButton btn = e.nextElement();
                btn.setEnabled(true);
            }
        } else {
            jToggleButtonSelect.setEnabled(true);
        }
    }
    
    
    // Resolves the project-relative reference through the image explorer for this editor's
    // project.
    public void setImage(String imageRef) {
        setImage(ImageExplorer.instance().getImage(project, imageRef));
    }
    
    
    // The undoable edit is recorded with the old and new imageRef before the property is set, so
    // the history change that registers the savable precedes the model change.
    public void setImage(Image image) {
        PropertyChangeUndoable edit = new PropertyChangeUndoable(getModel(), "imageRef", getModel().getProperty("imageRef"), image.getRelativePath());
        undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, edit));
        getModel().setProperty("imageRef", image.getRelativePath());
    }
    
    
    // --- TopComponent specific event methods ---------------------------------
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Buttons in this group are the point tools, which enableModelWorkspace switches on and
        // off as a set; the flip and color buttons are handled separately.
        buttonGroupShapeTools = new javax.swing.ButtonGroup();
        jPanelView = new javax.swing.JPanel();
        jToolBarShapeTools = new javax.swing.JToolBar();
        jToggleButtonSelect = new javax.swing.JToggleButton();
        jToggleButtonAddPoint = new javax.swing.JToggleButton();
        jToggleButtonRemovePoints = new javax.swing.JToggleButton();
        jSeparator1 = new javax.swing.JToolBar.Separator();
        jButtonFlipY = new javax.swing.JButton();
        jButtonFlipX = new javax.swing.JButton();
        colorButton = new javax.swing.JButton();
        jSliderZoomFactor = new javax.swing.JSlider();
        jScrollPaneImageView = new javax.swing.JScrollPane();

        jToolBarShapeTools.setBackground(new java.awt.Color(204, 204, 204));
        jToolBarShapeTools.setFloatable(false);
        jToolBarShapeTools.setRollover(true);

        buttonGroupShapeTools.add(jToggleButtonSelect);
        jToggleButtonSelect.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/weltelix/model2deditor/resources/select.png"))); // NOI18N
        jToggleButtonSelect.setMnemonic('s');
        // Select starts toggled on, matching the select tool that enableBodyPart and enableShape
        // force.
        jToggleButtonSelect.setSelected(true);
        jToggleButtonSelect.setToolTipText(org.openide.util.NbBundle.getMessage(Model2DEditorTopComponent.class, "Model2DEditorTopComponent.jToggleButtonSelect.toolTipText")); // NOI18N
        jToggleButtonSelect.setFocusable(false);
        jToggleButtonSelect.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonSelect.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonSelect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonSelectActionPerformed(evt);
            }
        });
        jToolBarShapeTools.add(jToggleButtonSelect);

        buttonGroupShapeTools.add(jToggleButtonAddPoint);
        jToggleButtonAddPoint.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/weltelix/model2deditor/resources/add.png"))); // NOI18N
        jToggleButtonAddPoint.setMnemonic('a');
        jToggleButtonAddPoint.setToolTipText(org.openide.util.NbBundle.getMessage(Model2DEditorTopComponent.class, "Model2DEditorTopComponent.jToggleButtonAddPoint.toolTipText")); // NOI18N
        jToggleButtonAddPoint.setFocusable(false);
        jToggleButtonAddPoint.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonAddPoint.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonAddPoint.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonAddPointActionPerformed(evt);
            }
        });
        jToolBarShapeTools.add(jToggleButtonAddPoint);

        buttonGroupShapeTools.add(jToggleButtonRemovePoints);
        jToggleButtonRemovePoints.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/weltelix/model2deditor/resources/remove.png"))); // NOI18N
        jToggleButtonRemovePoints.setMnemonic('r');
        jToggleButtonRemovePoints.setToolTipText(org.openide.util.NbBundle.getMessage(Model2DEditorTopComponent.class, "Model2DEditorTopComponent.jToggleButtonRemovePoints.toolTipText")); // NOI18N
        jToggleButtonRemovePoints.setFocusable(false);
        jToggleButtonRemovePoints.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonRemovePoints.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonRemovePoints.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonRemovePointsActionPerformed(evt);
            }
        });
        jToolBarShapeTools.add(jToggleButtonRemovePoints);
        jToolBarShapeTools.add(jSeparator1);

        jButtonFlipY.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/weltelix/model2deditor/resources/flipX.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButtonFlipY, org.openide.util.NbBundle.getMessage(Model2DEditorTopComponent.class, "Model2DEditorTopComponent.jButtonFlipY.text")); // NOI18N
        jButtonFlipY.setToolTipText(org.openide.util.NbBundle.getMessage(Model2DEditorTopComponent.class, "Model2DEditorTopComponent.jButtonFlipY.toolTipText")); // NOI18N
        jButtonFlipY.setFocusable(false);
        jButtonFlipY.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonFlipY.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonFlipY.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFlipYActionPerformed(evt);
            }
        });
        jToolBarShapeTools.add(jButtonFlipY);

        jButtonFlipX.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/weltelix/model2deditor/resources/flipY.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButtonFlipX, org.openide.util.NbBundle.getMessage(Model2DEditorTopComponent.class, "Model2DEditorTopComponent.jButtonFlipX.text")); // NOI18N
        jButtonFlipX.setToolTipText(org.openide.util.NbBundle.getMessage(Model2DEditorTopComponent.class, "Model2DEditorTopComponent.jButtonFlipX.toolTipText")); // NOI18N
        jButtonFlipX.setFocusable(false);
        jButtonFlipX.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonFlipX.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonFlipX.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFlipXActionPerformed(evt);
            }
        });
        jToolBarShapeTools.add(jButtonFlipX);

        org.openide.awt.Mnemonics.setLocalizedText(colorButton, org.openide.util.NbBundle.getMessage(Model2DEditorTopComponent.class, "Model2DEditorTopComponent.colorButton.text")); // NOI18N
        colorButton.setFocusable(false);
        colorButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        colorButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        colorButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                colorButtonActionPerformed(evt);
            }
        });
        jToolBarShapeTools.add(colorButton);

        // Slider units are percent: the range 10 to 1000 gives zoom factors 0.1 to 10.0, starting
        // at 1.0.
        jSliderZoomFactor.setMaximum(1000);
        jSliderZoomFactor.setMinimum(10);
        jSliderZoomFactor.setValue(100);
        jSliderZoomFactor.setFocusable(false);
        jSliderZoomFactor.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSliderZoomFactorStateChanged(evt);
            }
        });
        jToolBarShapeTools.add(jSliderZoomFactor);

        // Both scroll bars always show, so the viewport size does not jump as zoom changes.
        jScrollPaneImageView.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        jScrollPaneImageView.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        javax.swing.GroupLayout jPanelViewLayout = new javax.swing.GroupLayout(jPanelView);
        jPanelView.setLayout(jPanelViewLayout);
        jPanelViewLayout.setHorizontalGroup(
            jPanelViewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jToolBarShapeTools, javax.swing.GroupLayout.DEFAULT_SIZE, 599, Short.MAX_VALUE)
            .addComponent(jScrollPaneImageView)
        );
        jPanelViewLayout.setVerticalGroup(
            jPanelViewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelViewLayout.createSequentialGroup()
                .addComponent(jToolBarShapeTools, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPaneImageView, javax.swing.GroupLayout.DEFAULT_SIZE, 164, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 599, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jPanelView, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 204, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jPanelView, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    // The current tool is reset before the switch so that it does not leave a half-finished
    // operation behind; the new tool is only installed while the button ends up selected.
    private void jToggleButtonSelectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jToggleButtonSelectActionPerformed
        if(modelRenderPanel.getActiveTool() != null) {
            modelRenderPanel.getActiveTool().reset();
        }
        
        if(((javax.swing.JToggleButton)evt.getSource()).isSelected()) {
            modelRenderPanel.setActiveTool(selectTool);
        }
    }//GEN-LAST:event_jToggleButtonSelectActionPerformed

    // Same switch pattern as the select handler, installing the add-point tool.
    private void jToggleButtonAddPointActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jToggleButtonAddPointActionPerformed
        if(modelRenderPanel.getActiveTool() != null) {
            modelRenderPanel.getActiveTool().reset();
        }
        
        if(((javax.swing.JToggleButton)evt.getSource()).isSelected()) {
            modelRenderPanel.setActiveTool(addPointTool);
        }
    }//GEN-LAST:event_jToggleButtonAddPointActionPerformed

    // Same switch pattern, installing the remove-point tool.
    private void jToggleButtonRemovePointsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jToggleButtonRemovePointsActionPerformed
        if(modelRenderPanel.getActiveTool() != null) {
            modelRenderPanel.getActiveTool().reset();
        }
        
        if(((javax.swing.JToggleButton)evt.getSource()).isSelected()) {
            modelRenderPanel.setActiveTool(removePointTool);
        }
    }//GEN-LAST:event_jToggleButtonRemovePointsActionPerformed

    // The undoable is built and recorded before flipX runs, then setModelModified registers the
    // savable and repaints. Undoing it goes through the same manager as every other edit.
    private void jButtonFlipXActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFlipXActionPerformed
        if(getModel() != null) {
            Model2D.FlipXUndoable undoable = getModel().new FlipXUndoable();
            undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
            
            getModel().flipX();

            setModelModified();
        }
        repaint();
    }//GEN-LAST:event_jButtonFlipXActionPerformed

    // Mirror of the X flip using FlipYUndoable and flipY, in the same order.
    private void jButtonFlipYActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFlipYActionPerformed
        if(getModel() != null) {
            Model2D.FlipYUndoable undoable = getModel().new FlipYUndoable();
            undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
            
            getModel().flipY();

            setModelModified();
        }
        repaint();
    }//GEN-LAST:event_jButtonFlipYActionPerformed

    private void colorButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_colorButtonActionPerformed
        // Cancelling the chooser returns null and leaves the canvas color alone; the color lives
        // only in the render panel and is never part of the undo history or the saved file.
        Color c = JColorChooser.showDialog(this, "Canvas Color", modelRenderPanel.getCanvasColor());
        if(c != null) {
            modelRenderPanel.setCanvasColor(c);
            modelRenderPanel.repaint();
        }
    }//GEN-LAST:event_colorButtonActionPerformed

    private void jSliderZoomFactorStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jSliderZoomFactorStateChanged
        JSlider source = (JSlider)evt.getSource();
        // Converts percent to a factor, e.g. a value of 250 gives 2.5.
        modelRenderPanel.setZoomFactor(source.getValue() / 100.0F);
    }//GEN-LAST:event_jSliderZoomFactorStateChanged

    
    @Override
    public boolean canClose() {
        boolean result;
        // Asks only when undo is possible and the application is not exiting; when exiting, the
        // window closes without a prompt.
        if(undoRedoManager.canUndo() && !SMEdLifecycleManager.isExiting()) {
            result = false;
            
            String msg = "Model '" + getDisplayName() + "' has unsaved data. Save?";
            // Cancel is offered only while the project is still open; when closing follows the
            // project itself closing, the choice is Yes or No.
            int option = project.isProjectOpened()
                    ? NotifyDescriptor.YES_NO_CANCEL_OPTION
                    : NotifyDescriptor.YES_NO_OPTION
                    ;
            NotifyDescriptor nd = new NotifyDescriptor.Confirmation(msg, option);
            Object choice = DialogDisplayer.getDefault().notify(nd);
            if(choice == NotifyDescriptor.NO_OPTION) {
                // Undoing every edit returns the working copy to its loaded state, and the savable
                // is then removed so no save prompt remains for this editor.
                while(undoRedoManager.canUndo()) {
                    undoRedoManager.undo();
                }
                savable.removeAndUnregister();
                result = true;
            }
            else if(choice == NotifyDescriptor.YES_OPTION) {
                try {
                    // A failed save is printed and result stays false, so the window stays open
                    // with its edits; Cancel or closing the dialog also keeps it open.
                    savable.save();
                    result = true;
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
        else {
            result = true;
        }
        return result;
    }

    
    
    @Override
    public void componentOpened() {
    }

    
    @Override
    public void componentClosed() {
        // Each shared explorer is cleared only while it still points at this editor or its
        // project, so closing does not wipe state another editor set.
        if(NodeExplorer.instance().getOwner() == this) {
            NodeExplorer.instance().setRootNode(null, null, null, null);
            NodeExplorer.instance().setSubTitle(null);
        }
        if(EntityExplorer.instance().getProject() == project) {
            EntityExplorer.instance().setProject(null);
        }
        if(ImageExplorer.instance().getProject() == project) {
            ImageExplorer.instance().setProject(null);
        }
        if(ModelExplorer.instance().getProject() == project) {
            ModelExplorer.instance().setProject(null);
        }
        if(dataObject != null) {
            // Detaches this window from the data object.
            dataObject.setEditor(null);
        }
    }

    
    
    @Override
    protected void componentActivated() {
        // Taking ownership restores this editor's tree and the selection saved when it last lost
        // ownership, with the file name as subtitle.
        if(NodeExplorer.instance().getOwner() != this) {
            NodeExplorer.instance().setRootNode(this, lookup, modelNode, prevSelection);
            if(dataObject != null) {
                NodeExplorer.instance().setSubTitle(dataObject.getName());
            }
        }
        // The entity explorer is always cleared on activation, while the model and image explorers
        // are switched to this project only when they show another one.
        EntityExplorer.instance().setProject(null);
        if(ModelExplorer.instance().getProject() != project) {
            ModelExplorer.instance().setProject(project);
        }
        if(ImageExplorer.instance().getProject() != project) {
            ImageExplorer.instance().setProject(project);
        }
    }

    
    
    @Override
    protected void componentDeactivated() {
    }

    
    
    // Stores the format version and the absolute primary file path that readProperties uses to
    // reopen the model.
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", Model2DEditorTopComponent.VERSION);
        if(dataObject != null) {
            p.setProperty("fileName", dataObject.getPrimaryFile().getPath());
        }
    }

    
    // Reloads the model from the stored path; if the file no longer resolves, the editor stays
    // empty, and a lookup failure is printed instead of thrown.
    void readProperties(java.util.Properties p) {
        String version = p.getProperty("version"); //NOI18N
        
        String fname = p.getProperty("fileName"); //NOI18N
        if(fname != null && !fname.isEmpty()) {
            try {
                FileObject fo = FileUtil.toFileObject(new File(fname));
                if(fo != null) {
                    Model2DDataObject dob = (Model2DDataObject)DataObject.find(fo);
                    if(dob != null) {
                        // Registers this window as the file's editor before loading, so the data
                        // object refers to the restored window.
                        dob.setEditor(this);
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
        // Sources are matched by exact class, so events from subclasses of these types are not
        // handled here.
        if(SMEDProject.class == evt.getSource().getClass()) {
            // PROJECT-LEVEL PROPERTY CHANGE
            if(evt.getPropertyName().equals("projectOpened") && !(Boolean)evt.getNewValue()){
                // A project has been closed, determine if I need to be.
                close();
            }
        }
        else if(NodeExplorer.class == evt.getSource().getClass()) {
            // GLOBAL PROPERTY CHANGE
            if(evt.getPropertyName().equals("owner")) {
                // The ownership of the explorers has changed. This DataEditor
                // may have lost ownership to another editor. Check and, if
                // needed, save the active selection for whenever this editor
                // gets ownership back.
                if(evt.getOldValue() == this) {
                    // The outgoing selection is captured while it still belongs to this editor,
                    // before the new owner replaces it.
                    prevSelection = NodeExplorer.instance().getSelectedNodes();
                }
            }
            else if(evt.getPropertyName().equals("selectedNodes") && NodeExplorer.instance().getOwner() == this) {
                // The selected nodes have changed. Since we're interested in
                // what's selected, we only care if I am the active owner.
                enableModelWorkspace();
            }
        }
    }
    
    
    @Override
    public ExplorerManager getExplorerManager() {
        // All editors share the NodeExplorer's single explorer manager, which is why ownership and
        // selection snapshots are needed.
        return NodeExplorer.instance().getExplorerManager();
    }
    
    
    
    // --- UI fields -----------------------------------------------------------
    private javax.swing.ButtonGroup buttonGroupShapeTools;
    private javax.swing.JButton colorButton;
    // The flip buttons sit outside the tool group and are enabled only while the model root node
    // is selected.
    private javax.swing.JButton jButtonFlipX;
    private javax.swing.JButton jButtonFlipY;
    private javax.swing.JPanel jPanelView;
    private javax.swing.JScrollPane jScrollPaneImageView;
    private javax.swing.JToolBar.Separator jSeparator1;
    private javax.swing.JSlider jSliderZoomFactor;
    private javax.swing.JToggleButton jToggleButtonAddPoint;
    private javax.swing.JToggleButton jToggleButtonRemovePoints;
    private javax.swing.JToggleButton jToggleButtonSelect;
    private javax.swing.JToolBar jToolBarShapeTools;
    // End of variables declaration//GEN-END:variables
    
}
