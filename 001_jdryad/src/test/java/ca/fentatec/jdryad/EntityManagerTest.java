/*
 * Checks the entity manager of a game with gravity (0, -10). Registrations and removals are only
 * queued, and they take effect when handleRegistration runs, either directly or through an
 * unpaused game update. Each test collects the visible entities through performOnAllEntities, so
 * the list order shows the order in which the manager visits them. The checks reach into the
 * physics world and the render manager. They expect registration to activate a body and add a
 * renderable, and removal to drop both.
 */
package ca.fentatec.jdryad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.jbox2d.common.Vec2;
import org.junit.Test;

public class EntityManagerTest {

    private final Game game = new Game(new Vec2(0, -10)) {};
    private final EntityManager manager = game.getEntityManager();

    /**
     * Returns a new snapshot on each call, in the order performOnAllEntities visits the entities,
     * so earlier snapshots never change.
     */
    private List<Entity> entities() {
        final List<Entity> list = new ArrayList<Entity>();
        manager.performOnAllEntities(new EntityManager.EntityProcedure() {
            @Override
            public void doProcedure(Entity e) {
                list.add(e);
            }
        });
        return list;
    }

    @Test
    public void registrationIsQueuedAndKeepsOrder() {
        Entity a = new Entity(game), b = new Entity(game), c = new Entity(game);
        // The entities are registered out of creation order, so the later assertion shows that the
        // queue keeps call order rather than creation order.
        manager.registerEntity(c);
        manager.registerEntity(a);
        manager.registerEntity(b);
        // Nothing is visible before handleRegistration runs, because registration is only queued.
        assertTrue(entities().isEmpty());

        manager.handleRegistration();
        assertEquals(Arrays.asList(c, a, b), entities());
        assertTrue(a.getBody().isActive());
        // Three entities give three renderables, so the test expects each registered entity to add
        // exactly one.
        assertEquals(3, game.getRenderManager().countNumRenderables());
    }

    @Test
    public void removalDisposesAndLastRequestWins() {
        Entity a = new Entity(game), b = new Entity(game);
        manager.registerEntity(a);
        manager.registerEntity(b);
        manager.handleRegistration();

        // Within one flush, b is deregistered and then registered again, and the later request is
        // expected to win; a is removed for good.
        manager.removeEntity(a);
        manager.deregisterEntity(b);
        manager.registerEntity(b);
        manager.handleRegistration();

        assertEquals(Arrays.asList(b), entities());
        // Only one body is left, so removing a is expected to destroy its physics body, not just
        // deactivate it.
        assertEquals(1, game.getPhysicsWorld().getBodyCount());
        assertEquals(1, game.getRenderManager().countNumRenderables());

        // The same rule holds after removeEntity: a re-registration queued after it in the same
        // flush keeps b and its single body.
        manager.removeEntity(b);
        manager.registerEntity(b);
        manager.handleRegistration();
        assertEquals(Arrays.asList(b), entities());
        assertEquals(1, game.getPhysicsWorld().getBodyCount());

        // Deregistration alone, unlike removal, is expected to leave b holding a body that is now
        // inactive.
        manager.deregisterEntity(b);
        manager.handleRegistration();
        assertTrue(entities().isEmpty());
        assertFalse(b.getBody().isActive());
    }

    @Test
    public void rayTestHitsWhereTheRayMeetsTheEntityPlane() {
        Entity a = new Entity(game);
        a.getBody().setTransform(new Vec2(5, 0), 0);
        manager.registerEntity(a);
        manager.handleRegistration();
        final List<Entity> hits = new ArrayList<Entity>();
        // The test expects the entity plane at z = 0. The ray starts at z = 10 and falls 1 per
        // step, so it reaches the plane at t = 10. There x = 0 + 0.5 * 10 = 5, which is exactly
        // where the body was placed.
        manager.rayTest(new Vector3f(0, 0, 10), new Vector3f(0.5f, 0, -1), new EntityManager.RayTestCallback() {
            @Override
            public void handleIntersection(Entity e, Vector2f pointOfIntersection) {
                hits.add(e);
                assertEquals(5f, pointOfIntersection.x, 1e-4f);
            }
        });
        assertEquals(Arrays.asList(a), hits);
    }

    @Test
    public void pausedGameDoesNotAdvance() {
        Entity a = new Entity(game);
        manager.registerEntity(a);
        // While the game is paused, update is expected to skip the registration flush, so the
        // queued entity stays invisible.
        game.setPaused(true);
        game.update(0.1);
        assertTrue(entities().isEmpty());

        game.setPaused(false);
        // Once unpaused, a single update flushes the queue without an explicit handleRegistration
        // call.
        game.update(0.1);
        assertEquals(Arrays.asList(a), entities());
    }
}
