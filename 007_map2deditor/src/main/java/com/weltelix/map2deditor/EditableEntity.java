package com.weltelix.map2deditor;

import ca.fentatec.jdryad.Entity;

import javax.vecmath.Vector2f;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.BodyType;
import org.openide.nodes.Node;

/**
 * Base class of everything the map editor draws and lets the user pick: entities, cameras, joints
 * and their handles. The transform lives in the physics body, so position and angle are read from
 * and written to the body.
 */
public abstract class EditableEntity extends Entity {

    /**
     * Everything is selectable and unlocked until told otherwise.
     */
    private boolean selectable = true;
    private boolean locked = false;

    /**
     * Constructor.
     *
     * @param game the editor game this entity belongs to
     */
    public EditableEntity(Game game) {
        super(game);
    }

    /**
     * @return the editor game this entity belongs to
     */
    @Override
    public Game getGame() {
        // The constructor accepts only a Game, so this cast holds.
        return (Game) super.getGame();
    }

    /**
     * @return the node that shows this entity's properties, or null for none
     */
    public abstract Node getNode();

    /**
     * Writes the body's state back into the data this entity represents. Does nothing by default.
     */
    public void updateProperties() {
    }

    /**
     * @return a copy of the body position, so changing it does not move the body
     */
    public Vector2f getPosition() {
        Vec2 position = getBody().getPosition();
        // A new vector, so callers cannot move the body by changing the result.
        return new Vector2f(position.x, position.y);
    }

    /**
     * Moves the body, keeping its angle.
     *
     * @param position the new position
     */
    public void setPosition(Vector2f position) {
        // setTransform sets position and angle together, so the current angle is passed to keep
        // the rotation.
        getBody().setTransform(new Vec2(position.x, position.y), getBody().getAngle());
    }

    /**
     * @return the body angle in radians
     */
    public float getAngle() {
        return getBody().getAngle();
    }

    /**
     * Turns the body, keeping its position.
     *
     * @param angle the new angle in radians
     */
    public void setAngle(float angle) {
        // The current position is passed back so that only the rotation changes.
        getBody().setTransform(getBody().getPosition(), angle);
    }

    /**
     * Goes through getAngle, so subclasses that adjust the angle are followed.
     *
     * @return the angle in degrees
     */
    public float getAngleInDegrees() {
        // An angle of π/2 radians gives 90 degrees.
        return (float) Math.toDegrees(getAngle());
    }

    /**
     * Goes through setAngle, so subclasses that adjust the angle are followed.
     *
     * @param angleInDegrees the new angle in degrees
     */
    public void setAngleInDegrees(float angleInDegrees) {
        setAngle((float) Math.toRadians(angleInDegrees));
    }

    /**
     * Sets the body type from its stored name: "dynamic" or "kinematic"; any other value, null
     * included, gives a static body, which is the entity default.
     *
     * @param bodyType the body type name
     */
    public void setBodyType(String bodyType) {
        // Names are matched ignoring case, so "Dynamic" and "KINEMATIC" are accepted.
        if ("dynamic".equalsIgnoreCase(bodyType)) {
            getBody().setType(BodyType.DYNAMIC);
        } else if ("kinematic".equalsIgnoreCase(bodyType)) {
            getBody().setType(BodyType.KINEMATIC);
        } else {
            getBody().setType(BodyType.STATIC);
        }
    }

    /**
     * @return true when the select tool may pick this entity
     */
    public boolean isSelectable() {
        return selectable;
    }

    /**
     * @param selectable whether the select tool may pick this entity
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * @return true when this entity's layer is locked, so it cannot be picked in the view
     */
    public boolean isLocked() {
        // Independent of selectable: an entity can be selectable and still locked by its layer.
        return locked;
    }

    /**
     * @param locked whether this entity's layer is locked
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
