/*
 * Shows one BodyPart of a 2D model as a node in the editor's tree, and turns every user edit on it
 * (rename, delete, add shape, reorder shapes, paste or drop a shape) into an undoable edit. Each
 * edit is registered with the UndoRedo.Manager of the model editor reached through the parent
 * Model2DNode, and only then is the change applied to the BodyPart. The node listens to its
 * BodyPart: any change marks the model modified, and a "name" change refreshes the display name
 * and property sheet. Clipboard cut and copy add a flavor carrying the BodyPart itself. Dropped or
 * pasted shapes are moved out of another body part on cut and duplicated on copy.
 */
package com.weltelix.model2deditor.node;

import com.weltelix.model2ddata.BodyPart;
import com.weltelix.model2ddata.Model2D;
import com.weltelix.model2ddata.Shape;
import com.weltelix.model2deditor.Model2DEditorTopComponent;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.PropertyChangeUndoable;
import com.weltelix.projectdata.propertieseditor.PropertiesEditor;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.openide.actions.CopyAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.MoveDownAction;
import org.openide.actions.MoveUpAction;
import org.openide.actions.PasteAction;
import org.openide.actions.PropertiesAction;
import org.openide.awt.UndoRedo;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Index;
import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.datatransfer.PasteType;

@SuppressWarnings("Convert2Diamond")
public class BodyPartNode extends AbstractNode implements PropertyChangeListener {
    public static final String BODYPART_ICON_NAME = 
        "com/weltelix/model2deditor/resources/bodyPartIcon_16x16.png";
            
    /**
     * One image shared by all instances; getIcon and getOpenedIcon return it for every requested
     * type.
     */
    public static final Image BODYPART_ICON = 
        ImageUtilities.loadImage(BODYPART_ICON_NAME);
            
    /**
     * A JVM-local object MIME type whose class parameter names BodyPart, so a transfer inside the
     * same JVM hands over the live object rather than a serialized copy.
     */
    public static final String BODYPART_DATA_FLAVOR_TYPE =
        DataFlavor.javaJVMLocalObjectMimeType +
        ";class=\"" + BodyPart.class.getName() + "\"";
            
    /**
     * Stays null if the class named in the MIME string cannot be resolved; the static block only
     * logs that failure.
     */
    public static DataFlavor bodyPartDataFlavor = null;
    static {
        try {
            bodyPartDataFlavor = new DataFlavor(BODYPART_DATA_FLAVOR_TYPE);
        } catch (ClassNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        }
    }
    
    /**
     * Undoable for moving a shape from another body part into this one
     */
    public class MoveShapeUndoable extends AbstractUndoableEdit  {
        /**
         * Source of the move; the destination is always the enclosing node's bodyPart, so an edit
         * is tied to the node that created it.
         */
        private final BodyPart fromBodyPart;
        private final Shape shape;
        
        public MoveShapeUndoable(final BodyPart fromBodyPart, final Shape shape) {
            this.fromBodyPart = fromBodyPart;
            this.shape = shape;
        }
        
        /**
         * Used both for the first application (from paste) and for redo, so both paths do the same
         * steps: remove from the source, then add to this node's part. It does nothing if either
         * field is null.
         */
        public void moveEntity() {
            if (fromBodyPart != null && shape != null) {
                fromBodyPart.removeShape(shape);
                bodyPart.addShape(shape);
            }
        }
        
        @Override
        @SuppressWarnings("empty-statement")
        public void redo() throws CannotRedoException {
            // AbstractUndoableEdit.redo throws CannotRedoException when the edit is not in a
            // redoable state, so the model only changes after that check passes.
            super.redo();
            moveEntity();
        }

        @Override
        @SuppressWarnings("empty-statement")
        public void undo() throws CannotUndoException {
            // Same state check as redo, then the steps of moveEntity run in reverse: take the
            // shape out of this part and put it back into the source.
            super.undo();
            if (fromBodyPart != null && shape != null) {
                bodyPart.removeShape(shape);
                fromBodyPart.addShape(shape);
            }
        }
    }
    
