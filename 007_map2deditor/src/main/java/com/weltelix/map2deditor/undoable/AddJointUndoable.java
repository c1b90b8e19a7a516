package com.weltelix.map2deditor.undoable;

import com.weltelix.entitydata.Joint;
import com.weltelix.map2deditor.Game;
import com.weltelix.map2deditor.model.JointProxy;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Adds a joint between its two entities and to the game. The joint's entities A and B must be set
 * before the edit is made. Callers register the edit first and then call addJoint, which redo
 * repeats.
 */
public class AddJointUndoable extends AbstractUndoableEdit {

    private final Game game;
    private final JointProxy jointProxy;

    public AddJointUndoable(Game game, JointProxy jointProxy) {
        this.game = game;
        this.jointProxy = jointProxy;
    }

    /**
     * The joint is listed under both entities before the game builds its renderable, which needs
     * both entity bodies.
     */
    public void addJoint() {
        // The proxy must also be a Joint; any other proxy fails here with a ClassCastException.
        Joint joint = (Joint) jointProxy;
        joint.getEntityA().addJoint(joint);
        joint.getEntityB().addJoint(joint);
        game.addJoint(jointProxy);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        addJoint();
    }

    /**
     * The joint leaves the game before it is detached from either entity, as a deleted joint does.
     */
    @Override
    public void undo() throws CannotUndoException {
        // super.undo throws before anything changes, so a refused undo leaves the joint in the
        // game and on both entities.
        super.undo();
        Joint joint = (Joint) jointProxy;
        game.removeJoint(jointProxy);
        joint.getEntityA().removeJoint(joint);
        joint.getEntityB().removeJoint(joint);
    }

}
