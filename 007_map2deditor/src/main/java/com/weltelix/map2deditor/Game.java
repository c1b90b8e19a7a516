package com.weltelix.map2deditor;

import ca.fentatec.jdryad.render.PhysicalCamera;
import ca.fentatec.jdryad.threading.Runner;

import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.Joint;
import com.weltelix.entityexplorer.api.EntityExplorer;
import com.weltelix.map2ddata.Camera;
import com.weltelix.map2ddata.Layer;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.model.CameraProxy;
import com.weltelix.map2deditor.model.CameraRenderable;
import com.weltelix.map2deditor.model.EntityProxy;
import com.weltelix.map2deditor.model.EntityRenderable;
import com.weltelix.map2deditor.model.JointProxy;
import com.weltelix.map2deditor.model.JointRenderable;
import com.weltelix.map2deditor.tool.ToolManager;
import com.weltelix.projectdata.PropertyUtils;
import com.weltelix.projectexplorer.api.SMEDProject;

import java.util.LinkedHashSet;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.jbox2d.common.Vec2;

/**
 * The game behind a map editor's view. The editor runs it paused: entities are still registered
 * and updated every frame, so handles follow what they edit, while physics only steps when
 * playing. Work handed over from other threads runs on its runner at the start of each update.
 */
public class Game extends ca.fentatec.jdryad.Game {

    /**
     * The main camera's projection when the map has no active camera; these are the defaults of
     * a new map camera.
     */
    public static final float DEFAULT_PERSPECTIVE_FOV = 80f;
    /**
     * Both planes are positive, with near below far, as a perspective projection needs.
     */
    public static final float DEFAULT_NEAR_PLANE = 1f;
    public static final float DEFAULT_FAR_PLANE = 1000f;
    /**
     * Height of the main camera above the z = 0 plane when there is no camera position to start
     * from.
     */
    public static final float DEFAULT_CAMERA_Z = 20f;

    private final Map2DEditorTopComponent mapEditor;
    /**
     * Work queued here from other threads runs at the start of each update, before registration.
     */
    private final Runner runner = new Runner();
    private final PhysicalCamera mainCamera;
    /**
     * Kept as one instance that setClearColor copies into, so a caller's vector is never held.
     */
    private final Vector3f clearColor = new Vector3f(0f, 0f, 0f);
    private SMEDProject project = null;
    private Map2D map = null;
    /**
     * Set at the end of each update, so during the next one it tells whether the paused state has
     * just changed.
     */
    private boolean lastPaused = false;

    /**
     * Creates the main camera and sets it on the render manager, so the camera exists even before
     * the view is first shown. Its projection is built once the renderer is known.
     *
     * @param mapEditor the editor that shows this game
     */
    public Game(Map2DEditorTopComponent mapEditor) {
        // No gravity until a map applies its own.
        super(new Vec2(0f, 0f));
        this.mapEditor = mapEditor;
        // The 4:3 aspect holds only until updateProjection runs with the view's real size.
        mainCamera = new PhysicalCamera(this, PhysicalCamera.perspectiveY(DEFAULT_PERSPECTIVE_FOV, 4f / 3f, DEFAULT_NEAR_PLANE, DEFAULT_FAR_PLANE));
        mainCamera.setZPos(DEFAULT_CAMERA_Z);
        getRenderManager().setCamera(mainCamera);
    }

    Map2DEditorTopComponent getMapEditor() {
        return mapEditor;
    }

    /**
     * @return the runner that executes work on this game's loop
     */
    public Runner getRunner() {
        return runner;
    }

    /**
     * @return the camera the view is rendered through
     */
    public PhysicalCamera getMainCamera() {
        return mainCamera;
    }

    /**
     * @return whether the game was paused during the previous update
     */
    public boolean wasLastPaused() {
        return lastPaused;
    }

    /**
     * @param clearColor the background colour the view is cleared with
     */
    public void setClearColor(Vector3f clearColor) {
        this.clearColor.set(clearColor);
    }

    /**
     * @param gravity the gravity of the physics world
     */
    public void setGravity(Vec2 gravity) {
        getPhysicsWorld().setGravity(gravity);
    }

