package ca.fentatec.jdryad.utils;

import javax.vecmath.Vector3f;

public class MathUtils
{
    /**
     * Returns the point where the ray meets the plane at the given z, or null when the direction
     * has no z component. The result's z is always exactly z.
     */
    public static Vector3f rayPointAtZ(Vector3f rayOrigin, Vector3f rayDirection, float z)
    {
        if (rayDirection.z == 0)
        {
            // Avoid division by 0
            return null;
        }
        Vector3f p = new Vector3f(rayDirection.x, rayDirection.y, 0);
        
        // Scale the x/y part of the direction by the z-coordinate difference between origin and z-plane,
        // divided by the direction's z component.
        p.scale((z - rayOrigin.z) / rayDirection.z);
        
        // Offset by the ray origin and place the point on the z-plane.
        p.x += rayOrigin.x;
        p.y += rayOrigin.y;
        p.z = z;
        
        return p;
    }
}
