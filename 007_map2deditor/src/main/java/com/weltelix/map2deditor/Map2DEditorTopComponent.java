/*
 * Hosts an editor window for one 2D map file: it parses the file, builds a node tree of cameras
 * and layers for the shared node explorer, and passes the map to a Game that renders and simulates
 * it. Every user change (new entities, joints or layers, grid toggles, play sessions) becomes an
 * edit on one undo manager, and that manager's change events decide whether the save handle is
 * registered. The play and pause buttons switch the game between simulation and editing. Starting
 * play snapshots every rendered entity into one compound edit, and pausing writes the simulated
 * state into those snapshots. Node selections arrive through propertyChange and reach the select
 * tool through the game's runner, while activation points the shared explorers at this editor's
 * project.
 */
package com.weltelix.map2deditor;

import ca.fentatec.jdryad.Entity;
import ca.fentatec.jdryad.EntityManager;
import ca.fentatec.jdryad.input.InputManager;
import ca.fentatec.jdryad.render.PhysicalCamera;
import ca.fentatec.jdryad.utils.MathUtils;

import com.weltelix.entitydata.Joint;
import com.weltelix.entityexplorer.api.EntityDef;
import com.weltelix.entityexplorer.api.EntityExplorer;
import com.weltelix.imageexplorer.api.Image;
import com.weltelix.imageexplorer.api.ImageExplorer;
import com.weltelix.map2ddata.Camera;
import com.weltelix.map2ddata.Layer;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2ddata.xml.Map2DXMLHandler;
import com.weltelix.map2deditor.ftype.map2d.Map2DDataObject;
import com.weltelix.map2deditor.model.AssociationJointProxy;
import com.weltelix.map2deditor.model.CameraProxy;
import com.weltelix.map2deditor.model.CameraRenderable;
import com.weltelix.map2deditor.model.DistanceJointProxy;
import com.weltelix.map2deditor.model.DistanceJointRenderable;
import com.weltelix.map2deditor.model.EntityProxy;
import com.weltelix.map2deditor.model.EntityRenderable;
import com.weltelix.map2deditor.model.JointProxy;
import com.weltelix.map2deditor.model.Map2DXMLFactory;
import com.weltelix.map2deditor.model.PrismaticJointProxy;
import com.weltelix.map2deditor.model.PrismaticJointRenderable;
import com.weltelix.map2deditor.model.RevoluteJointProxy;
import com.weltelix.map2deditor.model.RevoluteJointRenderable;
import com.weltelix.map2deditor.model.WeldJointProxy;
import com.weltelix.map2deditor.model.WeldJointRenderable;
import com.weltelix.map2deditor.node.CameraNode;
import com.weltelix.map2deditor.node.CameraNodeFactory;
import com.weltelix.map2deditor.node.CamerasNode;
import com.weltelix.map2deditor.node.EntityNode;
import com.weltelix.map2deditor.node.JointNode;
import com.weltelix.map2deditor.node.LayerNode;
import com.weltelix.map2deditor.node.LayerNodeFactory;
import com.weltelix.map2deditor.node.LayersNode;
import com.weltelix.map2deditor.node.MapNode;
import com.weltelix.map2deditor.tool.GridTool;
import com.weltelix.map2deditor.tool.RotateTool;
import com.weltelix.map2deditor.tool.ScaleTool;
import com.weltelix.map2deditor.tool.SelectTool;
import com.weltelix.map2deditor.tool.ToolManager;
import com.weltelix.map2deditor.tool.TranslateTool;
import com.weltelix.map2deditor.undoable.AddEntityUndoable;
import com.weltelix.map2deditor.undoable.AddJointUndoable;
import com.weltelix.map2deditor.undoable.UpdateEntityUndoable;
import com.weltelix.modelexplorer.api.ModelExplorer;
import com.weltelix.modelexplorer.api.ModelResource;
import com.weltelix.nodeexplorer.api.NodeExplorer;
import com.weltelix.projectdata.PropertyChangeUndoable;
import com.weltelix.projectdata.PropertyUtils;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.projectexplorer.api.SMEDProject;
import com.weltelix.utils.FileUtils;
import com.weltelix.utils.SMEdLifecycleManager;
import com.weltelix.utils.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.LayoutStyle;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.jbox2d.common.Vec2;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.settings.ConvertAsProperties;
import org.netbeans.spi.actions.AbstractSavable;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.DropDownButtonFactory;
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
 * Window persistence goes through writeProperties and readProperties further down.
 * PERSISTENCE_ONLY_OPENED restores only editors that were open, and readProperties then reloads
 * the map file and the camera position saved with it.
 */
@ConvertAsProperties(
        dtd = "-//com.weltelix.map2deditor//Map2DEditor//EN",
        autostore = false)
@TopComponent.Description(
        preferredID = "Map2DEditorTopComponent",
        iconBase = "com/weltelix/map2deditor/resources/mapIcon_16x16.png",
        persistenceType = TopComponent.PERSISTENCE_ONLY_OPENED)
public final class Map2DEditorTopComponent extends TopComponent implements ExplorerManager.Provider, PropertyChangeListener {

    /**
     * Single undo history for everything done in this editor. Its change events run
     * setMapModified, so whether an edit can be undone is also what marks the map as unsaved.
     */
    private final UndoRedo.Manager undoRedoManager = new UndoRedo.Manager();
    /**
     * Holds MySavable while the map has unsaved edits. The lookup built on it is merged into the
     * window's lookup in initialize and is also passed to the node explorer as this editor's
     * context.
     */
    private final InstanceContent content = new InstanceContent();
    private final Lookup lookup = new AbstractLookup(content);
    /**
     * One savable per editor. It is added to and removed from the lookup as the undo state
     * changes; it is never replaced.
     */
    private final MySavable savable = new MySavable();
    private SMEDProject project = null;
    private Map2DDataObject dataObject = null;
    /**
     * Camera start position passed to the game. readProperties restores it before setDataObject
     * runs; otherwise setDataObject takes it from the map's active camera on the first load. Once
     * set, it is kept across reloads.
     */
    private Vector3f initialCameraPos = null;
    private Map2D map = null;
    private MapNode mapNode = null;
    private CamerasNode camerasNode = null;
    private LayersNode layersNode = null;
    /**
     * Last selection seen while this editor owned the node explorer. componentActivated gives it
     * back to the explorer, so switching editors keeps each editor's selection.
     */
    private Node[] prevSelection = null;
    /**
     * Layer that new entities go into. It is shown in bold, changes only when a selection resolves
     * to a layer node, and is cleared when its layer leaves the map.
     */
    private LayerNode selectedLayerNode = null;
    /**
     * Field initializers run before the constructor body, so game and toolManager already exist
     * when initComponents builds the RenderPanel with them.
     */
    private final Game game = new Game(this);
    private final ToolManager toolManager = new ToolManager(game);
    private SelectTool selectTool = null;
    private TranslateTool translateTool = null;
    private RotateTool rotateTool = null;
    private ScaleTool scaleTool = null;
    private GridTool gridTool = null;
    /**
     * Start-state edits made when play begins, keyed by entity. Pause looks each one up again to
     * record the entity's end state. The map is cleared at both ends of a session, so it is empty
     * while paused.
     */
    private final HashMap<EditableEntity, UpdateEntityUndoable> undoableEntityMap = new HashMap<>();