    /**
     * Replaces the content with the given map's: a renderable for each camera, for each entity of
     * each layer, and for each joint, which is listed under both its entities but built once. The
     * map's gravity and background colour are applied, and the main camera is placed at
     * initialCameraPos when one is given.
     *
     * @param project the project the map belongs to
     * @param map the map to show
     * @param initialCameraPos the main camera position, or null to keep it
     */
    public void setContent(SMEDProject project, Map2D map, Vector3f initialCameraPos) {
        // Everything from a previously shown map goes before the new content is built.
        getEntityManager().removeAll();
        this.project = project;
        this.map = map;

        for (Camera camera : map.getCameras()) {
            CameraProxy cameraProxy = (CameraProxy) camera;
            CameraRenderable cameraRenderable = new CameraRenderable(this, project, cameraProxy);
            cameraProxy.setCameraRenderable(cameraRenderable);
            cameraProxy.addPropertyChangeListener(cameraRenderable, true);
            getEntityManager().registerEntity(cameraRenderable);
        }

        // Each joint is listed under both of its entities; the set keeps one copy, in first-seen
        // order.
        LinkedHashSet<Joint> joints = new LinkedHashSet<>();

        // Indexed loop because the layer index orders drawing.
        for (int i = 0; i < map.getLayers().size(); i++) {
            Layer layer = map.getLayers().get(i);

            for (Entity entity : layer.getEntities()) {
                // The file keeps only the definition's path, so the inherited values come back
                // through the shared definition.
                String parentRef = entity.getProperties().getParentRef();
                // A parent that is already resolved is kept.
                if (parentRef != null && entity.getProperties().getParent() == null) {
                    entity.getProperties().setParent(EntityExplorer.instance().getEntity(project, parentRef));
                }
                // The layer's "position" becomes the z of each entity on it.
                addEntity((EntityProxy) entity,
                        PropertyUtils.getPropertyFloat(layer, "position"),
                        i,
                        PropertyUtils.getPropertyBoolean(layer, "visible", true),
                        PropertyUtils.getPropertyBoolean(layer, "locked"));
                joints.addAll(entity.getJoints());
            }
        }

        // Joints come after all entities, since a joint is built between the bodies of both.
        for (Joint joint : joints) {
            addJoint((JointProxy) joint);
        }

        Vector2f gravity = PropertyUtils.getPropertyVector2f(map, "gravity");
        setGravity(new Vec2(gravity.x, gravity.y));
        setClearColor(PropertyUtils.getPropertyVector3f(map, "bgColor"));

        if (initialCameraPos != null) {
            // Only x and y move; the body keeps its angle, and z is set apart.
            mainCamera.getBody().setTransform(new Vec2(initialCameraPos.x, initialCameraPos.y), mainCamera.getBody().getAngle());
            mainCamera.setZPos(initialCameraPos.z);
        }

        // Runs after the cameras are built, so the map's active camera already has its renderable.
        updateProjection();
    }

    /**
     * Creates the renderable of an entity and registers it.
     *
     * @param entity the entity to show
     * @param zPos the z position of its layer
     * @param layerIndex the index of its layer, which orders drawing
     * @param visible whether its layer is visible
     * @param locked whether its layer is locked
     */
    public void addEntity(EntityProxy entity, float zPos, int layerIndex, boolean visible, boolean locked) {
        EntityRenderable entityRenderable = new EntityRenderable(this, project, entity);
        entity.setEntityRenderable(entityRenderable);
        entityRenderable.setZPos(zPos);
        entityRenderable.setLayer(layerIndex);
        entityRenderable.setVisible(visible);
        entityRenderable.setLocked(locked);
        entity.addPropertyChangeListener(entityRenderable, true);
        getEntityManager().registerEntity(entityRenderable);
    }

    /**
     * Removes the renderable of an entity; its body is destroyed on the next update, so adding the
     * entity again builds a new renderable.
     *
     * @param entity the entity to remove
     */
    public void removeEntity(EntityProxy entity) {
        // Null when the entity was never added or was already removed; then nothing happens.
        EntityRenderable entityRenderable = entity.getEntityRenderable();

        if (entityRenderable != null) {
            entity.removePropertyChangeListener(entityRenderable);
            getEntityManager().removeEntity(entityRenderable);
            entity.setEntityRenderable(null);
        }
    }

