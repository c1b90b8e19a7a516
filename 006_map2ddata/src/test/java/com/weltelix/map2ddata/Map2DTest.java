package com.weltelix.map2ddata;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class Map2DTest {

    /** The active camera stays the same camera when another goes, or the one before the last. */
    @Test
    public void removingACameraKeepsTheActiveIndexInTheList() {
        Map2D map = new Map2D("map");
        Camera a = new Camera("a"), b = new Camera("b"), c = new Camera("c");
        map.addCamera(a);
        map.addCamera(b);
        map.addCamera(c);
        map.setProperty(Map2D.PROP_ACTIVE_CAMERA_INDEX, 2);

        // With [a, b, c] and index 2, removing a leaves [b, c] and index 1, still c. Removing the
        // last camera then moves the index to 0, which is b.
        map.removeCamera(a);
        assertSame(c, map.getActiveCamera());
        map.removeCamera(c);
        assertSame(b, map.getActiveCamera());
    }
}
