package com.weltelix.utils;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.*;

public class ImageFileFilterTest {
    
    @Test
    public void decidesByTheNameInAnyCase() {
        // None of these files exist, as for a file that was just deleted.
        assertTrue(ImageFileFilter.isImageFile(new File("/no/such/dir/Ship.PNG")));
        assertTrue(ImageFileFilter.isImageFile(new File("tree.jpeg")));
        assertFalse(ImageFileFilter.isImageFile(new File("map.model2d")));
        // A name that is only the extension, with no dot before it, is not taken as an image.
        assertFalse(ImageFileFilter.isImageFile(new File("png")));
    }
}
