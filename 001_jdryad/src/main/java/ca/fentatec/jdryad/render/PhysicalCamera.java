/*
 * A camera whose ground position and angle come from a zero-gravity body in the game's physics
 * world, plus a separate height. The view matrix undoes that placement. The two screen-space
 * methods map canvas pixels to normalized device coordinates and unproject them through the
 * inverse of projection times view. They read the canvas position and size from the game's
 * renderer. The static helpers build perspective and orthographic projection matrices in the usual
 * OpenGL layout and return null for unusable bounds.
 */
package ca.fentatec.jdryad.render;

import ca.fentatec.jdryad.Game;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;

public class PhysicalCamera implements Camera
{
    private static final BodyDef defaultBodyDef = new BodyDef();
    /**
     * Every camera body is created from this one definition. It is dynamic, unaffected by gravity
     * and initially asleep.
     */
    static
    {
        defaultBodyDef.type = BodyType.DYNAMIC;
        defaultBodyDef.gravityScale = 0.0f;
        defaultBodyDef.awake = false;
    }

    private final Game game;
    private Matrix4f projectionMatrix; /** The projection matrix determines how the scene is projected onto the screen. */
    private final Body body; /** Contains the position and rotation of the camera. */
    private float zPos = 0.0f; /** The height of the camera. */

    public PhysicalCamera(Game game, Matrix4f perspectiveMatrix)
    {
        this.game = game;
        this.projectionMatrix = perspectiveMatrix;
        this.body = game.getPhysicsWorld().createBody(defaultBodyDef);
    }

    public Body getBody()
    {
        return body;
    }

    public float getZPos()
    {
        return zPos;
    }

    public void setZPos(float zPos)
    {
        this.zPos = zPos;
    }

    @Override
    public Matrix4f getProjectionMatrix()
    {
        return projectionMatrix;
    }

    @Override
    public void setProjectionMatrix(Matrix4f perspectiveMatrix)
    {
        this.projectionMatrix = perspectiveMatrix;
    }

    @Override
    public Matrix4f getViewMatrix()
    {
        // The result is rotation by minus the angle times translation by minus the position, so a
        // point is first moved relative to the camera and then turned. Example: a camera at (3,4)
        // with angle 0 and height 10 maps world (3,4,0) to (0,0,-10), straight ahead along -Z.
        Matrix4f view = new Matrix4f(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f);

        Matrix4f rotMatrix = new Matrix4f();
        rotMatrix.rotZ(-body.getAngle());
        view.mul(rotMatrix);

        Matrix4f translateMatrix = new Matrix4f(1.0f, 0.0f, 0.0f, -body.getPosition().x, 0.0f, 1.0f, 0.0f,
            -body.getPosition().y, 0.0f, 0.0f, 1.0f, -zPos, 0.0f, 0.0f, 0.0f, 1.0f);
        view.mul(translateMatrix);

        return view;
    }

    @Override
    public Vector3f screenSpaceToPosition(Vector2f screenPos)
    {
        Matrix4f inverse = new Matrix4f();
        inverse.mul(getProjectionMatrix(), getViewMatrix());
        inverse.invert();

        // Pixels become canvas-relative and are then scaled to -1..1, with y flipped because
        // screen y grows downward; z -1 is the near plane. Example: a canvas at (100,50) sized
        // 800x600 maps screen (500,350) to (0,0). The canvas must be visible, or its position is
        // null.
        Vector4f rayStart = new Vector4f(
            ((screenPos.x - game.getRenderManager().getRenderer().getCanvasScreenPosition().x) / game
                .getRenderManager().getRenderer().getCoordinateSystem().getWidth() - 0.5f) * 2.0f,
            (0.5f - (screenPos.y - game.getRenderManager().getRenderer().getCanvasScreenPosition().y) / game
                .getRenderManager().getRenderer().getCoordinateSystem().getHeight()) * 2.0f, -1.0f, 1.0f);
        inverse.transform(rayStart);
        // Dividing by w undoes the perspective divide, which gives a point on the near plane.
        rayStart.scale(1.0f / rayStart.w);

        return new Vector3f(rayStart.x, rayStart.y, rayStart.z);
    }

