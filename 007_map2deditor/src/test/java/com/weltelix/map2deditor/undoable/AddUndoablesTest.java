/*
 * Tests that the add edits for entities and joints put things into the map and that undo and redo
 * take them out and put them back. Each edit is posted to an UndoRedo.Manager before it is
 * applied, in the same order as the editor. The constructor gives every test a two-layer map, and
 * the front layer has a depth and a lock that the first test reads back from the renderable. The
 * joint test builds on entities added through the same helper, so undoing the joint is shown to
 * leave those entities in place.
 */
package com.weltelix.map2deditor.undoable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weltelix.map2ddata.Layer;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.Game;
import com.weltelix.map2deditor.model.DistanceJointProxy;
import com.weltelix.map2deditor.model.EntityProxy;
import com.weltelix.map2deditor.model.EntityRenderable;

import javax.swing.event.UndoableEditEvent;
import javax.vecmath.Vector2f;

import org.junit.Test;
import org.openide.awt.UndoRedo;

/**
 * The add edits as the editor makes them: registered with the undo manager, then applied. Entity
 * renderables build GL models, so these tests need a display.
 */
public class AddUndoablesTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own game, manager
     * and map.
     */
    private final Game game = new Game(null);
    private final UndoRedo.Manager undoRedo = new UndoRedo.Manager();
    private final Map2D map = new Map2D("map");
    private final Layer back = new Layer("back");
    private final Layer front = new Layer("front");

    /**
     * The front layer's position 3 and locked flag are what the first test expects as the
     * renderable's z position and lock state.
     */
    public AddUndoablesTest() {
        map.addLayer(back);
        map.addLayer(front);
        front.setProperty("position", 3f);
        front.setProperty("locked", true);
    }

    /**
     * Posts the edit before calling addEntity on it, so a later undo() on the manager reaches this
     * edit. The proxy is returned so the test can check its layer and renderable.
     */
    private EntityProxy addEntity(String name, Layer layer) {
        EntityProxy entity = new EntityProxy(name);
        AddEntityUndoable undoable = new AddEntityUndoable(game, entity, layer, map);
        undoRedo.undoableEditHappened(new UndoableEditEvent(this, undoable));
        undoable.addEntity();
        return entity;
    }

    @Test
    public void addedEntityTakesItsLayerAndUndoRedoFollow() {
        EntityProxy entity = addEntity("rock", front);

        assertTrue(front.getEntities().contains(entity));
        EntityRenderable renderable = entity.getEntityRenderable();
        assertEquals(3f, renderable.getZPos(), 0f);
        assertTrue(renderable.isLocked());
        // The body is checked for activity only after the entity manager has handled registration.
        game.getEntityManager().handleRegistration();
        assertTrue(renderable.getBody().isActive());

        // Undo takes the entity out of the layer and leaves it with no renderable.
        undoRedo.undo();
        assertFalse(front.getEntities().contains(entity));
        assertNull(entity.getEntityRenderable());

        undoRedo.redo();
        assertTrue(front.getEntities().contains(entity));
        // Redo builds a new renderable object, not the one from before undo, yet it takes the
        // layer's depth of 3 again.
        assertNotSame(renderable, entity.getEntityRenderable());
        assertEquals(3f, entity.getEntityRenderable().getZPos(), 0f);
    }

    @Test
    public void addedJointIsListedUnderBothEntitiesUntilUndone() {
        EntityProxy a = addEntity("a", back);
        EntityProxy b = addEntity("b", front);
        // b gets a position of its own before the joint between a and b is made.
        b.setProperty("position", new Vector2f(3f, 4f));
        DistanceJointProxy joint = new DistanceJointProxy("rope");
        joint.setEntityA(a);
        joint.setEntityB(b);

        // The edit is given only the joint, which names both entities, and it is posted before
        // addJoint like the entity edits.
        AddJointUndoable undoable = new AddJointUndoable(game, joint);
        undoRedo.undoableEditHappened(new UndoableEditEvent(this, undoable));
        undoable.addJoint();

        assertTrue(a.getJoints().contains(joint));
        assertTrue(b.getJoints().contains(joint));
        assertNotNull(joint.getJointRenderable());

        undoRedo.undo();
        assertTrue(a.getJoints().isEmpty());
        assertTrue(b.getJoints().isEmpty());
        assertNull(joint.getJointRenderable());
        // The entities stay; only the joint was undone.
        assertTrue(back.getEntities().contains(a));

        // Redo lists the joint under both entities again and gives it a renderable once more.
        undoRedo.redo();
        assertTrue(a.getJoints().contains(joint));
        assertTrue(b.getJoints().contains(joint));
        assertNotNull(joint.getJointRenderable());
    }
}
