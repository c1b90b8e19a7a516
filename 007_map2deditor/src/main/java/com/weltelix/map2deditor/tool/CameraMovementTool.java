/*
 * Moves a physics-backed camera each frame from mouse and keyboard input. Dragging with the middle
 * or right mouse button slides the view so the world point under the cursor follows it, arrow or
 * numpad keys pan at a speed that grows with camera distance, and minus/plus keys or the scroll
 * wheel zoom. activate registers two static controller binders whose bind methods fill static
 * binding IDs, and update reads those IDs through the InputManager singleton; until the binders
 * have bound, the IDs stay -1. Dragging and panning both edit the body's position, and a single
 * setTransform call then applies it.
 */
package com.weltelix.map2deditor.tool;

import ca.fentatec.jdryad.Game;
import ca.fentatec.jdryad.input.ControllerBinder;
import ca.fentatec.jdryad.input.InputManager;
import ca.fentatec.jdryad.render.PhysicalCamera;
import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.utils.MathUtils;

import javax.vecmath.Vector3f;

import net.java.games.input.Component;
import net.java.games.input.Controller;

import org.jbox2d.common.Vec2;

/**
 * This tool controls camera movement using the mouse and keys.
 * 
 */
public class CameraMovementTool extends Tool {
    
    // --------------------------------------------------------------------------------------------
    // Public Static Constants
    // --------------------------------------------------------------------------------------------

    public static final float MOUSE_ZOOM_SPEED = 1.0f;
    /**
     * Pan speed per unit of camera distance; update multiplies it by |zPos| + 2, so at zPos -10
     * the keys pan at 2.5 * 12 = 30 world units per unit of elapsed time.
     */
    public static final float KEY_PAN_SPEED = 2.5f;
    /**
     * Zoom step applied on each update while a zoom key is down. In perspective mode it is added
     * to the camera z as 0.5; otherwise it is scaled by a further 0.1, to 0.05 on m33.
     */
    public static final float KEY_ZOOM_SPEED = 0.5f;
    /**
     * Applied to both pan speed and key zoom speed while Shift is held, but not during a mouse
     * drag.
     */
    public static final float KEY_SHIFT_MULTIPLIER = 3.0f;
    
    // ============================================================================================
    //  Private fields
    // ============================================================================================

    private static int cameraDragButtonID = -1;
    /**
     * Binding IDs are static, so every instance shares them. Where two keys share an action name,
     * only the ID returned by the first addInputBinding call is stored.
     */
    private static int cameraPanUpID = -1;
    private static int cameraPanDownID = -1;
    private static int cameraPanLeftID = -1;
    private static int cameraPanRightID = -1;
    private static int cameraZoomOutID = -1;
    private static int cameraZoomInID = -1;
    private static int shiftID = -1;
    
    /**
     * Binds both the middle and the right mouse button to the single cameraDragButton action, and
     * accepts mouse, trackpad or trackball controllers.
     */
    private final static ControllerBinder mouseBinder = new ControllerBinder() {

        @Override
        public boolean checkRequirementsOnInputChange() {
            return false;
        }

        @Override
        public boolean meetsRequirements(Controller controller) {
            return (controller.getType() == Controller.Type.MOUSE
                    || controller.getType() == Controller.Type.TRACKPAD
                    || controller.getType() == Controller.Type.TRACKBALL);
        }

        @Override
        public void bind(Controller controller) {
            // Only the MIDDLE binding's ID is kept; the RIGHT button is added under the same
            // action name with its ID discarded.
            cameraDragButtonID = InputManager.getInstance().addInputBinding(this, 0, "cameraDragButton", controller,
                    Component.Identifier.Button.MIDDLE);
            InputManager.getInstance().addInputBinding(this, 0, "cameraDragButton", controller, Component.Identifier.Button.RIGHT);

        }
    };

