package com.weltelix.utils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Tells image files apart by their name alone, so files that no longer exist can be tested too.
 */
public class ImageFileFilter {
    /**
     * All entries are lower case, so "PNG" matches only if getExtension returns lower case.
     */
    private static final HashSet<String> imageExtensions = new HashSet<>(Arrays.asList("png", "jpg", "jpeg", "gif", "bmp"));
    
    /**
     * True when the file name ends with an image extension, in any case.
     */
    static public boolean isImageFile(File file) {
        String ext = FileUtils.getExtension(file);
        // A file name without an extension gives null and is not an image.
        return ext != null && imageExtensions.contains(ext);
    }
}
