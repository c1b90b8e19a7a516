package com.weltelix.map2deditor.tool;

import ca.fentatec.jdryad.Entity;
import ca.fentatec.jdryad.EntityManager;
import ca.fentatec.jdryad.input.ControllerBinder;
import ca.fentatec.jdryad.input.InputManager;
import ca.fentatec.jdryad.render.Camera;
import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.utils.MathUtils;

import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.Game;
import com.weltelix.map2deditor.Handle;
import com.weltelix.nodeexplorer.api.NodeExplorer;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.swing.SwingUtilities;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import net.java.games.input.Component;
import net.java.games.input.Controller;

import org.openide.nodes.Node;

/**
 * This tool selects entities in the view. A left click picks the topmost entity under the cursor,
 * and a left drag from empty space picks every entity the dragged box touches. With shift held a
 * click toggles the entity and a box adds to the selection. Only entities that are selectable,
 * visible and not locked are picked. Each pick is mirrored into the node explorer's selection.
 * 
 */
public class SelectTool extends Tool {

    // --------------------------------------------------------------------------------------------
    // Public Static Constants
    // --------------------------------------------------------------------------------------------

    public static final Vector3f SELECTION_COLOR = new Vector3f(1.0f, 0.6f, 0.0f);
    public static final Vector3f SELECTION_BOX_COLOR = new Vector3f(0.45f, 0.76f, 0.98f);
    public static final float SELECTION_LINE_THICKNESS = 2.0f;
    /**
     * A press and release further apart than this, in pixels, is a box rather than a click.
     */
    public static final float BOX_THRESHOLD = 4.0f;

    // ============================================================================================
    //  Private fields
    // ============================================================================================

    private static int selectButtonID = -1;
    /**
     * Stays -1 until a keyboard is bound, like the select button ID.
     */
    private static int addModifierID = -1;

    /**
     * Mice, trackpads and trackballs are all accepted; each one bound overwrites the shared button
     * ID.
     */
    private final static ControllerBinder mouseBinder = new ControllerBinder() {

        @Override
        public boolean checkRequirementsOnInputChange() {
            return false;
        }

        @Override
        public boolean meetsRequirements(Controller controller) {
            return (controller.getType() == Controller.Type.MOUSE
                    || controller.getType() == Controller.Type.TRACKPAD
                    || controller.getType() == Controller.Type.TRACKBALL);
        }

        @Override
        public void bind(Controller controller) {
            selectButtonID = InputManager.getInstance().addInputBinding(this, 0, "selectButton", controller,
                    Component.Identifier.Button.LEFT);
        }
    };

    /**
     * Left and right shift share one action, and only the first ID is kept.
     */
    private final static ControllerBinder keyboardBinder = new ControllerBinder() {

        @Override
        public boolean checkRequirementsOnInputChange() {
            return false;
        }

        @Override
        public boolean meetsRequirements(Controller controller) {
            return (controller.getType() == Controller.Type.KEYBOARD);
        }

        @Override
        public void bind(Controller controller) {
            addModifierID = InputManager.getInstance().addInputBinding(this, 0, "selectAddModifier", controller,
                    Component.Identifier.Key.LSHIFT);
            InputManager.getInstance().addInputBinding(this, 0, "selectAddModifier", controller,
                    Component.Identifier.Key.RSHIFT);
        }
    };

    private final Game game;
    /** Insertion order is kept: it decides which entity of a new joint is A and which is B. */
    private LinkedHashSet<EditableEntity> selected = new LinkedHashSet<EditableEntity>();
    /**
     * Every change of the selection made here sets this to a member of the selection, or to null
     * when it is empty.
     */
    private EditableEntity mostRecentlySelected = null;
    /** Where the button went down while a box may be dragged, or null. */
    private Vector2f boxStart = null;

    // ============================================================================================
    //  Constructors
    // ============================================================================================

    /**
     * Constructor.
     * @param game The game
     * @param toolManager The tool manager this tool is activated through; the tool needs nothing
     *     from it
     */
    public SelectTool(Game game, ToolManager toolManager) {
        super(game.getRenderManager());
        this.game = game;
    }

    // --------------------------------------------------------------------------------------------
    // Implement Tool base
    // --------------------------------------------------------------------------------------------

