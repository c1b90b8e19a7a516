package com.weltelix.map2deditor.tool;

import ca.fentatec.jdryad.Entity;
import ca.fentatec.jdryad.EntityManager;
import ca.fentatec.jdryad.Game;
import ca.fentatec.jdryad.input.ControllerBinder;
import ca.fentatec.jdryad.input.InputManager;
import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.utils.MathUtils;

import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.Map2DEditorTopComponent;
import com.weltelix.map2deditor.undoable.UpdateEntityUndoable;

import java.util.HashMap;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import net.java.games.input.Component;
import net.java.games.input.Controller;

import org.jbox2d.common.Vec2;
import org.openide.awt.UndoRedo;

/**
 * This tool moves the selected bodies while the user drags with the left button from one of
 * them. The bodies follow the cursor on the z plane of the most recently selected body. Dragging
 * a joint's anchor handle this way moves the anchor.
 * 
 */
public class TranslateTool extends Tool {

    // ============================================================================================
    //  Private fields
    // ============================================================================================

    private static int translateButtonID = -1;

    /**
     * The left button drags, and its binding ID stays -1 until a mouse is bound.
     */
    private final static ControllerBinder mouseBinder = new ControllerBinder() {

        // The binder and the button ID are static, so every TranslateTool shares one binding.
        @Override
        public boolean checkRequirementsOnInputChange() {
            return false;
        }

        @Override
        public boolean meetsRequirements(Controller controller) {
            // Any pointing controller qualifies: a mouse, a trackpad or a trackball.
            return (controller.getType() == Controller.Type.MOUSE
                    || controller.getType() == Controller.Type.TRACKPAD
                    || controller.getType() == Controller.Type.TRACKBALL);
        }

        @Override
        public void bind(Controller controller) {
            // This replaces the -1 initial value, so isPressed and isDown are asked about -1 until
            // a controller has been bound.
            translateButtonID = InputManager.getInstance().addInputBinding(this, 0,
                    "translateButton", controller, Component.Identifier.Button.LEFT);
        }
    };

    private final Map2DEditorTopComponent mapEditor;
    private final Game game;
    private final SelectTool selectTool;
    /** The cursor point of the last frame while a drag runs, or null when no drag runs. */
    private Vector3f lastPoint = null;
    /** Track entities that we have undoable edits for */
    private final HashMap<EditableEntity, UpdateEntityUndoable> undoableEntityMap =
            new HashMap<EditableEntity, UpdateEntityUndoable>();

    // ============================================================================================
    //  Constructors
    // ============================================================================================

    /**
     * Constructor.
     * @param mapEditor The MapEditor object
     * @param game The game
     * @param selectTool The SelectTool instance
     */
    public TranslateTool(Map2DEditorTopComponent mapEditor, Game game, SelectTool selectTool) {
        super(game.getRenderManager());
        this.mapEditor = mapEditor;
        this.game = game;
        this.selectTool = selectTool;
    }

    // --------------------------------------------------------------------------------------------
    // Implement Tool base
    // --------------------------------------------------------------------------------------------

    @Override
    public void activate() {
        InputManager.getInstance().addControllerBinder(mouseBinder);
    }

    @Override
    public void deactivate() {
        InputManager.getInstance().deregisterActions(mouseBinder);
        InputManager.getInstance().removeControllerBinder(mouseBinder);
        // A drag cut off by deactivation does not carry on when the tool is active again.
        lastPoint = null;
    }

    // --------------------------------------------------------------------------------------------
    // Game Logic
    // --------------------------------------------------------------------------------------------