    /**
     * Added last to the play session's compound edit. CompoundEdit undoes its parts in reverse
     * order, so this part runs first and stops the simulation. The pause handler then stores the
     * current body state in the session's entity edits, and only after that do those edits restore
     * their start values.
     */
    public class PlayUndoable extends AbstractUndoableEdit {

        @Override
        public void undo() throws CannotUndoException {
            super.undo();

            // Clicking the pause button, rather than calling game.setPaused, also runs the pause
            // handler, which gives the explorer tree back and updates the entity properties. The
            // check keeps an already paused game from being clicked again.
            if (!game.isPaused()) {
                pauseButton.doClick();
            }
        }
    }

    /**
     * Savable that the platform's save actions use. It is registered only while the undo manager
     * has something to undo.
     */
    private class MySavable extends AbstractSavable {

        public MySavable() {
        }

        @Override
        protected String findDisplayName() {
            // Without a data object, no map is loaded and the savable has no file name to show.
            if (dataObject == null) {
                return "";
            }

            return dataObject.getName();
        }

        /**
         * Pauses the game before writing so that the map saved is not being changed by the
         * simulation. A failed write is passed on, and the undo history and the modified mark
         * stay.
         */
        @Override
        protected void handleSave() throws IOException {
            //save the file
            if (map != null && dataObject != null) {
                if (!game.isPaused()) {
                    pauseButton.doClick();
                }

                Map2DXMLHandler.saveFile(map, dataObject.getPrimaryFile());
            }

            // Dropping the history makes canUndo false, so the editor's modified state matches the
            // file just written. removeAndUnregister then takes the save handle away.
            undoRedoManager.discardAllEdits();
            removeAndUnregister();
        }

        /**
         * Checks the lookup first, so repeated undo-manager events add and register the savable
         * only once.
         */
        public void addAndRegister() {
            if (getLookup().lookup(MySavable.class) == null) {
                content.add(this);
                register();
            }
        }

        /**
         * Same guard in reverse: unregistering happens only when the savable is actually in the
         * lookup.
         */
        public void removeAndUnregister() {
            if (getLookup().lookup(MySavable.class) != null) {
                content.remove(this);
                unregister();
            }
        }

        /**
         * Gives equals and hashCode access to the enclosing editor.
         */
        private Map2DEditorTopComponent tc() {
            return Map2DEditorTopComponent.this;
        }

        /**
         * Two savables are equal only when they belong to the same editor window, so the platform
         * treats one editor's save handle as one entry however often it is registered.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MySavable) {
                MySavable m = (MySavable) obj;

                return tc() == m.tc();
            }

            return false;
        }

        /**
         * Matches equals by hashing the owning editor.
         */
        @Override
        public int hashCode() {
            return tc().hashCode();
        }
    }
    //joint actions

    private abstract class DescriptiveAction extends AbstractAction {

        /**
         * The name becomes the menu text and the description becomes the tooltip through
         * SHORT_DESCRIPTION.
         */
        public DescriptiveAction(String name, ImageIcon icon, String description) {
            super(name, icon);
            putValue(Action.SHORT_DESCRIPTION, description);
        }
    }
    /**
     * Each joint action first becomes the drop-down button's action, so the button then repeats
     * the joint type chosen last. It builds the joint from the two entities currently selected in
     * the select tool.
     */
    private final AbstractAction weldJointAction = new DescriptiveAction("Create Weld Joint",
            new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/jointWeld_16x16.png")),
            "Create Weld Joint") {
        @Override
        public void actionPerformed(ActionEvent ae) {
            jointDropDownButton.setAction(this);
            WeldJointProxy jointProxy = new WeldJointProxy("weldJoint");

            // Without exactly two selected rendered entities, nothing is recorded and the new
            // proxy is dropped.
            if (assignJointEntitiesFromSelection(jointProxy)) {
                // The type-specific setup of the proxy happens before it is recorded, so the edit
                // holds the finished joint.
                WeldJointRenderable.initializeJointProxy(jointProxy);
                AddJointUndoable undoable = new AddJointUndoable(game, jointProxy);
                // The edit is recorded before addJoint runs. The undo manager's change event then
                // marks the map modified, and the joint is put into the game.
                undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
                undoable.addJoint();
            }
        }
    };
    /**
     * Same flow as the weld joint action, with the distance joint's proxy and setup.
     */
    private final AbstractAction distanceJointAction = new DescriptiveAction("Create Distance Joint",
            new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/jointDistance_16x16.png")),
            "Create Distance Joint") {
        @Override
        public void actionPerformed(ActionEvent ae) {
            jointDropDownButton.setAction(this);
            DistanceJointProxy jointProxy = new DistanceJointProxy("distanceJoint");

            if (assignJointEntitiesFromSelection(jointProxy)) {
                DistanceJointRenderable.initializeJointProxy(jointProxy);
                AddJointUndoable undoable = new AddJointUndoable(game, jointProxy);
                undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
                undoable.addJoint();
            }
        }
    };
    /**
     * Same flow as the weld joint action. Its menu item is hidden in initComponents, but
     * updateJointActionStates still enables and disables this action.
     */
    private final AbstractAction revoluteJointAction = new DescriptiveAction("Create Revolute Joint",
            new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/jointRevolute_16x16.png")),
            "Create Revolute Joint") {
        @Override
        public void actionPerformed(ActionEvent ae) {
            jointDropDownButton.setAction(this);
            RevoluteJointProxy jointProxy = new RevoluteJointProxy("revoluteJoint");

            if (assignJointEntitiesFromSelection(jointProxy)) {
                RevoluteJointRenderable.initializeJointProxy(jointProxy);
                AddJointUndoable undoable = new AddJointUndoable(game, jointProxy);
                undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
                undoable.addJoint();
            }
        }
    };
    /**
     * Same flow as the revolute joint action, including the hidden menu item.
     */
    private final AbstractAction prismaticJointAction = new DescriptiveAction("Create Prismatic Joint",
            new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/jointPrismatic_16x16.png")),
            "Create Prismatic Joint") {
        @Override
        public void actionPerformed(ActionEvent ae) {
            jointDropDownButton.setAction(this);
            PrismaticJointProxy jointProxy = new PrismaticJointProxy("prismaticJoint");

            if (assignJointEntitiesFromSelection(jointProxy)) {
                PrismaticJointRenderable.initializeJointProxy(jointProxy);
                AddJointUndoable undoable = new AddJointUndoable(game, jointProxy);
                undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
                undoable.addJoint();
            }
        }
    };
    /**
     * Unlike the other four joint actions, this one makes no renderable setup call on the proxy
     * before recording it.
     */
    private final AbstractAction associationJointAction = new DescriptiveAction("Create Association Joint",
            new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/joint_16x16.png")),
            "Create Association Joint") {
        @Override
        public void actionPerformed(ActionEvent ae) {
            jointDropDownButton.setAction(this);
            AssociationJointProxy jointProxy = new AssociationJointProxy("associationJoint");

            if (assignJointEntitiesFromSelection(jointProxy)) {
                AddJointUndoable undoable = new AddJointUndoable(game, jointProxy);
                undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
                undoable.addJoint();
            }
        }
    };

