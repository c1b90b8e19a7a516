/*
 * Models a rectangle in the plane that may be rotated, and tests points and other rectangles
 * against it. It stores the center, a full-length side vector and a full-height vector
 * perpendicular to it. Both tests project onto the rectangle's two axes and compare the result
 * with half of each axis vector's length. Each setter for a side vector rebuilds the other side
 * vector from the new one, so the two stay perpendicular.
 */
package ca.fentatec.jdryad.math;

import javax.vecmath.Vector2f;

public class Rectangle
{
    private Vector2f center;
    private Vector2f lengthVector;
    private Vector2f heightVector;

    public Rectangle(Vector2f midLeftPoint, Vector2f midRightPoint, float height)
    {
        set(midLeftPoint, midRightPoint, height);
    }

    /**
     * Makes new vectors on each call, so vectors handed out earlier by the getters are left
     * unchanged. The height vector is the length vector turned a quarter counterclockwise and
     * scaled to height, so the two points must differ. Example: (0,0), (4,0) and height 2 give
     * center (2,0), length (4,0) and height (0,2).
     */
    public void set(Vector2f midLeftPoint, Vector2f midRightPoint, float height)
    {
        center = new Vector2f();
        center.add(midLeftPoint, midRightPoint);
        center.scale(0.5f);

        lengthVector = new Vector2f();
        lengthVector.sub(midRightPoint, midLeftPoint);

        heightVector = new Vector2f(-lengthVector.y, lengthVector.x);
        heightVector.normalize();
        heightVector.scale(height);
    }

    public Vector2f getCenter()
    {
        return center;
    }

    public void setCenter(Vector2f center)
    {
        this.center = center;
    }

    public Vector2f getLengthVector()
    {
        return lengthVector;
    }

    /**
     * Keeps the given vector itself rather than a copy. Rebuilds the height vector as its
     * counterclockwise perpendicular, keeping the previous height magnitude.
     */
    public void setLengthVector(Vector2f lengthVector)
    {
        this.lengthVector = lengthVector;
        Vector2f ortho = new Vector2f(-lengthVector.y, lengthVector.x);
        ortho.normalize();
        ortho.scale(heightVector.length());
        heightVector = ortho;
    }

    public Vector2f getHeightVector()
    {
        return heightVector;
    }

    /**
     * Keeps the given vector itself. Rebuilds the length vector as the height vector turned a
     * quarter counterclockwise, keeping the previous length magnitude.
     */
    public void setHeightVector(Vector2f heightVector)
    {
        this.heightVector = heightVector;
        Vector2f ortho = new Vector2f(-heightVector.y, heightVector.x);
        ortho.normalize();
        ortho.scale(lengthVector.length());
        lengthVector = ortho;
    }

    /** Returns true if the rectangle fully contains the point. */
    public boolean containsPoint(Vector2f point)
    {
        if (projectionIntersects(point, lengthVector) && projectionIntersects(point, heightVector))
        { return true; }
        return false;
    }

    /** Returns true if the rectangles intersect. */
    public boolean intersectsRectangle(Rectangle r)
    {
        // This is a separating-axis test over four axes, two from each rectangle, and all four
        // projections must overlap. Rectangles whose edges only touch count as apart.
        if (projectionIntersects(r, lengthVector) && projectionIntersects(r, heightVector)
            && r.projectionIntersects(this, r.lengthVector)
            && r.projectionIntersects(this, r.heightVector))
        { return true; }
        return false;
    }

    /**
     * Returns true if the projection of the point to the vector collides with the rectangle's projection to the same vector.
     */
    private boolean projectionIntersects(Vector2f point, Vector2f axis)
    {
        point = new Vector2f(point);
        point.sub(center);
        float projection = scalarProject(point, axis);
        // Squares are compared to avoid a square root, so the absolute projection must be under
        // half the axis length. Example: axis (4,0) and offset (1.5,0) give 2.25 < 4, which is
        // inside; an offset of exactly 2 lies on the edge and is rejected.
        if (projection * projection < axis.lengthSquared() * 0.25f)
        { return true; }
        return false;
    }

    private boolean projectionIntersects(Vector2f lineCenter, Vector2f line, Vector2f axis)
    {
        Vector2f distance = new Vector2f(lineCenter);
        distance.sub(center);
        float distProj = scalarProject(distance, axis);
        float lineProj = scalarProject(line, axis);
        // The segment's half-extent is |lineProj|/2 and this rectangle's is |axis|/2. They overlap
        // when the gap between the two centers along the axis is smaller than the sum of the
        // half-extents.
        if (Math.abs(distProj) < (axis.length() + Math.abs(lineProj)) * 0.5f)
        { return true; }
        return false;
    }

    private boolean projectionIntersects(Rectangle r, Vector2f axis)
    {
        // The other rectangle is projected through its two diagonals. Its extent counts as
        // overlapping if either of these projections overlaps.
        Vector2f rdiag1 = new Vector2f(r.lengthVector);
        rdiag1.add(r.heightVector);
        Vector2f rdiag2 = new Vector2f(r.lengthVector);
        rdiag2.sub(r.heightVector);
        if (projectionIntersects(r.center, rdiag1, axis) || projectionIntersects(r.center, rdiag2, axis))
        { return true; }
        return false;
    }

    private float scalarProject(Vector2f v, Vector2f direction)
    {
        Vector2f dirNormalized = new Vector2f(direction);
        dirNormalized.normalize();
        return dirNormalized.dot(v);
    }
}