    @Override
    public Vector3f screenSpaceToRayDirection(Vector2f screenPos)
    {
        Matrix4f inverse = new Matrix4f();
        inverse.mul(getProjectionMatrix(), getViewMatrix());
        inverse.invert();

        Vector4f rayStart = new Vector4f(
            ((screenPos.x - game.getRenderManager().getRenderer().getCanvasScreenPosition().x) / game
                .getRenderManager().getRenderer().getCoordinateSystem().getWidth() - 0.5f) * 2.0f,
            (0.5f - (screenPos.y - game.getRenderManager().getRenderer().getCanvasScreenPosition().y) / game
                .getRenderManager().getRenderer().getCoordinateSystem().getHeight()) * 2.0f, -1.0f, 1.0f);
        // A second point at NDC depth 0 is unprojected too; the ray direction runs from the near
        // point to this point.
        Vector4f rayDir = new Vector4f(rayStart.x, rayStart.y, 0.0f, 1.0f);
        inverse.transform(rayStart);
        rayStart.scale(1.0f / rayStart.w);
        inverse.transform(rayDir);
        rayDir.scale(1.0f / rayDir.w);
        // The direction is not normalized; its length is the distance between the two unprojected
        // points.
        rayDir.sub(rayDir, rayStart);

        return new Vector3f(rayDir.x, rayDir.y, rayDir.z);
    }

    public static Matrix4f frustum(float left, float right, float bottom, float top, float nearZ, float farZ)
    {
        float deltaX = right - left;
        float deltaY = top - bottom;
        float deltaZ = farZ - nearZ;
        Matrix4f frust = new Matrix4f();

        if ((nearZ <= 0.0f) || (farZ <= 0.0f) || (deltaX <= 0.0f) || (deltaY <= 0.0f) || (deltaZ <= 0.0f))
        { return null; }
        // Builds the glFrustum-style matrix, where m32 of -1 with m33 left zero makes w equal to
        // minus eye z. Example: bounds of ±1, near 1 and far 3 give m22 -2 and m23 -3, so eye z -1
        // maps to -1 and eye z -3 maps to 1.
        frust.m00 = 2.0f * nearZ / deltaX;
        frust.m11 = 2.0f * nearZ / deltaY;
        frust.m02 = (right + left) / deltaX;
        frust.m12 = (top + bottom) / deltaY;
        frust.m22 = -(nearZ + farZ) / deltaZ;
        frust.m32 = -1.0f;
        frust.m23 = -2.0f * nearZ * farZ / deltaZ;
        return frust;
    }

    public static Matrix4f perspectiveX(float fovx, float aspect, float nearZ, float farZ)
    {
        float frustumW, frustumH;

        // fovx is in degrees, and fovx/360*PI is half of it in radians, so frustumW is the
        // half-width at the near plane. Example: 90 degrees, aspect 2 and near 1 give half-width 1
        // and half-height 0.5.
        frustumW = (float) (Math.tan(fovx / 360.0f * Math.PI) * nearZ);
        frustumH = frustumW / aspect;
        return frustum(-frustumW, frustumW, -frustumH, frustumH, nearZ, farZ);
    }

    public static Matrix4f perspectiveY(float fovy, float aspect, float nearZ, float farZ)
    {
        float frustumW, frustumH;

        // Same as perspectiveX, but the field of view is vertical and the width is derived from
        // the aspect.
        frustumH = (float) (Math.tan(fovy / 360.0f * Math.PI) * nearZ);
        frustumW = frustumH * aspect;
        return frustum(-frustumW, frustumW, -frustumH, frustumH, nearZ, farZ);
    }

    public static Matrix4f ortho(float left, float right, float bottom, float top, float nearZ, float farZ)
    {
        float deltaX = right - left;
        float deltaY = top - bottom;
        float deltaZ = farZ - nearZ;
        Matrix4f ortho = new Matrix4f();

        // Only zero extents are rejected, so reversed bounds give a mirrored axis.
        if ((deltaX == 0.0f) || (deltaY == 0.0f) || (deltaZ == 0.0f))
        { return null; }
        ortho.setIdentity();
        // Maps left..right to -1..1. Example: left 0 and right 800 give m00 1/400 and m03 -1, so x
        // 0 maps to -1 and x 800 maps to 1.
        ortho.m00 = 2.0f / deltaX;
        ortho.m03 = -(right + left) / deltaX;
        ortho.m11 = 2.0f / deltaY;
        ortho.m13 = -(top + bottom) / deltaY;
        ortho.m22 = -2.0f / deltaZ;
        ortho.m23 = -(nearZ + farZ) / deltaZ;

        return ortho;
    }
}