    @Override
    public void update(double elapsedTime) {
        // cursorPoint needs this body's z, so nothing happens without it. A running drag then
        // neither moves nor ends.
        if (selectTool.getMostRecentlySelected() == null) {
            return;
        }

        // On a frame where isPressed holds, the branches below are skipped. That frame only sets
        // the start point and never moves bodies.
        if (InputManager.getInstance().isPressed(translateButtonID)) {
            // A drag starts only on a selected body; the select tool has already picked the body
            // under the cursor this frame.
            if (isCursorOnSelection()) {
                lastPoint = cursorPoint();
            }
        } else if (lastPoint != null && InputManager.getInstance().isDown(translateButtonID)) {
            Vector3f p = cursorPoint();
            // Only x and y count. With last point (1, 2) and cursor at (1.5, 2), the delta is
            // (0.5, 0), and every selected body moves 0.5 along x.
            Vec2 delta = new Vec2(p.x - lastPoint.x, p.y - lastPoint.y);

            // A frame without cursor movement changes nothing, so a click on a selected body does
            // not become an edit.
            if (delta.lengthSquared() > 0) {
                for (EditableEntity entity : selectTool.getSelected()) {
                    // All selected bodies take the same delta, so they keep their places relative
                    // to each other. The plane is still the one of the most recently selected
                    // body.
                    Vec2 newPosition = entity.getBody().getPosition().add(delta);
                    // Undo records are kept only while paused, one per entity for the whole drag.
                    // Each keeps its first state and updates the new values every frame.
                    if (game.isPaused()) {
                        // The record is made before the first setTransform of the drag, so its old
                        // values are the transform from before the drag.
                        if (!undoableEntityMap.containsKey(entity)) {
                            undoableEntityMap.put(entity, new UpdateEntityUndoable(entity));
                        }
                        // Only the position changes; the angle and scale are passed through as
                        // they are.
                        undoableEntityMap.get(entity).setNewValues(newPosition,
                                entity.getBody().getAngle(), entity.getScale());
                    }
                    // The body is woken so that the physics world picks up the new transform.
                    entity.getBody().setAwake(true);
                    entity.getBody().setTransform(newPosition, entity.getBody().getAngle());
                }
            }

            // The start point moves every frame, so each delta is the movement since the previous
            // frame and not since the press.
            lastPoint = p;
        } else if (lastPoint != null) {
            // The drag ends when the button is neither pressed nor down. If the game played for
            // the whole drag, the map is empty and no edit is posted.
            lastPoint = null;

            if (!undoableEntityMap.isEmpty()) {
                // On release, all entity edits become one compound edit, so one undo reverts the
                // whole drag.
                CompoundEdit compoundEdit = new CompoundEdit();
                for (UpdateEntityUndoable undoable : undoableEntityMap.values()) {
                    compoundEdit.addEdit(undoable);
                    // This writes the final transform back into each entity's properties.
                    undoable.getEntity().updateProperties();
                }
                // A CompoundEdit cannot be undone until end is called, so it is ended before the
                // event is posted. The undo/redo of the map editor must be an UndoRedo.Manager for
                // the cast that follows.
                compoundEdit.end();
                // Cleared so that the next drag starts fresh records instead of extending these
                // ones.
                undoableEntityMap.clear();
                ((UndoRedo.Manager) mapEditor.getUndoRedo()).undoableEditHappened(
                        new UndoableEditEvent(this, compoundEdit));
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Renderer
    // --------------------------------------------------------------------------------------------

    /**
     * The selection outline is drawn by the select tool, so there is nothing more to show.
     */
    public void render(Renderer r) {
    }

    // ============================================================================================
    //  Private Methods
    // ============================================================================================

    /**
     * The cursor's point on the z plane of the most recently selected body.
     */
    private Vector3f cursorPoint() {
        // The ray from the camera through the cursor meets the z plane of the most recently
        // selected body. The caller has already checked that this body is not null.
        return MathUtils.rayPointAtZ(game.getRenderManager().getCamera().screenSpaceToPosition(
                InputManager.getInstance().getCursorPosition()), game.getRenderManager().getCamera()
                .screenSpaceToRayDirection(InputManager.getInstance().getCursorPosition()),
                selectTool.getMostRecentlySelected().getZPos());
    }

    private boolean isCursorOnSelection() {
        // A one-element array lets the anonymous callback set the result.
        final boolean[] onSelection = {false};

        game.getEntityManager().rayTest(
                game.getRenderManager().getCamera().screenSpaceToPosition(InputManager.getInstance().getCursorPosition()),
                game.getRenderManager().getCamera().screenSpaceToRayDirection(InputManager.getInstance().getCursorPosition()),
                new EntityManager.RayTestCallback() {
            @Override
            public void handleIntersection(Entity e, Vector2f pointOfIntersection) {
                // This is ORed over every intersection, so a hit on any selected entity counts,
                // even behind an unselected one.
                onSelection[0] = onSelection[0] || selectTool.getSelected().contains(e);
            }
        });

        return onSelection[0];
    }
}
