package com.weltelix.map2deditor.undoable;

import com.weltelix.map2deditor.EditableEntity;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.vecmath.Vector2f;

import org.jbox2d.common.Vec2;

/**
 * Undo record of a change to an entity's body position, body angle and scale, such as a drag in
 * the view or a run of the simulation. The old values are taken when it is made; the new values
 * start equal to them and are set with setNewValues as the change goes on. Undo and redo put the
 * body at rest at the recorded transform and write it back into the entity's properties.
 */
public class UpdateEntityUndoable extends AbstractUndoableEdit {

    private final EditableEntity entity;
    private final Vec2 oldPosition;
    private final float oldAngle;
    private final Vector2f oldScale;
    private Vec2 newPosition;
    private float newAngle;
    private Vector2f newScale;

    /**
     * Records the entity's current body position, body angle and scale as the old values.
     * @param entity The entity that is about to change
     */
    public UpdateEntityUndoable(EditableEntity entity) {
        this.entity = entity;
        // The body's position vector is cloned so that the old value stays fixed as the body
        // moves.
        oldPosition = entity.getBody().getPosition().clone();
        oldAngle = entity.getBody().getAngle();
        oldScale = entity.getScale();
        // The new values start equal to the old ones. An edit that never gets setNewValues
        // therefore redoes to its starting state.
        setNewValues(oldPosition, oldAngle, oldScale);
    }

    /**
     * The values are copied, so the live body position can be passed.
     * @param position The new body position
     * @param angle The new body angle, in radians
     * @param scale The new scale
     */
    public final void setNewValues(Vec2 position, float angle, Vector2f scale) {
        newPosition = position.clone();
        newAngle = angle;
        newScale = new Vector2f(scale);
    }

    public EditableEntity getEntity() {
        return entity;
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        apply(oldPosition, oldAngle, oldScale);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        apply(newPosition, newAngle, newScale);
    }

    /**
     * The velocities are cleared, so a body put back after a run does not carry on moving when
     * play is pressed again.
     */
    private void apply(Vec2 position, float angle, Vector2f scale) {
        // The velocities are cleared before the transform is set.
        entity.getBody().setLinearVelocity(new Vec2());
        entity.getBody().setAngularVelocity(0f);
        // Copies are handed out, so undo and redo can be repeated with the recorded values
        // whatever the body or entity does with what it receives.
        entity.getBody().setTransform(position.clone(), angle);
        entity.setScale(new Vector2f(scale));
        entity.updateProperties();
    }
}