    /**
     * Arrow keys and numpad 8/2/4/6 share the pan action names, minus and keypad subtract share
     * zoom out, equals and keypad add share zoom in, and both Shift keys share shift.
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
            cameraPanUpID = InputManager.getInstance().addInputBinding(this, 0, "cameraPanUp", controller,
                    Component.Identifier.Key.UP);
            cameraPanDownID = InputManager.getInstance().addInputBinding(this, 0, "cameraPanDown", controller,
                    Component.Identifier.Key.DOWN);
            cameraPanLeftID = InputManager.getInstance().addInputBinding(this, 0, "cameraPanLeft", controller,
                    Component.Identifier.Key.LEFT);
            cameraPanRightID = InputManager.getInstance().addInputBinding(this, 0, "cameraPanRight", controller,
                    Component.Identifier.Key.RIGHT);
            InputManager.getInstance().addInputBinding(this, 0, "cameraPanUp", controller,
                    Component.Identifier.Key.NUMPAD8);
            InputManager.getInstance().addInputBinding(this, 0, "cameraPanDown", controller,
                    Component.Identifier.Key.NUMPAD2);
            InputManager.getInstance().addInputBinding(this, 0, "cameraPanLeft", controller,
                    Component.Identifier.Key.NUMPAD4);
            InputManager.getInstance().addInputBinding(this, 0, "cameraPanRight", controller,
                    Component.Identifier.Key.NUMPAD6);
            cameraZoomOutID = InputManager.getInstance().addInputBinding(this, 0, "cameraZoomOut", controller,
                    Component.Identifier.Key.MINUS);
            InputManager.getInstance().addInputBinding(this, 0, "cameraZoomOut", controller,
                    Component.Identifier.Key.SUBTRACT);
            cameraZoomInID = InputManager.getInstance().addInputBinding(this, 0, "cameraZoomIn", controller,
                    Component.Identifier.Key.EQUALS);
            InputManager.getInstance().addInputBinding(this, 0, "cameraZoomIn", controller,
                    Component.Identifier.Key.ADD);
            
            shiftID = InputManager.getInstance().addInputBinding(this, 0, "shift", controller,
                    Component.Identifier.Key.LSHIFT);
            InputManager.getInstance().addInputBinding(this, 0, "shift", controller,
                    Component.Identifier.Key.RSHIFT);
        }
    };

    private final PhysicalCamera camera;
    /**
     * World point at z = 0 that was under the cursor on the previous drag frame; it is set on the
     * press frame and projected again after every drag step.
     */
    private Vector3f lastPoint = null;
    /**
     * Vec2 obtained from the body's getLinearVelocity once, at construction. update zeroes it,
     * fills it with the key direction, scales it, and then uses its components to move the body
     * position directly.
     */
    private final Vec2 cameraVelocity;
    
    // ============================================================================================
    //  Constructors
    // ============================================================================================

    /**
     * Constructor.
     * @param game The game
     * @param camera The camera to operate on
     */
    public CameraMovementTool(Game game, PhysicalCamera camera) {
        super(game.getRenderManager());
        this.camera = camera;
        cameraVelocity = camera.getBody().getLinearVelocity();
    }

    // --------------------------------------------------------------------------------------------
    // Implement Tool base
    // --------------------------------------------------------------------------------------------

    @Override
    public void activate() {
        InputManager.getInstance().addControllerBinder(mouseBinder);
        InputManager.getInstance().addControllerBinder(keyboardBinder);
    }
    
    @Override
    public void deactivate() {
        // Actions are deregistered before each binder is removed, mouse first and then keyboard,
        // undoing both additions made in activate.
        InputManager.getInstance().deregisterActions(mouseBinder);
        InputManager.getInstance().removeControllerBinder(mouseBinder);
        InputManager.getInstance().deregisterActions(keyboardBinder);
        InputManager.getInstance().removeControllerBinder(keyboardBinder);
    }
    
    // --------------------------------------------------------------------------------------------
    // Game Logic
    // --------------------------------------------------------------------------------------------