    /**
     * Fixed at construction; the node's name, icon actions and sheet all read from this object.
     */
    final BodyPart bodyPart;
    
    public BodyPartNode(final BodyPart key, final Children children) throws IntrospectionException {
        super(children);
        this.bodyPart = key;
        // Index.Support as a cookie is what enables MoveUp and MoveDown for the shape children;
        // those actions call reorder with a permutation.
        getCookieSet().add(new Index.Support() {
            @Override
            public Node[] getNodes() {
                // Passing true asks Children for the fully computed node list, so the count and
                // permutations cover every shape and not a partial result.
                return BodyPartNode.this.getChildren().getNodes(true);
            }

            @Override
            public int getNodesCount() {
                return getNodes().length;
            }
            
            @Override
            public void reorder(final int[] perm) {
                // Example: moving the third of three shapes up swaps positions 1 and 2, giving
                // perm {0,2,1}; the body part's undoable applies that permutation.
                final BodyPart.ReorderShapesUndoable undoable = 
                        bodyPart.new ReorderShapesUndoable(perm);
                ((UndoRedo.Manager) getModel2DNode().getModelEditor().getUndoRedo())
                        .undoableEditHappened(new UndoableEditEvent(this, undoable));
                // The edit is registered before the reorder is applied, the same order used by the
                // other edits in this class.
                undoable.reorder();
                // Marks the model dirty explicitly here, in addition to whatever property events
                // the reorder produces.
                getModel2DNode().setModelModified();
            }
        });
    }
    
    public BodyPart getBodyPart() {
        return bodyPart;
    }
    
    public Model2DNode getModel2DNode() {
        // The cast requires the parent to be a Model2DNode; a node not yet attached or already
        // removed returns null.
        return (Model2DNode) getParentNode();
    }
    
    @Override
    public boolean canCut() {
        return true;
    }
    
    @Override
    public boolean canCopy() {
        return true;
    }
    
    @Override
    public boolean canDestroy() {
        return true;
    }
    
    @Override
    public boolean canRename() {
        return true;
    }
    
    @Override
    public Action[] getActions(final boolean context) {
        // New AddPolygon and AddCircle instances are made on each call; the context flag is
        // ignored.
        return new Action[] {
            new AddPolygon(), new AddCircle(),
            CopyAction.get(CopyAction.class),
            PasteAction.get(PasteAction.class),
            DeleteAction.get(DeleteAction.class),
            MoveUpAction.get(MoveUpAction.class),
            MoveDownAction.get(MoveDownAction.class),
            SystemAction.get(PropertiesAction.class)
        };
    }
    
