/*
 * Rotates the body of every selected entity around its own position while R is held, by the angle
 * the cursor sweeps around the most recently selected entity. update compares the cursor's
 * direction from that entity with its direction on the previous frame and adds the difference to
 * each selected body's angle. While the game is paused, update keeps one UpdateEntityUndoable per
 * touched entity. When R is released, it bundles them into one CompoundEdit and sends it to the
 * editor's undo manager. render draws a red line from that entity to the cursor while R is down.
 */
package com.weltelix.map2deditor.tool;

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
import javax.vecmath.Vector3f;

import net.java.games.input.Component;
import net.java.games.input.Controller;

import org.openide.awt.UndoRedo;

/**
 * This tool rotates the selected bodies around their centers while the user holds the
 * rotation key and moves the cursor around the most recently selected body.
 * 
 */
public class RotateTool extends Tool {
    
    // --------------------------------------------------------------------------------------------
    // Public Static Constants
    // --------------------------------------------------------------------------------------------

    public static Vector3f ROTATE_LINE_COLOR = new Vector3f(1.0f, 0.0f, 0.0f);
    
    // ============================================================================================
    //  Private fields
    // ============================================================================================

    private static int rotationModifierID = -1;
    
    /**
     * Binds R as rotationModifier on any keyboard; the static ID stays -1 until bind runs.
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
            rotationModifierID = InputManager.getInstance().addInputBinding(this, 0,
                    "rotationModifier", controller, Component.Identifier.Key.R);
        }
    };

    private final Map2DEditorTopComponent mapEditor;
    private final Game game;
    private final SelectTool selectTool;
    /**
     * Cursor offset from the pivot body on the previous frame; null when no rotation is in
     * progress.
     */
    private Vector3f startPos = null;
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
    public RotateTool(Map2DEditorTopComponent mapEditor, Game game, SelectTool selectTool) {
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
        InputManager.getInstance().addControllerBinder(keyboardBinder);
    }
    
    @Override
    public void deactivate() {
        // The action is deregistered before the binder is removed, undoing what activate added.
        InputManager.getInstance().deregisterActions(keyboardBinder);
        InputManager.getInstance().removeControllerBinder(keyboardBinder);
    }
    
    // --------------------------------------------------------------------------------------------
    // Game Logic
    // --------------------------------------------------------------------------------------------

    @Override
    public void update(double elapsedTime) {
        // Without a most recently selected entity there is no pivot, so nothing happens, and that
        // includes the release handling below.
        if (selectTool.getMostRecentlySelected() == null) {
            return;
        }

        Vector3f p = null;
        if (InputManager.getInstance().isDown(rotationModifierID)) {
            // The cursor ray meets the plane at the pivot entity's z; subtracting the pivot body's
            // position makes p relative to the pivot.
            p = MathUtils.rayPointAtZ(game.getRenderManager().getCamera().screenSpaceToPosition(
                    InputManager.getInstance().getCursorPosition()), game.getRenderManager().getCamera()
                    .screenSpaceToRayDirection(InputManager.getInstance().getCursorPosition()),
                    selectTool.getMostRecentlySelected().getZPos());
            p.x -= selectTool.getMostRecentlySelected().getBody().getPosition().x;
            p.y -= selectTool.getMostRecentlySelected().getBody().getPosition().y;

            // startPos is reset on the press frame, or whenever it is null, so the first delta is
            // zero and the bodies do not jump. This press check also covers a startPos left over
            // from an unpaused drag, which the release branch does not clear.
            if (InputManager.getInstance().isPressed(rotationModifierID) || startPos == null) {
                startPos = p;
            }

            for (EditableEntity entity : selectTool.getSelected()) {
                // atan2 is called as (x, y), which measures the angle from the +y axis clockwise,
                // so start minus current gives the counter-clockwise sweep. Example: start (0, 1)
                // gives 0 and current (-1, 0) gives -pi/2, so each body turns by +pi/2. Crossing
                // the negative y axis produces a jump of 2pi, which leaves the orientation
                // unchanged.
                float newAngle = entity.getBody().getAngle()
                        + (float) (Math.atan2(startPos.x, startPos.y) - Math.atan2(p.x, p.y));
                // Undo data is collected only while the game is paused; while it runs, the
                // rotation is applied with no record.
                if (game.isPaused()) {
                    // One undoable per entity for the whole drag, created before this frame's
                    // setTransform on that entity; later frames only overwrite its new values.
                    if (!undoableEntityMap.containsKey(entity)) {
                        undoableEntityMap.put(entity, new UpdateEntityUndoable(entity));
                    }
                    undoableEntityMap.get(entity).setNewValues(
                            entity.getBody().getPosition(), newAngle,
                            entity.getScale());
                }
                // The position is passed back unchanged, so each body rotates in place around its
                // own position, not around the pivot.
                entity.getBody().setAwake(true);
                entity.getBody().setTransform(entity.getBody().getPosition(), newAngle);
            }

            // Storing p makes the next frame's delta incremental rather than measured from the
            // press.
            startPos = p;
        } else if (InputManager.getInstance().isReleased(rotationModifierID) && !undoableEntityMap.isEmpty()) {
            // On release, all recorded undoables go into one CompoundEdit so a single undo reverts
            // the whole rotation, and each entity refreshes its properties.
            CompoundEdit compoundEdit = new CompoundEdit();
            for (UpdateEntityUndoable undoable : undoableEntityMap.values()) {
                compoundEdit.addEdit(undoable);
                undoable.getEntity().updateProperties();
            }
            // end closes the compound edit before it is posted, and clearing the map lets the next
            // drag create fresh undoables.
            compoundEdit.end();
            undoableEntityMap.clear();
            // Resetting startPos lets the next press start fresh. The cast that follows requires
            // getUndoRedo to return an UndoRedo.Manager, and this tool is the event source.
            startPos = null;
            ((UndoRedo.Manager) mapEditor.getUndoRedo()).undoableEditHappened(
                    new UndoableEditEvent(this, compoundEdit));
        }
    }

    // --------------------------------------------------------------------------------------------
    // Renderer
    // --------------------------------------------------------------------------------------------

    public void render(Renderer r) {
        // The line is drawn only while the renderer has focus, R is held and a pivot exists. It
        // runs from the pivot body at its z to the cursor projected onto that same plane, in
        // ROTATE_LINE_COLOR at full alpha.
        if (game.getRenderManager().getRenderer().hasFocus()
                && InputManager.getInstance().isDown(rotationModifierID)
                && selectTool.getMostRecentlySelected() != null) {
            r.renderLine(new Vector3f(selectTool.getMostRecentlySelected().getBody().getPosition().x,
                    selectTool.getMostRecentlySelected().getBody().getPosition().y, selectTool
                            .getMostRecentlySelected().getZPos()),
                    MathUtils.rayPointAtZ(game.getRenderManager().getCamera()
                            .screenSpaceToPosition(InputManager.getInstance().getCursorPosition()),
                            game.getRenderManager().getCamera()
                                    .screenSpaceToRayDirection(InputManager.getInstance().getCursorPosition()),
                            selectTool.getMostRecentlySelected().getZPos()), 1.0f, ROTATE_LINE_COLOR, 1.0f);
        }
    }
    
}
