/*
 * Looks up the localized labels for the image editor, loader and visual view from this package's
 * resource bundle, one accessor per key.
 */
package com.weltelix.imageviewer.ftype.image;

import org.openide.util.NbBundle;

class Bundle {

    static String LBL_Image_EDITOR() {
        return NbBundle.getMessage(Bundle.class, "LBL_Image_EDITOR");
    }

    static String LBL_Image_LOADER() {
        return NbBundle.getMessage(Bundle.class, "LBL_Image_LOADER");
    }

    static String LBL_Image_VISUAL() {
        return NbBundle.getMessage(Bundle.class, "LBL_Image_VISUAL");
    }

    private Bundle() {
    }
}
