/*
 * Holds a width and a height and rescales coordinates proportionally from another such system into
 * this one.
 */
package ca.fentatec.jdryad.render;

import javax.vecmath.Vector2f;

public class CoordinateSystem
{
    private final int width;
    private final int height;

    public CoordinateSystem(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * Both overloads return a new vector and leave their inputs untouched.
     */
    public Vector2f toCoordinateSystem(Vector2f v, CoordinateSystem fromCS)
    {
        Vector2f cv = new Vector2f(v.x, v.y);
        cv.x = toCoordinateSystemX(cv.x, fromCS);
        cv.y = toCoordinateSystemY(cv.y, fromCS);

        return cv;
    }

    public Vector2f toCoordinateSystem(float x, float y, CoordinateSystem fromCS)
    {
        Vector2f cv = new Vector2f(x, y);
        cv.x = toCoordinateSystemX(cv.x, fromCS);
        cv.y = toCoordinateSystemY(cv.y, fromCS);

        return cv;
    }

    public float toCoordinateSystemX(float x, CoordinateSystem fromCS)
    {
        // Reads sizes through getWidth, so a subclass that reports a live size is honoured.
        // Example: x 400 from width 800 into width 1920 gives 960. The division is in float, so a
        // zero source width yields infinity or NaN rather than an exception.
        return (x / fromCS.getWidth()) * getWidth();
    }

    public float toCoordinateSystemY(float y, CoordinateSystem fromCS)
    {
        return (y / fromCS.getHeight()) * getHeight();
    }
}
