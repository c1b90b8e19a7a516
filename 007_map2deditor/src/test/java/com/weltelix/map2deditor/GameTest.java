/*
 * Runs the editor's Game against a small map built in the constructor: one camera, a static ground
 * on a back layer, and two dynamic bodies on a locked front layer, linked by a distance joint and
 * a weld joint. JUnit 4 makes a new instance for each test, so every test starts from fresh data
 * and a fresh game. Each test first calls setContent to build the view from the map, then drives
 * frames with update and checks the entity manager, the physics world and the bodies.
 */
package com.weltelix.map2deditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.fentatec.jdryad.Entity;
import ca.fentatec.jdryad.EntityManager;

import com.weltelix.entitydata.xml.EntityDefXMLParser;
import com.weltelix.entityexplorer.api.EntityExplorer;
import com.weltelix.map2ddata.Layer;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.model.CameraProxy;
import com.weltelix.map2deditor.model.CameraRenderable;
import com.weltelix.map2deditor.model.DistanceJointProxy;
import com.weltelix.map2deditor.model.DistanceJointRenderable;
import com.weltelix.map2deditor.model.EntityProxy;
import com.weltelix.map2deditor.model.WeldJointProxy;
import com.weltelix.map2deditor.model.WeldJointRenderable;
import com.weltelix.projectexplorer.api.SMEDProject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.jbox2d.common.Vec2;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.ProjectManager;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

/**
 * The game behind the map view: building the view's content from a map, and updating it paused
 * (editing) and playing. Needs a display for GL.
 */