    @Override
    public void activate() {
        InputManager.getInstance().addControllerBinder(mouseBinder);
        InputManager.getInstance().addControllerBinder(keyboardBinder);
    }

    @Override
    public void deactivate() {
        InputManager.getInstance().deregisterActions(mouseBinder);
        InputManager.getInstance().removeControllerBinder(mouseBinder);
        InputManager.getInstance().deregisterActions(keyboardBinder);
        InputManager.getInstance().removeControllerBinder(keyboardBinder);
        // A box in progress is dropped so that a later activation cannot complete a stale box.
        boxStart = null;
    }

    // --------------------------------------------------------------------------------------------
    // Game Logic
    // --------------------------------------------------------------------------------------------

    /**
     * The pick happens when the button goes down over the view, so a drag that starts on an entity moves it at
     * once through the translate tool, which is updated after this one. A press on empty space
     * starts a box, which is applied when the button comes up.
     */
    @Override
    public void update(double elapsedTime) {
        Vector2f cursor = InputManager.getInstance().getCursorPosition();

        // Without a cursor position nothing changes, and a box in progress stays open.
        if (cursor == null) {
            return;
        }

        // Shift is read every frame, so its state at the release decides whether a box adds to or
        // replaces the selection.
        boolean add = InputManager.getInstance().isDown(addModifierID);

        // A press outside the view is ignored and starts neither a pick nor a box.
        if (InputManager.getInstance().isPressed(selectButtonID) && game.getRenderManager().getRenderer().contains(cursor)) {
            EditableEntity hit = pick(cursor);

            if (hit != null) {
                // A click on an entity cancels any box in progress.
                boxStart = null;

                if (add) {
                    // remove returns false when the entity was not selected, so shift-click
                    // toggles it; a newly added entity goes to the end of the order.
                    if (!selected.remove(hit)) {
                        selected.add(hit);
                    }
                } else if (!selected.contains(hit)) {
                    selected.clear();
                    selected.add(hit);
                }

                // When the toggle removed the hit, the most recent becomes the last one still
                // selected, or null.
                mostRecentlySelected = selected.contains(hit) ? hit : last(selected);
                updateSelectedNodes();
            } else {
                boxStart = new Vector2f(cursor);
            }
        } else if (boxStart != null && InputManager.getInstance().isReleased(selectButtonID)) {
            // An empty result makes a short drag act like a click on empty space: without shift it
            // clears the selection.
            LinkedHashSet<EditableEntity> boxed = new LinkedHashSet<EditableEntity>();

            // For example, a press at (100, 100) and a release at (103, 102) stay within 4 pixels
            // on both axes and count as a click; a release at (105, 100) makes a box.
            if (Math.abs(cursor.x - boxStart.x) > BOX_THRESHOLD || Math.abs(cursor.y - boxStart.y) > BOX_THRESHOLD) {
                boxed = pickBox(boxStart, cursor);
            }

            if (!add) {
                selected.clear();
            }

            // Entities that are already selected keep their place in the order; new ones are
            // appended.
            selected.addAll(boxed);
            mostRecentlySelected = last(selected);
            boxStart = null;
            updateSelectedNodes();
        } else if (boxStart != null && !InputManager.getInstance().isDown(selectButtonID)) {
            // The release came while the view was not updating its tools, for example while a menu
            // over it had the focus, so the box is dropped.
            boxStart = null;
        }
    }

    /**
     * @return the selected entities, in the order they were selected
     */
    public LinkedHashSet<EditableEntity> getSelected() {
        // The live set is returned, not a copy; changes made through it bypass the most recently
        // selected entity and the node explorer.
        return selected;
    }

    /**
     * Replaces the selection, for example with the one made in the node explorer. The node
     * explorer is not updated from this, since the selection came from there.
     * @param selected The entities to select, in order; the last one becomes the most recently
     *     selected
     */
    public void setSelected(LinkedHashSet<EditableEntity> selected) {
        LinkedHashSet<EditableEntity> newSelection = new LinkedHashSet<EditableEntity>();

        // Entities without a renderable come in as null and are left out.
        for (EditableEntity entity : selected) {
            if (entity != null) {
                newSelection.add(entity);
            }
        }

        // A fresh set is kept, so later changes to the caller's set do not reach this tool.
        this.selected = newSelection;
        mostRecentlySelected = last(newSelection);
    }

