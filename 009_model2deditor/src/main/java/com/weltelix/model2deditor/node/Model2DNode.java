/*
 * Shows a 2D model resource as a node in the editor's tree, with a property sheet, an action that
 * adds body parts, reordering of its children and paste or drop of body parts. Edits made here are
 * first recorded as undoable edits with the editor's UndoRedo.Manager and then applied to the
 * Model2D. This keeps the undo history in step with the model. The node also listens for property
 * changes: each event recomputes the model center and flags the editor as modified, and a "name"
 * event also refreshes the node's name and sheet. The Model2D is fetched from the ModelResource on
 * every access rather than stored in a field.
 */
package com.weltelix.model2deditor.node;

import com.weltelix.model2ddata.BodyPart;
import com.weltelix.model2ddata.Model2D;
import com.weltelix.model2deditor.Model2DEditorTopComponent;
import com.weltelix.modelexplorer.api.ModelResource;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.PropertyChangeUndoable;
import com.weltelix.projectdata.propertieseditor.PropertiesEditor;
import com.weltelix.utils.PointFloatPropertyEditor;

import java.awt.Image;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;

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
import org.openide.util.ImageUtilities;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.datatransfer.PasteType;

public class Model2DNode extends AbstractNode implements PropertyChangeListener {
    // Icons
    public static final String MODEL_ICON_NAME = "com/weltelix/model2deditor/resources/modelIcon_16x16.png";
    /**
     * Loaded once when the class loads, and returned by getIcon and getOpenedIcon for every icon
     * type.
     */
    public static final Image MODEL_ICON = ImageUtilities.loadImage(MODEL_ICON_NAME);

    /**
     * Supplies both the model, cast to Model2D on each getModel2D call, and the node's name, which
     * is its relative path.
     */
    private final ModelResource modelResource;
    /**
     * Owns the UndoRedo manager that records each edit made from this node, and is told when the
     * model changes.
     */
    private final Model2DEditorTopComponent modelEditor;

    /**
     * Context-menu action: each run adds one new part named "bodyPart", so repeated runs give
     * several parts with the same name.
     */
    private class AddBodyPart extends AbstractAction {

        public AddBodyPart() {
            putValue(Action.NAME, "Add BodyPart");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            final BodyPart bp = new BodyPart("bodyPart");
            final Model2D.AddBodyPartUndoable undoable =
                        getModel2D().new AddBodyPartUndoable(bp);

            // The cast requires the editor's UndoRedo to be an UndoRedo.Manager; any other type
            // throws ClassCastException.
            UndoRedo.Manager undoManager = (UndoRedo.Manager) modelEditor.getUndoRedo();
            undoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
            // The same bp instance is both wrapped in the recorded undoable and added to the
            // model.
            getModel2D().addBodyPart(bp);
        }
    };

    /**
     * @param children the Children object to use
     */
    public Model2DNode(Model2DEditorTopComponent modelEditor,
                              ModelResource key,
                              Children children) throws IntrospectionException {
        super(children);
        this.modelResource = key;
        this.modelEditor = modelEditor;

        // Registering Index.Support lets the Move Up and Move Down actions on child nodes reorder
        // them; getNodes(true) makes sure the full child list is built before it is counted or
        // reordered.
        getCookieSet().add(new Index.Support() {
             @Override
             public Node[] getNodes () {
                    return getChildren().getNodes(true);
            }

            @Override
            public int getNodesCount () {
                return getNodes().length;
            }

            @Override
            public void reorder (int[] perm) {
                // perm is the permutation handed over by the Index framework; it is recorded as an
                // edit, applied to the model by undoable.reorder(), and then setModelModified
                // recomputes the center and flags the editor.
                final Model2D.ReorderBodyPartsUndoable undoable =
                        getModel2D().new ReorderBodyPartsUndoable(perm);

                UndoRedo.Manager undoManager = (UndoRedo.Manager) getModelEditor().getUndoRedo();
                undoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
                undoable.reorder();
                setModelModified();
            }
        });
    }

    public Model2D getModel2D() {
        // The resource must hold a Model2D; anything else throws ClassCastException.
        return (Model2D) modelResource.getModel();
    }

    public Model2DEditorTopComponent getModelEditor() {
        return modelEditor;
    }

    @Override
    public Action[] getActions(final boolean context) {
        // A new AddBodyPart instance is built on each call, and the context flag is ignored.
        return new Action[] { new AddBodyPart(),
                              SystemAction.get(PasteAction.class),
                              SystemAction.get(PropertiesAction.class)
                             
        };
    }

    /**
     * Accepts only transferables that carry bodyPartDataFlavor and can be resolved to a node for
     * copy or cut; in every other case it returns null, meaning no drop. The x and y coordinates
     * are not used.
     */
    public PasteType getDropType(final Transferable t, final int x, final int y) {
        /** Check if the transferable holds a BodyPart */
        if (t.isDataFlavorSupported(BodyPartNode.bodyPartDataFlavor)) {
            /** Snatch the body part node being transfered */
            final Node node = NodeTransfer.node(t, NodeTransfer.COPY | NodeTransfer.CLIPBOARD_CUT);

            if (node != null)
                /** The drop is possible, do the drop */
                return new PasteType() {
                    @Override
                    public Transferable paste() throws IOException {
                        // Starting from ExTransferable.EMPTY means the clipboard is cleared after
                        // the paste unless result is changed below.
                        Transferable result = ExTransferable.EMPTY;
                        Model2DEditorTopComponent modelEditor = getModelEditor();
                        // The node is resolved again when the paste runs. The cast requires the
                        // node carrying the flavor to be a BodyPartNode.
                        Node node=NodeTransfer.node(t,NodeTransfer.COPY | NodeTransfer.CLIPBOARD_CUT);
                        if(node!=null) {
                            BodyPartNode bodyPartNode = (BodyPartNode)node;
                            BodyPart bodyPart = bodyPartNode.getBodyPart();
                            if (bodyPart!=null) {
                                // The model gets a new BodyPart built from the source part, not
                                // the source instance itself.
                                bodyPart = new BodyPart(bodyPart);

                                final Model2D.AddBodyPartUndoable undoable =
                                        getModel2D().new AddBodyPartUndoable(bodyPart);
                                UndoRedo.Manager undoManager = (UndoRedo.Manager) modelEditor.getUndoRedo();
                                undoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
                                getModel2D().addBodyPart(bodyPart);
                                if (NodeTransfer.node(t, NodeTransfer.CLIPBOARD_CUT) != null) {
                                    // A cut moves the part: the original is removed as its own
                                    // undoable edit and the clipboard is cleared.
                                    bodyPartNode.destroy();
                                } else {
                                    // Returning null leaves the clipboard unchanged, so the same
                                    // part can be pasted again.
                                    result = null;
                                }
                            }
                        }

                        return result;
                    }
                };
        }
        return null;
    }

