/*
 * Declares what rendering needs from a camera: projection and view matrices, and the mapping of
 * screen positions to world positions and ray directions.
 */
package ca.fentatec.jdryad.render;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public interface Camera
{
    public Matrix4f getProjectionMatrix();

    public void setProjectionMatrix(Matrix4f perspectiveMatrix);

    public Matrix4f getViewMatrix();

    public Vector3f screenSpaceToPosition(Vector2f pos);

    public Vector3f screenSpaceToRayDirection(Vector2f pos);
}