    /**
     * @return the entity picked last, which rotation and scaling pivot on, or null
     */
    public EditableEntity getMostRecentlySelected() {
        return mostRecentlySelected;
    }

    /**
     * Selects the nodes of the selected entities in the node explorer, on the UI thread. Nodes are
     * built lazily when a branch is first shown, so an entity whose node does not exist yet gets
     * it by building the whole tree shown in the explorer.
     */
    public void updateSelectedNodes() {
        // Copied on the calling thread, so selection changes made before the UI thread runs this
        // do not affect it.
        final ArrayList<EditableEntity> entities = new ArrayList<EditableEntity>(selected);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ArrayList<Node> nodes = collectNodes(entities);

                // Fewer nodes than entities means some nodes are not built yet; after one full
                // pass, entities still without a node are left out.
                if (nodes.size() < entities.size()) {
                    createNodes(NodeExplorer.instance().getExplorerManager().getRootContext());
                    nodes = collectNodes(entities);
                }

                try {
                    NodeExplorer.instance().getExplorerManager().setSelectedNodes(nodes.toArray(new Node[nodes.size()]));
                } catch (PropertyVetoException ex) {
                    // Nodes outside the tree the explorer shows cannot be selected; this happens
                    // while playing, when the explorer is cleared. Its selection stays as is.
                }
            }
        });
    }

    // --------------------------------------------------------------------------------------------
    // Renderer
    // --------------------------------------------------------------------------------------------

    /**
     * Outlines each selected entity with its rotated bounds, and while a box is dragged draws the
     * box on a plane inside the view. Joints, which are selected only through the node explorer,
     * show through their own lines and are not outlined.
     */
    public void render(Renderer r) {
        for (EditableEntity entity : selected) {
            if (!entity.isSelectable()) {
                continue;
            }
            // The outline is the width and height halves rotated by the body's angle around the
            // centre at the entity's z.
            Matrix3f rotMatrix = new Matrix3f();
            rotMatrix.rotZ(entity.getBody().getAngle());
            Vector3f w = new Vector3f(entity.getWidth() * 0.5f, 0, 0);
            Vector3f h = new Vector3f(0, entity.getHeight() * 0.5f, 0);
            rotMatrix.transform(w);
            rotMatrix.transform(h);
            Vector3f center = new Vector3f(entity.getBody().getPosition().x, entity.getBody().getPosition().y,
                    entity.getZPos());
            Vector3f[] corners = new Vector3f[4];
            for (int i = 0; i < 4; i++) {
                corners[i] = new Vector3f(center);
                // The signs give corners 0 (-w, -h), 1 (+w, -h), 2 (+w, +h), 3 (-w, +h), going
                // round in order so the loop draws edges and not diagonals.
                corners[i].scaleAdd(i == 0 || i == 3 ? -1 : 1, w, corners[i]);
                corners[i].scaleAdd(i < 2 ? -1 : 1, h, corners[i]);
            }
            renderLoop(r, corners, SELECTION_COLOR);
        }

        Vector2f cursor = InputManager.getInstance().getCursorPosition();

        // The box is drawn only while the button is still held.
        if (boxStart != null && cursor != null && InputManager.getInstance().isDown(selectButtonID)) {
            Camera camera = game.getRenderManager().getCamera();
            // Half way into the view volume along the first corner's ray, where the box is never
            // clipped.
            float z = camera.screenSpaceToPosition(boxStart).z + camera.screenSpaceToRayDirection(boxStart).z;
            Vector2f[] screenCorners = {
                boxStart,
                new Vector2f(cursor.x, boxStart.y),
                cursor,
                new Vector2f(boxStart.x, cursor.y)
            };
            Vector3f[] corners = new Vector3f[4];
            for (int i = 0; i < 4; i++) {
                corners[i] = MathUtils.rayPointAtZ(camera.screenSpaceToPosition(screenCorners[i]),
                        camera.screenSpaceToRayDirection(screenCorners[i]), z);
            }
            renderLoop(r, corners, SELECTION_BOX_COLOR);
        }
    }

    // ============================================================================================
    //  Private Methods
    // ============================================================================================

    private void renderLoop(Renderer r, Vector3f[] corners, Vector3f color) {
        for (int i = 0; i < corners.length; i++) {
            // The modulo closes the loop; with four corners the last edge runs from corner 3 back
            // to 0.
            r.renderLine(corners[i], corners[(i + 1) % corners.length], SELECTION_LINE_THICKNESS, color, 1.0f);
        }
    }

    /**
     * The instanceof test comes first, so the casts after it cannot fail.
     */
    private static boolean isPickable(Entity entity) {
        return entity instanceof EditableEntity
                && ((EditableEntity) entity).isSelectable()
                && entity.isVisible()
                && !((EditableEntity) entity).isLocked();
    }

    /**
     * Casts the cursor ray and returns the pickable entity drawn on top, that is the one on the
     * highest layer, the later one on the same layer; null when nothing is hit.
     */
    private EditableEntity pick(Vector2f cursor) {
        final EditableEntity[] top = {null};
        Camera camera = game.getRenderManager().getCamera();

        game.getEntityManager().rayTest(camera.screenSpaceToPosition(cursor), camera.screenSpaceToRayDirection(cursor),
                new EntityManager.RayTestCallback() {
            @Override
            public void handleIntersection(Entity e, Vector2f pointOfIntersection) {
                // With >, a later hit on the same layer replaces an earlier one; for hits on
                // layers 1, 2, 2 the second layer-2 entity wins.
                if (isPickable(e) && (top[0] == null || e.getLayer() >= top[0].getLayer())) {
                    top[0] = (EditableEntity) e;
                }
            }
        });

        return top[0];
    }

    /**
     * Returns the pickable entities touched by the frustum through the screen box between the two
     * corners, in the order the entity manager visits them. Handles are left out when the box also
     * holds other entities, as the editor does with a node selection that mixes them.
     */
    private LinkedHashSet<EditableEntity> pickBox(Vector2f a, Vector2f b) {
        final LinkedHashSet<EditableEntity> result = new LinkedHashSet<EditableEntity>();
        Camera camera = game.getRenderManager().getCamera();
        // The corners are sorted so drag direction does not matter; a = (50, 80) and b = (10, 20)
        // give (10, 20) and (50, 80).
        Vector2f topLeft = new Vector2f(Math.min(a.x, b.x), Math.min(a.y, b.y));
        Vector2f bottomRight = new Vector2f(Math.max(a.x, b.x), Math.max(a.y, b.y));

        game.getEntityManager().frustrumTest(
                camera.screenSpaceToPosition(topLeft), camera.screenSpaceToRayDirection(topLeft),
                camera.screenSpaceToPosition(bottomRight), camera.screenSpaceToRayDirection(bottomRight),
                new EntityManager.RayTestCallback() {
            @Override
            public void handleIntersection(Entity e, Vector2f pointOfIntersection) {
                if (isPickable(e)) {
                    result.add((EditableEntity) e);
                }
            }
        });

        // An empty result counts as handles only, so nothing is removed from it.
        boolean handlesOnly = true;
        for (EditableEntity entity : result) {
            handlesOnly = handlesOnly && entity instanceof Handle;
        }
        if (!handlesOnly) {
            Iterator<EditableEntity> i = result.iterator();
            while (i.hasNext()) {
                if (i.next() instanceof Handle) {
                    i.remove();
                }
            }
        }

        return result;
    }

    /**
     * The set is walked to its end to reach the last element; null when it is empty.
     */
    private static EditableEntity last(LinkedHashSet<EditableEntity> entities) {
        EditableEntity result = null;
        for (EditableEntity entity : entities) {
            result = entity;
        }
        return result;
    }

    /**
     * Entities whose node does not exist are skipped, so the result can be shorter than the input.
     */
    private static ArrayList<Node> collectNodes(ArrayList<EditableEntity> entities) {
        ArrayList<Node> nodes = new ArrayList<Node>();
        for (EditableEntity entity : entities) {
            Node node = entity.getNode();
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    private static void createNodes(Node node) {
        // Asking for the full list makes each branch build its children before the recursion
        // descends, so the whole tree is walked.
        for (Node child : node.getChildren().getNodes(true)) {
            createNodes(child);
        }
    }
}