    @Override
    public void update(double elapsedTime) {
        // Key zoom multiplier; it starts at 1 and becomes 3 only when Shift is held outside a
        // drag.
        float zoomVelocity = 1.0f;

        // Velocity is rebuilt from zero every frame, so releasing all pan keys stops panning at
        // once.
        cameraVelocity.setZero();
        if (InputManager.getInstance().isDown(cameraDragButtonID)) {
            // Intersecting the cursor ray with the z = 0 plane gives the world point under the
            // mouse.
            Vector3f p = MathUtils.rayPointAtZ(camera.screenSpaceToPosition(InputManager.getInstance()
                    .getCursorPosition()), camera.screenSpaceToRayDirection(InputManager.getInstance()
                    .getCursorPosition()), 0);

            // On the press frame lastPoint becomes a copy of p, so the delta below is zero and the
            // camera does not jump.
            if (InputManager.getInstance().isPressed(cameraDragButtonID)) {
                lastPoint = new Vector3f(p);
            }

            // p becomes the world-space motion of the grabbed point since the last frame.
            p.sub(lastPoint);

            // The camera moves opposite to that motion: if the point went from (2, 3) to (2.5, 3),
            // camera x drops by 0.5.
            camera.getBody().getPosition().x -= p.x;
            camera.getBody().getPosition().y -= p.y;

            // lastPoint is projected again from the cursor instead of reusing p, because p now
            // holds the delta.
            lastPoint = MathUtils.rayPointAtZ(camera.screenSpaceToPosition(InputManager.getInstance().getCursorPosition()),
                    camera.screenSpaceToRayDirection(InputManager.getInstance().getCursorPosition()), 0);
        }

        // When opposite keys are both held, the later check wins: down overrides up and right
        // overrides left.
        if (InputManager.getInstance().isDown(cameraPanUpID)) {
            cameraVelocity.y = 1.0f;
        }
        if (InputManager.getInstance().isDown(cameraPanDownID)) {
            cameraVelocity.y = -1.0f;
        }
        if (InputManager.getInstance().isDown(cameraPanLeftID)) {
            cameraVelocity.x = -1.0f;
        }
        if (InputManager.getInstance().isDown(cameraPanRightID)) {
            cameraVelocity.x = 1.0f;
        }

        // Normalizing keeps diagonal panning at straight-line speed; for example, (1, 1) becomes
        // about (0.707, 0.707).
        cameraVelocity.normalize();

        if (InputManager.getInstance().isDown(shiftID)
                && !InputManager.getInstance().isDown(cameraDragButtonID)) {
            cameraVelocity.mulLocal(KEY_SHIFT_MULTIPLIER);
            zoomVelocity *= KEY_SHIFT_MULTIPLIER;
        }

        // The +2 keeps panning nonzero when the camera sits at z = 0, where the speed is 2.5 * 2 =
        // 5.
        cameraVelocity.mulLocal(KEY_PAN_SPEED * (Math.abs(camera.getZPos()) + 2.0f));
        // elapsedTime is a double, so the compound assignment computes in double and casts back to
        // float.
        camera.getBody().getPosition().x += cameraVelocity.x * elapsedTime;
        camera.getBody().getPosition().y += cameraVelocity.y * elapsedTime;

        // setTransform receives the edited position, so both the drag offset and the key pan reach
        // the body in this one call.
        camera.getBody().setTransform(camera.getBody().getPosition(), camera.getBody().getAngle());

        // A -1 in m32, as in a standard perspective matrix, selects zooming by moving the camera
        // along z. Any other value is treated as a projection whose m33 entry serves as the zoom
        // factor.
        if (camera.getProjectionMatrix().m32 == -1.0f) {
            if (InputManager.getInstance().isDown(cameraZoomOutID)) {
                // Zoom out raises z and zoom in lowers it; scroll velocity is added with the same
                // sign as zoom out.
                camera.setZPos(camera.getZPos() + zoomVelocity * KEY_ZOOM_SPEED);
            }
            if (InputManager.getInstance().isDown(cameraZoomInID)) {
                camera.setZPos(camera.getZPos() - zoomVelocity * KEY_ZOOM_SPEED);
            }
            camera.setZPos(camera.getZPos() + InputManager.getInstance().getMouseScrollVelocity() * MOUSE_ZOOM_SPEED);
        } else {
            // m22 and m23 are divided by the current m33 before it changes and multiplied by the
            // new m33 afterwards, so they follow the zoom factor without compounding. Example:
            // with m33 at 0.5, m22 of 2 becomes 4; zooming out takes m33 to 0.55, and m22 ends at
            // 2.2. Both steps run only while m33 lies strictly between 0.1 and 1.
            if (camera.getProjectionMatrix().m33 < 1.0f && camera.getProjectionMatrix().m33 > 0.1f) {
                camera.getProjectionMatrix().m22 /= camera.getProjectionMatrix().m33;
                camera.getProjectionMatrix().m23 /= camera.getProjectionMatrix().m33;
            }

            if (InputManager.getInstance().isDown(cameraZoomOutID)) {
                // Each held frame changes m33 by 0.05, or by 0.15 with Shift.
                camera.getProjectionMatrix().m33 += zoomVelocity * KEY_ZOOM_SPEED * 0.1f;
            }
            if (InputManager.getInstance().isDown(cameraZoomInID)) {
                camera.getProjectionMatrix().m33 -= zoomVelocity * KEY_ZOOM_SPEED * 0.1f;
            }
            camera.getProjectionMatrix().m33 += InputManager.getInstance().getMouseScrollVelocity()
                    * MOUSE_ZOOM_SPEED * 0.1f;

            if (camera.getProjectionMatrix().m33 < 1.0f && camera.getProjectionMatrix().m33 > 0.1f) {
                camera.getProjectionMatrix().m22 *= camera.getProjectionMatrix().m33;
                camera.getProjectionMatrix().m23 *= camera.getProjectionMatrix().m33;
            }
        }
    }
    
    // --------------------------------------------------------------------------------------------
    // Renderer
    // --------------------------------------------------------------------------------------------

    public void render(Renderer r) {}
}