    private class AddPolygon extends AbstractAction {
        public AddPolygon() {
            putValue(NAME, "Add Polygon");
        }
        
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Null when the node is no longer in the tree, in which case nothing is added and
            // nothing is recorded.
            final Model2DNode modelNode = getModel2DNode();
            if (modelNode != null) {
                // Every new polygon gets the same default name "polygon"; names need not be
                // unique.
                final Shape s = new Shape(Shape.ShapeType.POLYGON_SHAPE);
                s.setName("polygon");
                // The undo edit is recorded before the shape is added.
                final BodyPart.AddShapeUndoable undoable = getBodyPart().new AddShapeUndoable(s);
                ((UndoRedo.Manager) modelNode.getModelEditor().getUndoRedo())
                    .undoableEditHappened(new UndoableEditEvent(this, undoable));
                bodyPart.addShape(s);
            }
        }
    }
    
    private class AddCircle extends AbstractAction {
        public AddCircle() {
            putValue(NAME, "Add Circle");
        }
        
        @Override
        public void actionPerformed(final ActionEvent e) {
            final Model2DNode modelNode = getModel2DNode();
            if (modelNode != null) {
                // Same flow as AddPolygon, with a circle shape and the default name "circle".
                final Shape s = new Shape(Shape.ShapeType.CIRCLE_SHAPE);
                s.setName("circle");
                final BodyPart.AddShapeUndoable undoable = getBodyPart().new AddShapeUndoable(s);
                ((UndoRedo.Manager) modelNode.getModelEditor().getUndoRedo())
                    .undoableEditHappened(new UndoableEditEvent(this, undoable));
                bodyPart.addShape(s);
            }
        }
    }
    
    @Override
    public void destroy() throws IOException {
        // Records a RemoveBodyPartUndoable and removes the part from the model. super.destroy is
        // not called, so the node leaves the tree only when the parent factory refreshes its keys.
        final Model2DNode modelNode = getModel2DNode();
        if (modelNode != null) {
            final Model2D model = modelNode.getModel2D();
            if (model != null) {
                final Model2D.RemoveBodyPartUndoable undoable = 
                    model.new RemoveBodyPartUndoable(bodyPart);
                ((UndoRedo.Manager) modelNode.getModelEditor().getUndoRedo())
                    .undoableEditHappened(new UndoableEditEvent(this, undoable));
                model.removeBodyPart(bodyPart);
            }
        }
    }
    
    @Override
    public Transferable clipboardCut() throws IOException {
        // Keeps the node flavors from super, which NodeTransfer.node reads on paste, and adds one
        // that yields this BodyPart object.
        final Transferable deflt = super.clipboardCut();
        final ExTransferable added = ExTransferable.create(deflt);
        added.put(new ExTransferable.Single(bodyPartDataFlavor) {
            @Override
            protected BodyPart getData() {
                return bodyPart;
            }
        });
        return added;
    }

    @Override
    public Transferable clipboardCopy() throws IOException {
        // Same wrapping as clipboardCut, so both operations offer the node flavors plus the
        // BodyPart flavor.
        final Transferable deflt = super.clipboardCopy();
        final ExTransferable added = ExTransferable.create(deflt);
        added.put(new ExTransferable.Single(bodyPartDataFlavor) {
            @Override
            protected BodyPart getData() {
                return bodyPart;
            }
        });
        return added;
    }
    
    @Override
    @SuppressWarnings({"Convert2Diamond", "UnusedAssignment"})
    public PasteType getDropType(final Transferable t, int action, int modifiers) {
        // Only shape transfers are accepted; anything else returns null, which means no drop or
        // paste is offered here.
        if (t.isDataFlavorSupported(ShapeNode.shapeDataFlavor)) {
            // This check only decides whether to offer a PasteType at all; the actual operation
            // (move or copy) is decided again inside paste() when it runs.
            final Node node = NodeTransfer.node(t, NodeTransfer.DND_COPY + NodeTransfer.CLIPBOARD_CUT);
            if (node != null) {
                return new PasteType() {
                    @Override
                    public Transferable paste() throws IOException {
                        // By the PasteType contract, returning ExTransferable.EMPTY clears the
                        // clipboard, so a cut shape cannot be pasted twice. Returning null leaves
                        // the clipboard unchanged, so a copied shape can be pasted repeatedly.
                        Transferable result = ExTransferable.EMPTY;
                        final Model2DEditorTopComponent modelEditor = getModel2DNode().getModelEditor();
                        // The move/cut case is tested first so that a cut is never handled as a
                        // copy.
                        Node node = NodeTransfer.node(t, NodeTransfer.DND_MOVE + NodeTransfer.CLIPBOARD_CUT);
                        if (node != null) {
                            // Moving the shape from another body part is a special case.
                            final ShapeNode shapeNode = (ShapeNode) node;
                            final Shape shape = shapeNode.getShape();
                            if (shape != null) {
                                final BodyPart fromBodyPart = shapeNode.getBodyPart();
                                // Dropping a shape onto its own body part records no edit and
                                // changes nothing, but the clipboard is still cleared.
                                if (fromBodyPart != bodyPart) {
                                    final MoveShapeUndoable undoable = 
                                        new MoveShapeUndoable(fromBodyPart, shape);
                                    ((UndoRedo.Manager) modelEditor.getUndoRedo())
                                        .undoableEditHappened(new UndoableEditEvent(this, undoable));
                                    // Applied through the undoable itself, so the first move and
                                    // any later redo do the same thing.
                                    undoable.moveEntity();
                                }
                            }
                            result = ExTransferable.EMPTY;
                        } else {
                            node = NodeTransfer.node(t, NodeTransfer.DND_COPY);
                            if (node != null) {
                                final ShapeNode shapeNode = (ShapeNode) node;
                                Shape shape = shapeNode.getShape();
                                if (shape != null) {
                                    // The copy constructor gives the pasted shape its own object,
                                    // distinct from the one still held by the source body part.
                                    shape = new Shape(shape);
                                    final BodyPart.AddShapeUndoable undoable = 
                                            bodyPart.new AddShapeUndoable(shape);
                                    ((UndoRedo.Manager) modelEditor.getUndoRedo())
                                        .undoableEditHappened(new UndoableEditEvent(this, undoable));
                                    bodyPart.addShape(shape);
                                    // Null keeps the copied content on the clipboard. If the
                                    // source shape was null, result stays EMPTY instead.
                                    result = null;
                                }
                            }
                        }
                        return result;
                    }
                };
            }
        }
        return null;
    }
    
    @Override
    protected void createPasteTypes(final Transferable t, final List<PasteType> s) {
        super.createPasteTypes(t, s);
        // The action and modifiers passed are zero because getDropType does not read them; the
        // paste options are the ones from super plus this shape paste.
        PasteType p = getDropType(t, 0, 0);
        if (p != null) {
            s.add(p);
        }
    }
    
    @Override
    public String getName() {
        // The name is read from the model each time rather than from the node's stored name.
        return bodyPart.getName();
    }

    @Override
    public void setName(final String s) {
        // The old value is captured from the body part before setName changes it, so undo restores
        // the previous name.
        final PropertyChangeUndoable edit = 
            new PropertyChangeUndoable(bodyPart, 
                "name", 
                bodyPart.getProperty("name"), s);
        ((UndoRedo.Manager) getModel2DNode().getModelEditor().getUndoRedo())
                .undoableEditHappened(new UndoableEditEvent(this, edit));
        bodyPart.setName(s);
        // super.setName updates the node's own name state after the model has been changed.
        super.setName(s);
    }
    
    @Override
    public Image getOpenedIcon(final int type) {
        return getIcon(type);
    }
    
    @Override
    public Image getIcon(final int type) {
        return BODYPART_ICON;
    }
    
    /**
     * Registered as a weak listener on the BodyPart by BodyPartNodeFactory.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        final Model2DNode modelNode = getModel2DNode();
        if (modelNode != null) {
            // Any property change, not only a rename, marks the model as modified.
            modelNode.setModelModified();
        }
        if (evt.getPropertyName().equals("name")) {
            // Refreshing the property sets as well makes an open property sheet show the new name.
            fireNameChange(null, (String) evt.getNewValue());
            firePropertySetsChange(null, getPropertySets());
        }
    }
    
    @Override
    @SuppressWarnings({"Convert2Diamond", "UseSpecificCatch"})
    protected Sheet createSheet() {
        // createPropertiesSet uses the same set name as the default sheet's properties set, so put
        // replaces that set.
        final Sheet sheet = Sheet.createDefault();
        final Sheet.Set set = Sheet.createPropertiesSet();
        set.setDisplayName("Properties");
        sheet.put(set);
        try {
            // The property is bound to this node's getName and setName, so edits made in the sheet
            // go through the undoable rename.
            PropertySupport.Reflection<String> nameProp = 
                new PropertySupport.Reflection(this, String.class, "getName", "setName");
            nameProp.setName("name");
            // Hides the "..." custom editor button for the name field.
            nameProp.setValue("suppressCustomEditor", Boolean.TRUE);
            set.put(nameProp);
            PropertySupport.Reflection<Properties> propertiesProp =
                new PropertySupport.Reflection(bodyPart, Properties.class, "getProperties", null);
            propertiesProp.setName("properties");
            propertiesProp.setPropertyEditorClass(PropertiesEditor.class);
            set.put(propertiesProp);
        } catch (NoSuchMethodException ex) {
            // On a missing method, the sheet is still returned with whatever properties were added
            // before the failure.
            ex.printStackTrace();
        }
        return sheet;
    }
}
