package com.weltelix.map2deditor.undoable;

import com.weltelix.map2ddata.Layer;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.Game;
import com.weltelix.map2deditor.model.EntityProxy;
import com.weltelix.projectdata.PropertyUtils;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Adds an entity to a layer of the map and to the game. Callers register the edit first and then
 * call addEntity, which redo repeats.
 */
public class AddEntityUndoable extends AbstractUndoableEdit {

    private final Game game;
    private final EntityProxy entity;
    private final Layer layer;
    private final Map2D map;

    public AddEntityUndoable(Game game, EntityProxy entity, Layer layer, Map2D map) {
        this.game = game;
        this.entity = entity;
        this.layer = layer;
        this.map = map;
    }

    /**
     * The entity joins the layer first and then the game, taking the layer's z position, index
     * and visible/locked flags, as a deleted entity does when its delete is undone.
     */
    public void addEntity() {
        layer.addEntity(entity);
        // The layer's "position" gives z and its index in the map gives the layer number. For
        // example, the second layer with position 2 gives z 2 and layer 1. "visible" defaults to
        // true when unset.
        game.addEntity(entity, PropertyUtils.getPropertyFloat(layer, "position"), map.getLayers().indexOf(layer), PropertyUtils.getPropertyBoolean(layer, "visible", true), PropertyUtils.getPropertyBoolean(layer, "locked"));
    }

    @Override
    public void redo() throws CannotRedoException {
        // super.redo throws CannotRedoException before anything changes if the edit cannot be
        // redone.
        super.redo();
        addEntity();
    }

    /**
     * The entity leaves the game before the layer, the reverse of addEntity.
     */
    @Override
    public void undo() throws CannotUndoException {
        // super.undo throws CannotUndoException before anything changes if the edit cannot be
        // undone.
        super.undo();
        game.removeEntity(entity);
        layer.removeEntity(entity);
    }

}
