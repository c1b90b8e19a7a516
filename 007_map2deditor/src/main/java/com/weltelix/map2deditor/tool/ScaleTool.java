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
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import net.java.games.input.Component;
import net.java.games.input.Controller;

import org.openide.awt.UndoRedo;

/**
 * This tool scales the selected bodies while the user holds the scale key and moves the cursor
 * towards or away from the most recently selected body: the scale follows the cursor's distance
 * from that body's centre.
 * 
 */
public class ScaleTool extends Tool {
    
    // --------------------------------------------------------------------------------------------
    // Public Static Constants
    // --------------------------------------------------------------------------------------------

    public static Vector3f SCALE_LINE_COLOR = new Vector3f(0.0f, 0.0f, 1.0f);
    
    // ============================================================================================
    //  Private fields
    // ============================================================================================

    private static int scaleModifierID = -1;
    
    /**
     * The S key is held to scale, and its binding ID stays -1 until a keyboard is bound.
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
            // The ID is static, so all scale tools share it and the last keyboard bound sets it.
            scaleModifierID = InputManager.getInstance().addInputBinding(this, 0,
                    "scaleModifier", controller, Component.Identifier.Key.S);
        }
    };

    private final Map2DEditorTopComponent mapEditor;
    private final Game game;
    private final SelectTool selectTool;
    /**
     * Null means no reference point yet, so the next frame with S held sets one.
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
    public ScaleTool(Map2DEditorTopComponent mapEditor, Game game, SelectTool selectTool) {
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
        InputManager.getInstance().deregisterActions(keyboardBinder);
        InputManager.getInstance().removeControllerBinder(keyboardBinder);
    }
    
    // --------------------------------------------------------------------------------------------
    // Game Logic
    // --------------------------------------------------------------------------------------------

    @Override
    public void update(double elapsedTime) {
        // Scaling follows the cursor around the most recently selected body only, and nothing
        // happens with no selection.
        if (selectTool.getMostRecentlySelected() == null) {
            return;
        }

        Vector3f p = null;
        if (InputManager.getInstance().isDown(scaleModifierID)) {
            // The cursor ray is cut by the plane at the anchor body's z.
            p = MathUtils.rayPointAtZ(game.getRenderManager().getCamera().screenSpaceToPosition(
                    InputManager.getInstance().getCursorPosition()), game.getRenderManager().getCamera()
                    .screenSpaceToRayDirection(InputManager.getInstance().getCursorPosition()),
                    selectTool.getMostRecentlySelected().getZPos());
            // p becomes the cursor's position relative to the anchor body's centre, on the
            // anchor's z plane.
            p.x -= selectTool.getMostRecentlySelected().getBody().getPosition().x;
            p.y -= selectTool.getMostRecentlySelected().getBody().getPosition().y;
            // With z at zero the lengths below are distances in the x-y plane only.
            p.z = 0;

            if (InputManager.getInstance().isPressed(scaleModifierID) || startPos == null) {
                // Resetting the start on the press frame makes the first factor one.
                startPos = p;
            }

            // The factor is the change in the cursor's distance from the anchor since last frame,
            // so moving twice as far out doubles the scale. A cursor right on the centre gives no
            // factor and leaves the scale.
            if (startPos.length() > 0 && p.length() > 0) {
                // For example, a previous distance of 2 and a current one of 3 give 1.5, turning a
                // scale of (1, 2) into (1.5, 3).
                float factor = p.length() / startPos.length();

                for (EditableEntity entity : selectTool.getSelected()) {
                    Vector2f newScale = entity.getScale();
                    newScale.scale(factor);
                    // Undo records are kept only while paused, one per entity for the whole
                    // gesture. Each keeps its first state and updates the new values every frame.
                    if (game.isPaused()) {
                        if (!undoableEntityMap.containsKey(entity)) {
                            undoableEntityMap.put(entity, new UpdateEntityUndoable(entity));
                        }
                        // Position and angle are recorded as they are; only the scale changes in
                        // this gesture.
                        undoableEntityMap.get(entity).setNewValues(entity.getBody().getPosition(),
                                entity.getBody().getAngle(), newScale);
                    }
                    // The scale is applied whether or not the game is paused; only the undo record
                    // depends on pausing.
                    entity.setScale(newScale);
                }

                // Factors accumulate frame by frame, so the reference moves to the current cursor
                // point.
                startPos = p;
            }
        } else if (InputManager.getInstance().isReleased(scaleModifierID) && !undoableEntityMap.isEmpty()) {
            // On release, all entity edits become one compound edit, so one undo reverts the whole
            // scaling. The map is cleared before the next gesture.
            CompoundEdit compoundEdit = new CompoundEdit();
            // Each entity has exactly one record here, so each appears once in the compound edit.
            for (UpdateEntityUndoable undoable : undoableEntityMap.values()) {
                compoundEdit.addEdit(undoable);
                // This writes the final scale back into each entity's properties.
                undoable.getEntity().updateProperties();
            }
            // The compound edit must be ended before it is handed over, since until then it cannot
            // be undone as a unit.
            compoundEdit.end();
            undoableEntityMap.clear();
            // If no records were kept, this reset is skipped and the next press frame resets the
            // start instead.
            startPos = null;
            ((UndoRedo.Manager) mapEditor.getUndoRedo()).undoableEditHappened(
                    new UndoableEditEvent(this, compoundEdit));
        }
    }

    // --------------------------------------------------------------------------------------------
    // Renderer
    // --------------------------------------------------------------------------------------------

    public void render(Renderer r) {
        // The guide line from the anchor body to the cursor is shown only while the canvas has
        // focus and S is held.
        if (game.getRenderManager().getRenderer().hasFocus()
                && InputManager.getInstance().isDown(scaleModifierID)
                && selectTool.getMostRecentlySelected() != null) {
            // The line runs from the anchor's centre to the cursor point on the anchor's plane,
            // with thickness 1.
            r.renderLine(new Vector3f(selectTool.getMostRecentlySelected().getBody().getPosition().x,
                    selectTool.getMostRecentlySelected().getBody().getPosition().y, selectTool
                            .getMostRecentlySelected().getZPos()),
                    MathUtils.rayPointAtZ(game.getRenderManager().getCamera()
                            .screenSpaceToPosition(InputManager.getInstance().getCursorPosition()),
                            game.getRenderManager().getCamera()
                                    .screenSpaceToRayDirection(InputManager.getInstance().getCursorPosition()),
                            selectTool.getMostRecentlySelected().getZPos()), 1.0f, SCALE_LINE_COLOR, 1.0f);
        }
    }
    
}
