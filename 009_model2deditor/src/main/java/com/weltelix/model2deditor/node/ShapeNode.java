/*
 * Shows one Shape of a body part as a leaf node that can be renamed, deleted, copied, cut and
 * moved, with a small property sheet. It finds its BodyPart through its parent node and the
 * Model2DNode by walking up its ancestors, and uses that model node's editor for recording undo.
 * Rename and delete record an undoable edit before they change the shape. Clipboard cut and copy
 * add the Shape object under a JVM-local data flavor next to the default node transfer data.
 * Property events from the shape mark the model modified and refresh the node's name.
 */
package com.weltelix.model2deditor.node;

import com.weltelix.model2ddata.BodyPart;
import com.weltelix.model2ddata.Shape;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.PropertyChangeUndoable;
import com.weltelix.projectdata.propertieseditor.PropertiesEditor;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;

import org.openide.actions.CopyAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.MoveDownAction;
import org.openide.actions.MoveUpAction;
import org.openide.actions.PropertiesAction;
import org.openide.awt.UndoRedo;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.ExTransferable;

public class ShapeNode extends AbstractNode implements PropertyChangeListener {
    // Icons
    public static final String CIRCLE_ICON_NAME = "com/weltelix/model2deditor/resources/circleIcon_16x16.png";
    public static final String POLYGON_ICON_NAME = "com/weltelix/model2deditor/resources/polygonIcon_16x16.png";

    public static final Image CIRCLE_ICON = ImageUtilities.loadImage(CIRCLE_ICON_NAME);
    public static final Image POLYGON_ICON = ImageUtilities.loadImage(POLYGON_ICON_NAME);

    /**
     * The MIME string is the JVM-local object type with a class parameter naming Shape, so
     * transfers carry the object reference within the same JVM only.
     */
    public static final String SHAPE_DATA_FLAVOR_TYPE = new StringBuilder()
                                        .append(DataFlavor.javaJVMLocalObjectMimeType)
                                        .append(";class=\"")
                                        .append(Shape.class.getName())
                                        .append("\"")
                                        .toString();
    /**
     * Stays null if creating the flavor throws ClassNotFoundException; the exception is only
     * printed.
     */
    public static DataFlavor shapeDataFlavor = null;

    static {
        try {
            shapeDataFlavor = new DataFlavor(SHAPE_DATA_FLAVOR_TYPE);
        } catch (ClassNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    private final Shape shape;

    public ShapeNode(final Shape key, final Children children) throws IntrospectionException {
        super(children);
        this.shape = key;
    }

    public Shape getShape() {
        return shape;
    }

    public BodyPart getBodyPart() {
        BodyPart bp = null;
        // The cast requires the parent to be a BodyPartNode; with no parent the method returns
        // null.
        BodyPartNode bpNode = (BodyPartNode) getParentNode();
        if (bpNode != null)
            bp = bpNode.getBodyPart();
        return bp;
    }

    public Model2DNode getModel2DNode() {
        Node node = getParentNode();
        // Walks up the ancestors and returns the first Model2DNode, or null if the node is not
        // under one.
        while ((node != null) && (!(node instanceof Model2DNode)))
            node = node.getParentNode();
        return (Model2DNode) node;
    }

    @Override
    public boolean canCut() {
        // With these flags the clipboard, delete and rename machinery can act on the node;
        // getActions lists copy, delete and move, but no cut.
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
        return new Action[] { SystemAction.get(CopyAction.class),
                              SystemAction.get(DeleteAction.class),
                              SystemAction.get(MoveUpAction.class),
                              SystemAction.get(MoveDownAction.class),
                              SystemAction.get(PropertiesAction.class)};
    }

    /**
     * If there is no Model2DNode or BodyPart above this node, nothing is recorded or removed and
     * no exception is thrown.
     */
    @Override
    public void destroy() throws IOException {
        // Record an undoable edit and remove the shape from its parent part
        Model2DNode modelNode = getModel2DNode();
        if (modelNode != null) {
            BodyPart bodyPart = getBodyPart();
            if (bodyPart != null) {
                final BodyPart.RemoveShapeUndoable undoable = bodyPart.new RemoveShapeUndoable(shape);
                UndoRedo.Manager undoManager = (UndoRedo.Manager) modelNode.getModelEditor().getUndoRedo();
                undoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
                bodyPart.removeShape(shape);
            }
        }
    }

    @Override public Transferable clipboardCut() throws IOException {
        // The default transferable is wrapped, so the node transfer stays available and the shape
        // flavor is added on top.
        Transferable deflt = super.clipboardCut();
        ExTransferable added = ExTransferable.create(deflt);

        added.put(new ExTransferable.Single(shapeDataFlavor) {
            @Override
            protected Shape getData() {
                // Returns the live shape held by this node, not a copy.
                return ShapeNode.this.shape;
            }
        });
        return added;
    }

    @Override public Transferable clipboardCopy() throws IOException {
        Transferable deflt = super.clipboardCopy();
        ExTransferable added = ExTransferable.create(deflt);
        // now let's put our shape
        added.put(new ExTransferable.Single(shapeDataFlavor) {
            @Override
            protected Shape getData() {
                return ShapeNode.this.shape;
            }
        });
        return added;
    }

    @Override
    public String getName() {
        return shape.getName();
    }

    @Override
    public void setName(final String s) {
        // The old value is read from the shape's "name" property so undo can restore it.
        final PropertyChangeUndoable edit =
                    new PropertyChangeUndoable(shape, "name", shape.getProperty("name"), s);
        // This requires the node to sit under a Model2DNode; a detached node gets a
        // NullPointerException here.
        UndoRedo.Manager undoManager = (UndoRedo.Manager) getModel2DNode().getModelEditor().getUndoRedo();
        undoManager.undoableEditHappened(new UndoableEditEvent(this, edit));
        shape.setName(s);
        // super.setName fires the node's own name-change notification after the shape has been
        // renamed.
        super.setName(s);
    }

    @Override
    public Image getOpenedIcon(int type) {
        return getIcon(type);
    }

    @Override
    public Image getIcon(int i) {
        // Only the circle type gets the circle icon; any other type, including a null type, gets
        // the polygon icon.
        if (Shape.ShapeType.CIRCLE_SHAPE.equals(getShape().getType()))
            return CIRCLE_ICON;
        else
            return POLYGON_ICON;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // A detached node skips the modified flag but still refreshes its name.
        Model2DNode modelNode = getModel2DNode();
        if (modelNode != null)
            modelNode.setModelModified();

        if (evt.getPropertyName().equals("name")) {
            fireNameChange(null, (String) evt.getNewValue());
            firePropertySetsChange(null, getPropertySets());
        }
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();
        set.setDisplayName ("Properties");
        sheet.put(set);

        try {
            PropertySupport.Reflection<String> nameProp;
            // Unlike Model2DNode, the name is editable here, and editing it goes through setName
            // and so records an undo step.
            nameProp = new PropertySupport.Reflection<String>(this, String.class, "getName", "setName");
            nameProp.setName("name");
            nameProp.setValue("suppressCustomEditor", Boolean.TRUE);
            set.put(nameProp);

            PropertySupport.Reflection<Properties> propertiesProp;
            // Read-only reference to this shape's Properties, edited through PropertiesEditor.
            propertiesProp = new PropertySupport.Reflection<Properties>(shape,
                                                                  Properties.class,
                                                                  "getProperties",
                                                                  null);
            propertiesProp.setName("properties");
            propertiesProp.setPropertyEditorClass(PropertiesEditor.class);
            set.put(propertiesProp);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return sheet;
    }
}