    /**
     * Creates the renderable of a joint between the bodies of its two entities and registers it.
     * The renderable listens to the joint and to both entities. Both entities must already have
     * their renderables.
     *
     * @param jointProxy the joint to show
     */
    public void addJoint(JointProxy jointProxy) {
        Joint joint = (Joint) jointProxy;
        JointRenderable jointRenderable = JointRenderable.createJointRenderable(this, jointProxy);
        jointProxy.setJointRenderable(jointRenderable);
        joint.addPropertyChangeListener(jointRenderable, true);
        // Listens to both entities, so moving either one reaches the joint.
        joint.getEntityA().addPropertyChangeListener(jointRenderable, true);
        joint.getEntityB().addPropertyChangeListener(jointRenderable, true);
        getEntityManager().registerEntity(jointRenderable);
    }

    /**
     * Removes the renderable of a joint; the physics joint and any handles go with it on the next
     * update.
     *
     * @param jointProxy the joint to remove
     */
    public void removeJoint(JointProxy jointProxy) {
        // The casts below rely on the stored renderable being a JointRenderable.
        EditableEntity jointRenderable = jointProxy.getJointRenderable();

        if (jointRenderable != null) {
            Joint joint = (Joint) jointProxy;
            joint.removePropertyChangeListener((JointRenderable) jointRenderable);
            joint.getEntityA().removePropertyChangeListener((JointRenderable) jointRenderable);
            joint.getEntityB().removePropertyChangeListener((JointRenderable) jointRenderable);
            getEntityManager().removeEntity(jointRenderable);
            jointProxy.setJointRenderable(null);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        updateProjection();
    }

    @Override
    public void resize() {
        super.resize();
        updateProjection();
    }

    /**
     * Unlike the jdryad game, registration, entity updates and queued work also run while paused;
     * only the physics step waits for play.
     */
    @Override
    public void update(double elapsedTime) {
        // Queued work runs before registration, so entities it registers take part in this same
        // update.
        runner.update();
        getEntityManager().handleRegistration();
        getEntityManager().update(elapsedTime);

        if (!isPaused()) {
            getPhysicsWorld().step((float) elapsedTime, VELOCITY_ITERATIONS, POSITION_ITERATIONS);
        }

        // Read after the step, so it reflects the state this frame ran with.
        lastPaused = isPaused();
    }

    /**
     * Clears with the map's background colour, then draws the entities and, over them, the active
     * tools.
     */
    @Override
    public void render(double elapsedTime) {
        getRenderManager().clear(new Vector4f(clearColor.x, clearColor.y, clearColor.z, 1f));
        getRenderManager().render(getEntityManager().getDefaultRenderPass());
        getRenderManager().render(ToolManager.TOOL_RENDER_PASS);
    }

    /**
     * The projection comes from the map's active camera and the view's size; without an active
     * camera the defaults of a new camera are used. Nothing happens before the renderer is set,
     * since the size is not known yet.
     */
    private void updateProjection() {
        if (getRenderManager().getRenderer() != null) {
            Camera activeCamera = map != null ? map.getActiveCamera() : null;
            // Null when the active camera has no renderable yet; the defaults are used then.
            CameraRenderable cameraRenderable = activeCamera != null ? ((CameraProxy) activeCamera).getCameraRenderable() : null;

            if (cameraRenderable != null) {
                mainCamera.setProjectionMatrix(cameraRenderable.getProjectionMatrix());
            } else {
                // The cast makes the division floating point: 800 by 600 gives about 1.33, not 1.
                // A height of zero gives an infinite or NaN aspect.
                float aspect = (float) getRenderManager().getRenderer().getCoordinateSystem().getWidth()
                        / getRenderManager().getRenderer().getCoordinateSystem().getHeight();
                mainCamera.setProjectionMatrix(PhysicalCamera.perspectiveY(DEFAULT_PERSPECTIVE_FOV, aspect, DEFAULT_NEAR_PLANE, DEFAULT_FAR_PLANE));
            }
        }
    }
}