    /**
     * Used when the window system restores the editor. The map arrives later through
     * readProperties.
     */
    public Map2DEditorTopComponent() {
        initComponents();
        initialize();
    }

    /**
     * Used when a map file is opened. The components and tools must exist before setDataObject
     * hands the map to the grid tool and the game.
     */
    public Map2DEditorTopComponent(DataObject dob) {
        initComponents();
        initialize();
        setDataObject(dob);
    }

    private void initialize() {
        // Every change to the undo history, including undo, redo and discard, reruns
        // setMapModified.
        undoRedoManager.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                setMapModified();
            }
        });

        setName(Bundle.CTL_Map2DEditorTopComponent());
        // Merges the explorer-manager lookup (selected nodes and the action map) with the content
        // lookup that holds the savable. The platform's save action finds the savable through this
        // window's lookup.
        associateLookup(new ProxyLookup(new Lookup[]{ExplorerUtils.createLookup(getExplorerManager(), getActionMap()), lookup}));

        try {
            // If the handler cannot be created, drag and drop into the editor is lost, but the
            // editor still opens.
            this.setTransferHandler(new EntityTransferHandler(this));
        } catch (ClassNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        }

        // Starts paused, matching the pause button that initComponents selects.
        game.setPaused(true);

        //tool manager and tools
        selectTool = new SelectTool(game, toolManager);
        translateTool = new TranslateTool(this, game, selectTool);
        rotateTool = new RotateTool(this, game, selectTool);
        scaleTool = new ScaleTool(this, game, selectTool);
        gridTool = new GridTool(game, gridButton);

        // All five tools start active, matching the select button that initComponents selects. The
        // grid tool is never deactivated by the select toggle.
        toolManager.activateTool(selectTool);
        toolManager.activateTool(translateTool);
        toolManager.activateTool(rotateTool);
        toolManager.activateTool(scaleTool);
        toolManager.activateTool(gridTool);

        // No nodes are selected yet, so the joint actions start disabled.
        updateJointActionStates();
    }

    public Game getGame() {
        return game;
    }

    public UndoRedo getUndoRedo() {
        return undoRedoManager;
    }

    /**
     * Forwarded to the render panel so that drops on the drawing surface reach the same handler as
     * drops on the window. It is first called from initialize, after initComponents has created
     * renderPanel.
     */
    @Override
    public void setTransferHandler(TransferHandler newHandler) {
        super.setTransferHandler(newHandler);
        renderPanel.setTransferHandler(newHandler);
    }

    public SMEDProject getProject() {
        return project;
    }

    /**
     * canUndo is the only test for unsaved changes. Undoing back to the loaded or saved state
     * therefore unregisters the savable, and a new edit registers it again.
     */
    public void setMapModified() {
        if (undoRedoManager.canUndo()) {
            savable.addAndRegister();
        } else {
            savable.removeAndUnregister();
        }

        repaint();
    }

    /**
     * Clears every map-derived field first, so a null data object leaves an empty editor. With a
     * data object, it finds the owning project, parses the file, builds the node tree and hands
     * the map to the game.
     */
    private void setDataObject(DataObject dob) {
        dataObject = (Map2DDataObject) dob;
        project = null;
        map = null;
        mapNode = null;
        camerasNode = null;
        layersNode = null;

        if (dataObject != null) {
            project = (SMEDProject) FileOwnerQuery.getOwner(dataObject.getPrimaryFile());
            // The project registration lets propertyChange close this editor when the project
            // closes. The node explorer registration delivers owner and selection events.
            project.addWeakPropertyChangeListener(this);
            NodeExplorer.instance().addWeakPropertyChangeListener(this);

            Map2DXMLHandler parser = new Map2DXMLHandler(new Map2DXMLFactory(), new StackedXMLHandler());

            parser.parseFile(dataObject.getPrimaryFile());
            map = parser.getMap2D();

            // The grid tool receives the map before the null check below, so it also sees a failed
            // parse.
            gridTool.setMap(project, map);

            if (map != null) {
                try {
                    // Both factories and the cameras node are registered as map listeners, so
                    // their child nodes can follow changes to the map's cameras and layers.
                    CameraNodeFactory cameraFactory = new CameraNodeFactory(map);
                    map.addWeakPropertyChangeListener(cameraFactory, false);
                    camerasNode = new CamerasNode(this, map, Children.create(cameraFactory, false));
                    camerasNode.setDisplayName("Cameras");
                    map.addWeakPropertyChangeListener(camerasNode, false);

                    LayerNodeFactory layerFactory = new LayerNodeFactory(map);
                    map.addWeakPropertyChangeListener(layerFactory, false);
                    layersNode = new LayersNode(this, map, Children.create(layerFactory, false));
                    layersNode.setDisplayName("Layers");

                    mapNode = new MapNode(this, map);
                    map.addWeakPropertyChangeListener(mapNode, false);
                    // Registers this editor for the map events that propertyChange handles:
                    // layers, bgColor, gravity and activeCameraIndex.
                    map.addWeakPropertyChangeListener(this, false);

                    // Tree shape is map, then cameras and layers; layers hold entity nodes and
                    // entities hold joint nodes, as setSelectedLayerNode relies on.
                    mapNode.getChildren().add(new Node[]{camerasNode, layersNode});

                    // Runs only when readProperties restored no position, and only on the first
                    // load.
                    if (initialCameraPos == null) {
                        Camera c = map.getActiveCamera();

                        if (c != null) {
                            initialCameraPos = PropertyUtils.getPropertyVector3f(c, "position");
                        }
                    }
                } catch (IntrospectionException ex) {
                    Exceptions.printStackTrace(ex);
                }

                // Runs even if building the nodes failed, so the map is still rendered. In that
                // case mapNode may be null, and createDefaultLayer then adds no layer.
                game.setContent(project, map, initialCameraPos);
            }
        }
    }

    /**
     * Combines the map name with the project folder, for example "level1 (game)". Returns null
     * when no map file is attached.
     */
    public String getDisplayName() {
        String result = null;

        if (dataObject != null) {
            result = dataObject.getName() + " (" + project.getProjectDirectory().getName() + ")";
        }

        return result;
    }

    public SelectTool getSelectTool() {
        return selectTool;
    }

    /**
     * Places a new entity where the cursor ray meets the target layer's plane. Its scale is square
     * and uses the image's larger side, so a 2.0 by 0.5 meter image gets scale (2.0, 2.0).
     */
    public void addEntityWithImage(Image image) {
        if (map != null && image != null) {
            Layer layer = getSelectedLayer();

            // With no layer selected and none in the map, a layer is created first as its own
            // undoable edit, so undo removes the entity before the layer.
            if (layer == null) {
                layer = createDefaultLayer();
            }

            if (layer != null) {
                try {
                    EntityProxy entity = new EntityProxy(image.getName());

                    // The layer's position property is read as a float and used as the plane's z.
                    entity.setProperty("position", rayCast(PropertyUtils.getPropertyFloat(layer, "position")));
                    entity.setProperty("imageRef", image.getRelativePath());
                    Vector2f imageSize = image.getSizeInMeters();
                    float maxDimension = Math.max(imageSize.x, imageSize.y);
                    entity.setProperty("scale", new Vector2f(maxDimension, maxDimension));

                    AddEntityUndoable undoable = new AddEntityUndoable(game, entity, layer, map);
                    undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
                    undoable.addEntity();
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
    }

    /**
     * Resolves the reference through the model explorer for this project. An unknown reference
     * adds nothing.
     */
    public void addEntityWithModel(String modelRef) {
        ModelResource modelResource = ModelExplorer.instance().getModel(project, modelRef);

        if (modelResource != null) {
            addEntityWithModel(modelResource);
        }
    }

    /**
     * Same placement as for images, but with no scale set. The entity refers to the model by its
     * project-relative path.
     */
    public void addEntityWithModel(ModelResource modelResource) {
        if (map != null && modelResource != null) {
            Layer layer = getSelectedLayer();

            if (layer == null) {
                layer = createDefaultLayer();
            }

            if (layer != null) {
                EntityProxy entity = new EntityProxy(modelResource.getModel().getName());

                entity.setProperty("position", rayCast(PropertyUtils.getPropertyFloat(layer, "position")));
                entity.setProperty("modelRef", modelResource.getRelativePath());

                AddEntityUndoable undoable = new AddEntityUndoable(game, entity, layer, map);
                undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
                undoable.addEntity();
            }
        }
    }

    /**
     * Resolves the reference through the entity explorer for this project. An unknown reference
     * adds nothing.
     */
    public void addEntityWithParent(String parentEntityRef) {
        EntityDef entityDef = EntityExplorer.instance().getEntity(project, parentEntityRef);

        if (entityDef != null) {
            addEntityWithParent(entityDef);
        }
    }

    /**
     * The new entity is named after the parent definition's file and records both the parent's
     * relative path and the parent object itself.
     */
    public void addEntityWithParent(EntityDef parentEntityDef) {
        if (map != null && parentEntityDef != null) {
            Layer layer = getSelectedLayer();

            if (layer == null) {
                layer = createDefaultLayer();
            }

            if (layer != null) {
                EntityProxy entity = new EntityProxy(FileUtils.getSimpleName(parentEntityDef.getFile()));

                // Each of these four properties that the parent definition already has is set to
                // null on the new instance. Position is the only value this method sets itself.
                if (parentEntityDef.getProperty("bodyType") != null) {
                    entity.setProperty("bodyType", null);
                }
                
                if (parentEntityDef.getProperty("angle") != null) {
                    entity.setProperty("angle", null);
                }
                
                if (parentEntityDef.getProperty("initialAngle") != null) {
                    entity.setProperty("initialAngle", null);
                }
                
                if (parentEntityDef.getProperty("scale") != null) {
                    entity.setProperty("scale", null);
                }
                
                entity.setProperty("position", rayCast(PropertyUtils.getPropertyFloat(layer, "position")));
                entity.getProperties().setParentRef(parentEntityDef.getRelativePath());
                entity.getProperties().setParent(parentEntityDef);

                AddEntityUndoable undoable = new AddEntityUndoable(game, entity, layer, map);
                undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
                undoable.addEntity();
            }
        }
    }

    /**
     * Builds a ray from the render camera through the cursor's screen position and returns the x
     * and y where it reaches height zPos, dropping z. For a layer at z 0, this is the point under
     * the cursor in that layer's plane.
     */
    private Vector2f rayCast(float zPos) {
        Vector3f p = MathUtils.rayPointAtZ(
                game.getRenderManager().getCamera().screenSpaceToPosition(InputManager.getInstance().getCursorPosition()),
                game.getRenderManager().getCamera().screenSpaceToRayDirection(InputManager.getInstance().getCursorPosition()),
                zPos);

        return new Vector2f(p.x, p.y);
    }

    /**
     * Returns null when no node tree exists, as happens with no map or after node building failed.
     * Otherwise the layer is added through the layers node's own undoable edit.
     */
    private Layer createDefaultLayer() {
        Layer layer = null;

        if (mapNode != null) {
            layer = new Layer("layer");

            LayersNode.AddLayerUndoable undoable = layersNode.new AddLayerUndoable(layer);
            undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
            undoable.addLayer();
        }

        return layer;
    }

    /**
     * Falls back to the map's first layer when no layer node is selected. It is null only when
     * there is no map or the map has no layers.
     */
    public Layer getSelectedLayer() {
        Layer layer = selectedLayerNode != null ? selectedLayerNode.getLayer() : null;

        if (layer == null && map != null && !map.getLayers().isEmpty()) {
            layer = map.getLayers().get(0);
        }

        return layer;
    }

    /**
     * Walks up from a selected joint to its entity and from an entity to its layer, so selecting
     * any of them picks the layer that holds it. Only the first selected node counts.
     */
    private void setSelectedLayerNode(Node[] selection) {
        LayerNode prevSelectedLayerNode = selectedLayerNode;

        if (selection != null && selection.length > 0) {
            Node selectedNode = selection[0];

            if (selectedNode instanceof JointNode) {
                selectedNode = selectedNode.getParentNode();
            }

            if (selectedNode instanceof EntityNode) {
                selectedNode = selectedNode.getParentNode();
            }

            if (selectedNode instanceof LayerNode) {
                selectedLayerNode = (LayerNode) selectedNode;
                selectedLayerNode.setHtmlFormat("<b>%s</b>");

                // The grid is drawn in the plane of the selected layer.
                gridTool.setzPos(
                        PropertyUtils.getPropertyFloat(
                        selectedLayerNode.getLayer(),
                        "position"));
            }
        }

        // The previous layer loses its bold format only when the selection resolved to a different
        // layer. An empty selection or a camera selection keeps the current layer.
        if (prevSelectedLayerNode != null && prevSelectedLayerNode != selectedLayerNode) {
            prevSelectedLayerNode.setHtmlFormat(null);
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

        // Generated by the form editor; the joint actions and the render panel it uses must
        // already exist as fields.
        toolsButtonGroup = new javax.swing.ButtonGroup();
        playPauseButtonGroup = new javax.swing.ButtonGroup();
        jointPopupMenu = new javax.swing.JPopupMenu();
        weldJointItem = new javax.swing.JMenuItem();
        distanceJointItem = new javax.swing.JMenuItem();
        revoluteJointItem = new javax.swing.JMenuItem();
        prismaticJointItem = new javax.swing.JMenuItem();
        associationJointItem = new javax.swing.JMenuItem();
        jToolBar = new javax.swing.JToolBar();
        selectButton = new javax.swing.JToggleButton();
        stampButton = new javax.swing.JToggleButton();
        jSeparator3 = new javax.swing.JToolBar.Separator();
        gridButton = new javax.swing.JToggleButton();
        jSeparator1 = new javax.swing.JToolBar.Separator();
        // The drop-down button starts with a blank 16 by 16 icon. The weld joint action and icon
        // set below replace it.
        jointDropDownButton = DropDownButtonFactory.createDropDownButton(new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)), jointPopupMenu);
        jSeparator2 = new javax.swing.JToolBar.Separator();
        playButton = new javax.swing.JToggleButton();
        pauseButton = new javax.swing.JToggleButton();
        renderPanel = new RenderPanel(game, toolManager);

        weldJointItem.setAction(weldJointAction);
        jointPopupMenu.add(weldJointItem);

        distanceJointItem.setAction(distanceJointAction);
        jointPopupMenu.add(distanceJointItem);

        revoluteJointItem.setAction(revoluteJointAction);
        // The revolute and prismatic items are hidden from the menu, but their actions stay wired
        // and enabled with the others.
        revoluteJointItem.setVisible(false);
        jointPopupMenu.add(revoluteJointItem);

        prismaticJointItem.setAction(prismaticJointAction);
        prismaticJointItem.setVisible(false);
        jointPopupMenu.add(prismaticJointItem);

        associationJointItem.setAction(associationJointAction);
        jointPopupMenu.add(associationJointItem);

        jToolBar.setFloatable(false);
        jToolBar.setRollover(true);

        toolsButtonGroup.add(selectButton);
        selectButton.setIcon(new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/select.png")));
        // Selected before its listener is attached, so no item event fires. initialize activates
        // the select tools to match.
        selectButton.setSelected(true);
        selectButton.setToolTipText(org.openide.util.NbBundle.getMessage(Map2DEditorTopComponent.class, "Map2DEditorTopComponent.selectButton.toolTipText")); // NOI18N
        selectButton.setFocusable(false);
        selectButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        selectButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        selectButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                selectButtonItemStateChanged(evt);
            }
        });
        jToolBar.add(selectButton);

        selectButton.getAccessibleContext().setAccessibleName(NbBundle.getMessage(Map2DEditorTopComponent.class, "Map2DEditorTopComponent.selectButton.AccessibleContext.accessibleName")); // NOI18N

        toolsButtonGroup.add(stampButton);
        stampButton.setIcon(new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/stamp.png")));
        stampButton.setToolTipText(org.openide.util.NbBundle.getMessage(Map2DEditorTopComponent.class, "Map2DEditorTopComponent.stampButton.toolTipText")); // NOI18N
        stampButton.setFocusable(false);
        stampButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        stampButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        // The stamp tool button is hidden, so only the select tool group is reachable.
        stampButton.setVisible(false);
        stampButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                stampButtonItemStateChanged(evt);
            }
        });
        jToolBar.add(stampButton);

        stampButton.getAccessibleContext().setAccessibleName(NbBundle.getMessage(Map2DEditorTopComponent.class, "Map2DEditorTopComponent.stampButton.AccessibleContext.accessibleName")); // NOI18N

        jToolBar.add(jSeparator3);

        gridButton.setIcon(new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/grid_16x16.png")));
        gridButton.setToolTipText(org.openide.util.NbBundle.getMessage(Map2DEditorTopComponent.class, "Map2DEditorTopComponent.gridButton.toolTipText")); // NOI18N
        gridButton.setFocusable(false);
        gridButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        gridButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                gridButtonItemStateChanged(evt);
            }
        });
        jToolBar.add(gridButton);

        jToolBar.add(jSeparator1);

        jointDropDownButton.setAction(weldJointAction);
        jointDropDownButton.setIcon(new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/jointWeld_16x16.png")));
        jointDropDownButton.setFocusable(false);
        jToolBar.add(jointDropDownButton);

        jToolBar.add(jSeparator2);

        // Play and pause share one button group. Selecting one deselects the other, and the
        // handlers act only on SELECTED events, so each switch runs exactly one of them.
        playPauseButtonGroup.add(playButton);
        playButton.setIcon(new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/playGray.png")));
        playButton.setToolTipText(org.openide.util.NbBundle.getMessage(Map2DEditorTopComponent.class, "Map2DEditorTopComponent.playButton.toolTipText")); // NOI18N
        playButton.setFocusable(false);
        playButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        playButton.setRolloverIcon(new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/play.png")));
        playButton.setSelectedIcon(new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/play.png")));
        playButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        playButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                playButtonItemStateChanged(evt);
            }
        });
        jToolBar.add(playButton);

        playButton.getAccessibleContext().setAccessibleName(NbBundle.getMessage(Map2DEditorTopComponent.class, "Map2DEditorTopComponent.playButton.AccessibleContext.accessibleName")); // NOI18N

        playPauseButtonGroup.add(pauseButton);
        pauseButton.setIcon(new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/pauseGray.png")));
        // Selected before its listener exists, so no pause event runs during construction.
        // initialize pauses the game directly instead.
        pauseButton.setSelected(true);
        pauseButton.setToolTipText(org.openide.util.NbBundle.getMessage(Map2DEditorTopComponent.class, "Map2DEditorTopComponent.pauseButton.toolTipText")); // NOI18N
        pauseButton.setFocusable(false);
        pauseButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        pauseButton.setRolloverIcon(new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/pause.png")));
        pauseButton.setSelectedIcon(new ImageIcon(getClass().getResource("/com/weltelix/map2deditor/resources/pause.png")));
        pauseButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        pauseButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                pauseButtonItemStateChanged(evt);
            }
        });
        jToolBar.add(pauseButton);

        pauseButton.getAccessibleContext().setAccessibleName(NbBundle.getMessage(Map2DEditorTopComponent.class, "Map2DEditorTopComponent.pauseButton.AccessibleContext.accessibleName")); // NOI18N

        // The toolbar sits on top at its preferred height, and the render panel takes all
        // remaining space in both directions.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jToolBar, GroupLayout.DEFAULT_SIZE, 444, Short.MAX_VALUE)
            .addComponent(renderPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jToolBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(renderPanel, GroupLayout.DEFAULT_SIZE, 406, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Starts the simulation and records the start state of every rendered entity as one undoable
     * play session.
     */
    private void playButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_playButtonItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            game.setPaused(false);

            // The explorer tree is emptied while running, so nodes cannot be edited during
            // simulation.
            NodeExplorer.instance().setRootNode(null, null, null, null);

            updateJointActionStates();

            //clear undoable entity map
            undoableEntityMap.clear();

            //store positions of all entities
            CompoundEdit compoundEdit = new CompoundEdit();

            // Each rendered entity gets an edit made before the simulation moves it. The map keeps
            // those edits so that pause can fill in the end state.
            game.getEntityManager().performOnAllEntities(new EntityManager.EntityProcedure() {
                @Override
                public void doProcedure(Entity entity) {
                    if (entity instanceof EntityRenderable) {
                        UpdateEntityUndoable undoable = new UpdateEntityUndoable((EntityRenderable) entity);
                        undoableEntityMap.put((EntityRenderable) entity, undoable);
                        compoundEdit.addEdit(undoable);
                    }
                }
            });

            // Added last so that it is undone first; see PlayUndoable.
            compoundEdit.addEdit(new PlayUndoable());
            compoundEdit.end();

            // An ended compound edit that was never undone reports canUndo as true. The session
            // therefore always enters the history and marks the map modified, even if nothing
            // moved.
            if (compoundEdit.canUndo()) {
                undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, compoundEdit));
            }
        }
    }//GEN-LAST:event_playButtonItemStateChanged

    /**
     * Stops the simulation, gives the explorer the map tree again and saves each entity's
     * simulated state.
     */
    private void pauseButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_pauseButtonItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            game.setPaused(true);

            NodeExplorer.instance().setRootNode(this, lookup, mapNode, null);
            // The explorer tree was replaced, so the select tool refreshes its selected nodes
            // against the new tree.
            selectTool.updateSelectedNodes();

            updateJointActionStates();

            game.getEntityManager().performOnAllEntities(new EntityManager.EntityProcedure() {
                @Override
                public void doProcedure(Entity entity) {
                    if (entity instanceof EditableEntity) {
                        // Only entities that existed when play started have an edit; entities
                        // created during the run are only updated.
                        UpdateEntityUndoable undoable = undoableEntityMap.get(entity);

                        if (undoable != null) {
                            // The end body position, angle and scale become the values redo
                            // applies after an undo of the session.
                            undoable.setNewValues(
                                    ((EntityRenderable) entity).getBody().getPosition(),
                                    ((EntityRenderable) entity).getBody().getAngle(),
                                    ((EntityRenderable) entity).getScale());
                        }

                        ((EditableEntity) entity).updateProperties();
                    }
                }
            });

            //clear undoable entity map
            undoableEntityMap.clear();
        }
    }//GEN-LAST:event_pauseButtonItemStateChanged

    /**
     * Switches only the four selection tools. The grid tool stays active whatever this button's
     * state.
     */
    private void selectButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_selectButtonItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            toolManager.activateTool(selectTool);
            toolManager.activateTool(translateTool);
            toolManager.activateTool(rotateTool);
            toolManager.activateTool(scaleTool);
        } else {
            toolManager.deactivateTool(selectTool);
            toolManager.deactivateTool(translateTool);
            toolManager.deactivateTool(rotateTool);
            toolManager.deactivateTool(scaleTool);
        }
    }//GEN-LAST:event_selectButtonItemStateChanged

    private void stampButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_stampButtonItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
        }
    }//GEN-LAST:event_stampButtonItemStateChanged

    /**
     * Records a grid toggle as an undoable property change and applies it to the map and to the
     * grid tool.
     */
    private void gridButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_gridButtonItemStateChanged
        if (map != null) {
            boolean enabled = evt.getStateChange() == ItemEvent.SELECTED;

            // A toggle that matches the value already stored in the map records no edit. This
            // stops repeated edits when the button is set to mirror the map.
            if (enabled != PropertyUtils.getPropertyBoolean(map, "gridEnabled")) {
                PropertyChangeUndoable undoable = new PropertyChangeUndoable(map, "gridEnabled", map.getProperty("gridEnabled"), enabled);
                // The edit takes the old value from the map before the new one is written.
                undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, undoable));
                map.setProperty("gridEnabled", enabled);
                gridTool.setEnabled(enabled);
            }
        }
    }//GEN-LAST:event_gridButtonItemStateChanged

    /**
     * Succeeds only when the select tool holds exactly two entities and both are rendered map
     * entities. Joint anchors or cameras in the selection make it return false. A and B follow the
     * iteration order of that selection.
     */
    private boolean assignJointEntitiesFromSelection(Joint joint) {
        if (selectTool.getSelected().size() != 2) {
            return false;
        }

        Iterator<EditableEntity> i = selectTool.getSelected().iterator();
        Entity entityA = i.next();
        Entity entityB = i.next();

        if (entityA instanceof EntityRenderable && entityB instanceof EntityRenderable) {
            joint.setEntityA(((EntityRenderable) entityA).getEntityProxy());
            joint.setEntityB(((EntityRenderable) entityB).getEntityProxy());
            return true;
        }

        return false;
    }

    /**
     * Closes without asking when nothing can be undone or the application is exiting. Otherwise it
     * asks whether to save and returns false when the user cancels or the save throws.
     */
    public boolean canClose() {
        if (!undoRedoManager.canUndo() || SMEdLifecycleManager.isExiting()) {
            return true;
        }

        boolean result = false;
        String msg = "Map \'" + getDisplayName() + "\' has unsaved data. Save?";
        // Cancel is offered only while the project is open. When the close comes from the project
        // closing, the user must pick yes or no.
        int option = project.isProjectOpened() ? NotifyDescriptor.YES_NO_CANCEL_OPTION : NotifyDescriptor.YES_NO_OPTION;
        NotifyDescriptor nd = new NotifyDescriptor.Confirmation(msg, option);
        Object choice = DialogDisplayer.getDefault().notify(nd);

        if (choice == NotifyDescriptor.NO_OPTION) {
            // Choosing not to save rolls back every edit, so the map objects shared with the game
            // return to the loaded state before the editor closes.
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

    /**
     * Each shared explorer is cleared only if it still shows this editor or this project. An
     * explorer that another editor has switched to a different project is left alone.
     */
    @Override
    public void componentClosed() {
        if (NodeExplorer.instance().getOwner() == this) {
            NodeExplorer.instance().setRootNode(null, null, null, null);
            NodeExplorer.instance().setSubTitle(null);
        }

        if (ImageExplorer.instance().getProject() == project) {
            ImageExplorer.instance().setProject(null);
        }

        if (EntityExplorer.instance().getProject() == project) {
            EntityExplorer.instance().setProject(null);
        }

        if (ModelExplorer.instance().getProject() == project) {
            ModelExplorer.instance().setProject(null);
        }

        if (dataObject != null) {
            // Detaches this editor from the data object that readProperties or the opener attached
            // it to.
            dataObject.setEditor(null);
        }
    }

    /**
     * Takes over the node explorer when another editor owns it. It restores the saved selection
     * only while paused, in line with the play handler that empties the tree.
     */
    @Override
    protected void componentActivated() {
        if (NodeExplorer.instance().getOwner() != this) {
            NodeExplorer.instance().setSingleSelectMode(false);

            if (game.isPaused()) {
                NodeExplorer.instance().setRootNode(this, lookup, mapNode, prevSelection);
            } else {
                NodeExplorer.instance().setRootNode(null, null, null, null);
            }

            if (dataObject != null) {
                NodeExplorer.instance().setSubTitle(dataObject.getName());
            }
        }

        // Points the image, entity and model explorers at this editor's project, so drops and
        // lookups there resolve against the right project.
        if (ImageExplorer.instance().getProject() != project) {
            ImageExplorer.instance().setProject(project);
        }

        if (EntityExplorer.instance().getProject() != project) {
            EntityExplorer.instance().setProject(project);
        }

        if (ModelExplorer.instance().getProject() != project) {
            ModelExplorer.instance().setProject(project);
        }

        // The cursor position readout appears only while a map editor is active.
        CursorPositionStatusLineElement.setVisible(true);
    }

    @Override
    protected void componentDeactivated() {
        CursorPositionStatusLineElement.setVisible(false);
    }

    /**
     * Stores the map path and the current camera position so readProperties can reopen the editor
     * at the same view. The x and y come from the camera's physics body and z comes from its
     * separate z position.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");

        if (dataObject != null) {
            p.setProperty("fileName", dataObject.getPrimaryFile().getPath());

            PhysicalCamera camera = (PhysicalCamera) game.getRenderManager().getCamera();
            Vector3f cameraPos = new Vector3f(camera.getBody().getPosition().x, camera.getBody().getPosition().y, camera.getZPos());
            // Vector3f.toString writes the form "(x, y, z)", for example "(1.0, 2.0, 10.0)", which
            // readProperties parses back with parseVector3f.
            p.setProperty("camera", cameraPos.toString());
        }
    }

    void readProperties(java.util.Properties p) {
        p.getProperty("version");

        //get file name
        String fname = p.getProperty("fileName");

        // Without a stored file name, the restored editor stays empty.
        if (fname != null && !fname.isEmpty()) {
            try {
                FileObject fo = FileUtil.toFileObject(new File(fname));

                // If the file no longer exists, no data object is looked up and the editor stays
                // empty.
                if (fo != null) {
                    Map2DDataObject dob = (Map2DDataObject) DataObject.find(fo);

                    if (dob != null) {
                        String cameraPosString = p.getProperty("camera");

                        // The camera is restored before setDataObject so that the game starts at
                        // the saved view and the map's active camera is not consulted.
                        if (cameraPosString != null) {
                            initialCameraPos = StringUtils.parseVector3f(cameraPosString);
                        }

                        // The data object is linked to this editor before the map is loaded;
                        // componentClosed unlinks it.
                        dob.setEditor(this);
                        setDataObject(dob);
                    }
                }
            } catch (DataObjectNotFoundException ex) {
                // A lookup failure is logged and leaves the editor without a map.
                Exceptions.printStackTrace(ex);
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem associationJointItem;
    private javax.swing.JMenuItem distanceJointItem;
    private javax.swing.JToggleButton gridButton;
    private javax.swing.JToolBar.Separator jSeparator1;
    private javax.swing.JToolBar.Separator jSeparator2;
    private javax.swing.JToolBar.Separator jSeparator3;
    private javax.swing.JToolBar jToolBar;
    /**
     * The joint actions swap the action of this button created by DropDownButtonFactory; its arrow
     * opens jointPopupMenu.
     */
    private javax.swing.JButton jointDropDownButton;
    private javax.swing.JPopupMenu jointPopupMenu;
    private javax.swing.JToggleButton pauseButton;
    private javax.swing.JToggleButton playButton;
    private javax.swing.ButtonGroup playPauseButtonGroup;
    private javax.swing.JMenuItem prismaticJointItem;
    /**
     * Constructed with the game and tool manager, so its input and drawing go through them.
     */
    private RenderPanel renderPanel;
    private javax.swing.JMenuItem revoluteJointItem;
    private javax.swing.JToggleButton selectButton;
    private javax.swing.JToggleButton stampButton;
    private javax.swing.ButtonGroup toolsButtonGroup;
    private javax.swing.JMenuItem weldJointItem;
    // End of variables declaration//GEN-END:variables

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Dispatches on the exact class of the event source, so events from subclasses of these
        // types match none of the branches.
        if (SMEDProject.class == evt.getSource().getClass()) {
            if (evt.getPropertyName().equals("projectOpened") && !(Boolean) evt.getNewValue()) {
                // close goes through canClose. With the project already closed, the save dialog
                // there offers only yes and no.
                close();
            }
        } else if (NodeExplorer.class == evt.getSource().getClass()) {
            if (evt.getPropertyName().equals("owner")) {
                // When another editor takes the explorer from this one, the selection is
                // remembered for componentActivated and applied to the layer choice.
                if (evt.getOldValue() == this) {
                    prevSelection = NodeExplorer.instance().getSelectedNodes();
                    setSelectedLayerNode(prevSelection);
                }
            } else if (evt.getPropertyName().equals("selectedNodes")) {
                // Only selections made while this editor owns the explorer reach its select tool.
                if (NodeExplorer.instance().getOwner() == this) {
                    final LinkedHashSet<EditableEntity> selected = new LinkedHashSet<>();
                    prevSelection = (Node[]) evt.getNewValue();
                    setSelectedLayerNode(prevSelection);

                    // Entity and camera nodes take priority over joint anchors. A joint's anchor
                    // is added only when nothing is selected yet, and a later entity or camera
                    // clears it. For example, joint, entity1, entity2 gives {entity1, entity2},
                    // and entity1, joint gives {entity1}. At most one anchor is ever kept.
                    boolean jointNodeAdded = false;

                    for (Node node : prevSelection) {
                        if (node instanceof EntityNode) {
                            if (jointNodeAdded) {
                                selected.clear();
                                jointNodeAdded = false;
                            }

                            selected.add(((EntityProxy) ((EntityNode) node).getEntity()).getEntityRenderable());
                        } else if (node instanceof JointNode) {
                            //ignore if entity nodes already added
                            if (selected.isEmpty()) {
                                // A joint node's parent is its entity node, whose renderable picks
                                // the anchor of this joint on that entity.
                                EntityRenderable entityRenderable = ((EntityProxy) ((EntityNode) node.getParentNode()).getEntity()).getEntityRenderable();
                                EditableEntity jointAnchorRenderable = ((JointProxy) ((JointNode) node).getJoint()).getJointAnchorRenderable(entityRenderable);

                                // A joint that has no anchor on this entity adds nothing.
                                if (jointAnchorRenderable != null) {
                                    selected.add(jointAnchorRenderable);
                                    jointNodeAdded = true;
                                }
                            }
                        } else if (node instanceof CameraNode) {
                            if (jointNodeAdded) {
                                selected.clear();
                                jointNodeAdded = false;
                            }

                            selected.add(((CameraProxy) ((CameraNode) node).getCamera()).getCameraRenderable());
                        }
                    }

                    // The selection is handed to the game's runner instead of being set on this
                    // thread. The set is a new local one, not shared with later events.
                    game.getRunner().registerRunnable(new Runnable() {
                        @Override
                        public void run() {
                            selectTool.setSelected(selected);
                        }
                    });

                    // The joint actions depend on the explorer's current selection, so they are
                    // rechecked after each change.
                    updateJointActionStates();
                }
            }
        } else if (Map2D.class == evt.getSource().getClass()) {
            if (evt.getPropertyName().equals("layers")) {
                //forget the selected layer node if its layer is no longer in the map
                if (selectedLayerNode != null && !map.getLayers().contains(selectedLayerNode.getLayer())) {
                    // Once its layer has been removed, getSelectedLayer falls back to the first
                    // remaining layer.
                    selectedLayerNode = null;
                }
            } else if (evt.getPropertyName().equals("bgColor")) {
                // The background color is parsed from the property's string form and becomes the
                // render clear color.
                game.setClearColor(StringUtils.parseVector3f((String) evt.getNewValue()));
            } else if (evt.getPropertyName().equals("gravity")) {
                Vector2f gravity = StringUtils.parseVector2f((String) evt.getNewValue());
                // Gravity is stored as a string, parsed to a vector and converted to the physics
                // engine's Vec2.
                game.setGravity(new Vec2(gravity.x, gravity.y));
            } else if (evt.getPropertyName().equals("activeCameraIndex")) {
                // Moves the main view to the new active camera: it copies the camera's projection,
                // places the body at the camera's x and y with the body's current angle kept, and
                // sets z separately. Nothing changes if the camera has no renderable yet.
                Camera activeCamera = map.getActiveCamera();

                if (activeCamera != null) {
                    CameraRenderable cameraRenderable = ((CameraProxy) activeCamera).getCameraRenderable();

                    if (cameraRenderable != null) {
                        PhysicalCamera mainCamera = game.getMainCamera();

                        if (mainCamera != null) {
                            mainCamera.setProjectionMatrix(cameraRenderable.getProjectionMatrix());
                            Vector3f position = PropertyUtils.getPropertyVector3f(activeCamera, "position");
                            mainCamera.getBody().setTransform(new Vec2(position.x, position.y), mainCamera.getBody().getAngle());
                            mainCamera.setZPos(position.z);
                        }
                    }
                }
            }
        }
    }

    /**
     * Joints can be created only while paused and with exactly two selected nodes, both entity
     * nodes. For example, a paused selection of one entity and one camera disables all five
     * actions.
     */
    public void updateJointActionStates() {
        boolean canJoint = game.isPaused();

        if (NodeExplorer.instance().getSelectedNodes().length == 2) {
            for (Node node : NodeExplorer.instance().getSelectedNodes()) {
                if (!(node instanceof EntityNode)) {
                    canJoint = false;
                    break;
                }
            }
        } else {
            canJoint = false;
        }

        weldJointAction.setEnabled(canJoint);
        distanceJointAction.setEnabled(canJoint);
        revoluteJointAction.setEnabled(canJoint);
        prismaticJointAction.setEnabled(canJoint);
        associationJointAction.setEnabled(canJoint);
    }

    /**
     * Shares the node explorer's manager, so the explorer lookup merged in initialize follows that
     * explorer's selection.
     */
    public ExplorerManager getExplorerManager() {
        return NodeExplorer.instance().getExplorerManager();
    }
}