public class GameTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Game game = new Game(null);
    private final Map2D map = new Map2D("level");
    private final CameraProxy camera = new CameraProxy("cam");
    /**
     * Ground starts at (0, -5) and is static, so it must still be there after the playing test's
     * steps.
     */
    private final EntityProxy ground = entity("ground", 0, -5, "static");
    private final EntityProxy box = entity("box", -2, 2, "dynamic");
    private final EntityProxy ball = entity("ball", 2, 2, "dynamic");
    private final DistanceJointProxy rope = new DistanceJointProxy("rope");
    private final WeldJointProxy glue = new WeldJointProxy("glue");

    public GameTest() {
        // A downward gravity of 10 is what makes the dynamic ball fall once play starts, and
        // setContent copies it into the physics world.
        map.setProperty("gravity", new Vector2f(0, -10));
        map.addCamera(camera);
        Layer back = new Layer("back");
        // A layer's position becomes the z position of its entities, so the box on the front layer
        // ends up at z 2.
        back.setProperty("position", -1f);
        back.addEntity(ground);
        Layer front = new Layer("front");
        front.setProperty("position", 2f);
        front.setProperty("locked", true);
        front.addEntity(box);
        front.addEntity(ball);
        // Layer order gives the layer index: back is added first and gets 0, front gets 1.
        map.addLayer(back);
        map.addLayer(front);
        // Both joints include the box, so moving the box also moves the rope's anchor handle on
        // it.
        join(rope, box, ball);
        join(glue, box, ground);
        // This must come after every setProperty call above, so that all their events are
        // delivered first.
        flushEvents();
    }

    /**
     * Property events of the map data are delivered on the UI thread, as the editor runs there;
     * this waits until those of the setup are in, so they do not reach a body while it steps.
     */
    private static void flushEvents() {
        try {
            // The event queue is first in, first out, so once this empty task has run, every event
            // queued before it has been handled.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (Exception ex) {
            // Wraps the checked interrupt and invocation exceptions so the constructor can call
            // this without declaring them.
            throw new IllegalStateException(ex);
        }
    }

    private static EntityProxy entity(String name, float x, float y, String bodyType) {
        EntityProxy entity = new EntityProxy(name);
        entity.setProperty("position", new Vector2f(x, y));
        entity.setProperty("bodyType", bodyType);
        return entity;
    }

    /** Joints are listed under both their entities, as the map file reader leaves them. */
    private static void join(com.weltelix.entitydata.Joint joint, EntityProxy a, EntityProxy b) {
        joint.setEntityA(a);
        joint.setEntityB(b);
        a.addJoint(joint);
        b.addJoint(joint);
    }

    /**
     * Gathers every entity the entity manager holds, so tests can count them and check membership.
     */
    private List<Entity> entities() {
        final List<Entity> list = new ArrayList<Entity>();
        game.getEntityManager().performOnAllEntities(new EntityManager.EntityProcedure() {
            @Override
            public void doProcedure(Entity e) {
                list.add(e);
            }
        });
        return list;
    }

    @Test
    public void setContentBuildsTheViewOfCamerasEntitiesAndJoints() {
        // The x and y of this vector become the main camera's body position, and z becomes its z
        // position, as the asserts below check.
        game.setContent(null, map, new Vector3f(1, 2, 30));
        game.setPaused(true);
        game.update(0.01);

        // camera, three entities, two joints built once each, two distance anchor handles
        assertEquals(8, entities().size());
        assertTrue(entities().contains(camera.getCameraRenderable()));
        assertTrue(rope.getJointRenderable() instanceof DistanceJointRenderable);
        assertTrue(glue.getJointRenderable() instanceof WeldJointRenderable);
        // Only the two joints from the map live in the physics world; the anchor handles are
        // entities, not physics joints.
        assertEquals(2, game.getPhysicsWorld().getJointCount());

        assertEquals(1, box.getEntityRenderable().getLayer());
        assertEquals(2f, box.getEntityRenderable().getZPos(), 0f);
        assertTrue(box.getEntityRenderable().isLocked());
        assertEquals(0, ground.getEntityRenderable().getLayer());
        assertFalse(ground.getEntityRenderable().isLocked());
        assertEquals(new Vec2(-2, 2), box.getEntityRenderable().getBody().getPosition());

        assertEquals(new Vec2(1, 2), game.getMainCamera().getBody().getPosition());
        assertEquals(30f, game.getMainCamera().getZPos(), 0f);
        assertEquals(new Vec2(0, -10), game.getPhysicsWorld().getGravity());
        assertSame(game.getMainCamera(), game.getRenderManager().getCamera());
    }

    @Test
    public void pausedUpdateKeepsEditingAliveWithoutPhysics() {
        game.setContent(null, map, null);
        game.setPaused(true);
        final boolean[] ran = {false};
        // A runnable registered on the runner is run by a paused update, which the flag records.
        game.getRunner().registerRunnable(new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        });
        game.update(0.1);
        assertTrue(ran[0]);
        assertTrue(game.wasLastPaused());

        // A body moved while editing is carried by nothing but the editor: it stays where it is
        // put, and the rope's anchor handle follows it.
        box.getEntityRenderable().getBody().setTransform(new Vec2(-3, 4), 0);
        game.update(0.1);
        game.update(0.1);
        assertEquals(new Vec2(-3, 4), box.getEntityRenderable().getBody().getPosition());
        EditableEntity handle = rope.getJointAnchorRenderable(box.getEntityRenderable());
        assertEquals(new Vec2(-3, 4), handle.getBody().getPosition());
    }

    @Test
    public void playingUpdateStepsPhysics() {
        game.setContent(null, map, null);
        game.setPaused(true);
        game.update(0.1);
        // Ten frames of 0.05 seconds give half a second of play, which is enough for the ball,
        // starting at y 2, to fall.
        game.setPaused(false);
        for (int i = 0; i < 10; i++) {
            game.update(0.05);
        }
        assertFalse(game.wasLastPaused());
        assertTrue(ball.getEntityRenderable().getBody().getPosition().y < 2);
        assertEquals(new Vec2(0, -5), ground.getEntityRenderable().getBody().getPosition());
    }

    @Test
    public void removedEntityComesBackAsANewRenderable() {
        game.setContent(null, map, null);
        game.update(0.01);
        // Both joints are removed before the ball, which leaves the physics world with no joints.
        game.removeJoint(rope);
        game.removeJoint(glue);
        Entity old = ball.getEntityRenderable();
        game.removeEntity(ball);
        game.update(0.01);
        assertFalse(entities().contains(old));
        assertEquals(0, game.getPhysicsWorld().getJointCount());

        // The arguments are the z position, the layer index, visible and locked, in the same order
        // AddEntityUndoable passes them.
        game.addEntity(ball, 2f, 1, true, false);
        // Only the rope is added back, so exactly one joint is expected; glue stays removed.
        game.addJoint(rope);
        game.update(0.01);
        // The ball's renderable is looked up again after being re-added, because the old one was
        // removed from the entity manager.
        assertNotNull(ball.getEntityRenderable());
        assertTrue(entities().contains(ball.getEntityRenderable()));
        assertTrue(ball.getEntityRenderable().getBody().isActive());
        assertEquals(1, game.getPhysicsWorld().getJointCount());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void setContentLinksEntitiesToTheirSavedDefinition() throws Exception {
        // The entity editor recognises definitions by namespace; here an extension is mapped.
        FileUtil.setMIMEType("entity", EntityDefXMLParser.MIME_TYPE);
        File dir = FileUtil.normalizeFile(tmp.newFolder());
        // An empty game.smed file is written next to the definition, and the folder is then looked
        // up as a project and cast to SMEDProject.
        Files.write(new File(dir, "game.smed").toPath(), new byte[0]);
        // The definition sets only modelRef, which the ground itself never sets.
        Files.write(new File(dir, "crate.entity").toPath(), ("<root xmlns=\"" + EntityDefXMLParser.MIME_NS + "\">\n"
                + "    <Properties><property name=\"modelRef\" value=\"crate.model2d\"/></Properties>\n"
                + "</root>\n").getBytes("UTF-8"));
        FileObject folder = FileUtil.toFileObject(dir);
        SMEDProject project = (SMEDProject) ProjectManager.getDefault().findProject(folder);
        // The reference is relative to the project folder, where crate.entity was written.
        ground.getProperties().setParentRef("crate.entity");

        game.setContent(project, map, null);

        // After setContent, the ground's parent is the same definition object the entity explorer
        // returns, and its modelRef is read through that parent.
        assertSame(EntityExplorer.instance().getEntity(project, "crate.entity"), ground.getProperties().getParent());
        assertEquals("crate.model2d", ground.getProperty("modelRef"));
    }
}