    /**
    * Create the PastType(s) for this type of node.
    * Adds the PasteType compatible with this node to the given list.
    */
    @Override
    protected void createPasteTypes(final Transferable t, final List<PasteType> s) {
        super.createPasteTypes(t, s);
        // getDropType ignores its coordinates, so 0, 0 are passed as dummy values; a null result
        // adds nothing beyond the paste types from the superclass.
        PasteType p = getDropType(t, 0, 0);
        if (p != null) {
            s.add(p);
        }
    }

    @Override
    public String getName() {
        // The name is the resource's relative path; canRename is false, and the sheet's name
        // property has no setter, so it cannot be edited here.
        return modelResource.getRelativePath();
    }

    public String getImageRef() {
        return (String) getModel2D().getProperty("imageRef");
    }

    /**
     * The sheet's imageRef property calls this setter; the old value is read from the model's
     * "imageRef" property before the new one is set, so undo can restore it.
     */
    public void setImageRef(final String imageRef) {
        final PropertyChangeUndoable edit =
                        new PropertyChangeUndoable(getModel2D(),
                                                   "imageRef",
                                                   getModel2D().getProperty("imageRef"),
                                                   imageRef);
        UndoRedo.Manager undoManager = (UndoRedo.Manager) modelEditor.getUndoRedo();
        undoManager.undoableEditHappened(new UndoableEditEvent(this, edit));
        getModel2D().setProperty("imageRef", imageRef);
    }

    @Override
    public boolean canRename() {
        return false;
    }

    @Override
    public Image getOpenedIcon(final int type) {
        return getIcon(type);
    }

    @Override
    public Image getIcon(final int type) {
        return MODEL_ICON;
    }

    /**
     * Called after a reorder and on every property event, so the model's center is recomputed
     * before the editor is flagged as modified.
     */
    public void setModelModified() {
        getModel2D().recomputeCenter();
        modelEditor.setModelModified();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // Any property change marks the model modified, not just a change of name.
        setModelModified();

        if (evt.getPropertyName().equals("name")) {
            // On a "name" change, the node's name and property sets are fired again so that views
            // and the sheet refresh.
            fireNameChange(null, (String) evt.getNewValue());
            firePropertySetsChange(null, getPropertySets());
        }
    }

    @Override
    protected Sheet createSheet() {
        // All entries go into one "Properties" set. Only imageRef has a setter; width, height,
        // center and properties are read-only getters on the Model2D taken at the moment the sheet
        // is built.
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();
        set.setDisplayName ("Properties");
        sheet.put (set);

        try {
            PropertySupport.Reflection<String> nameProp;

            nameProp = new PropertySupport.Reflection<String>(this, String.class, "getName", null);
            nameProp.setName("name");
            // suppressCustomEditor hides the "..." custom-editor button for this text property.
            nameProp.setValue("suppressCustomEditor", Boolean.TRUE);
            set.put(nameProp);

            PropertySupport.Reflection<String> imageRefProp =
                    new PropertySupport.Reflection<String>(this,
                                                           String.class,
                                                           "getImageRef",
                                                           "setImageRef");
            imageRefProp.setName("imageRef");
            imageRefProp.setValue("suppressCustomEditor", Boolean.TRUE);
            set.put(imageRefProp);

            PropertySupport.Reflection<Float> widthProp;
            widthProp = new PropertySupport.Reflection<Float>(getModel2D(), Float.class, "getWidth", null);
            widthProp.setName("width");
            set.put(widthProp);

            PropertySupport.Reflection<Float> heightProp;
            heightProp = new PropertySupport.Reflection<Float>(getModel2D(), Float.class, "getHeight", null);
            heightProp.setName("height");
            set.put(heightProp);

            PropertySupport.Reflection<Point2D.Float> centerProp;
            centerProp = new PropertySupport.Reflection<Point2D.Float>(getModel2D(),
                                                                        Point2D.Float.class,
                                                                        "getCenter", null);
            centerProp.setName("center");
            centerProp.setPropertyEditorClass(PointFloatPropertyEditor.class);
            set.put(centerProp);

            PropertySupport.Reflection<Properties> propertiesProp;
            propertiesProp = new PropertySupport.Reflection<Properties>(getModel2D(),
                                                                        Properties.class,
                                                                        "getProperties",
                                                                        null);
            propertiesProp.setName("properties");
            propertiesProp.setPropertyEditorClass(PropertiesEditor.class);
            set.put(propertiesProp);

        } catch (NoSuchMethodException ex) {
            // If any getter is missing, the stack trace is printed and the sheet is returned with
            // only the properties added before the failure.
            ex.printStackTrace();
        }
        return sheet;
    }
}
