/*
 * Looks up the viewer window's localized title key in this package's resource bundle.
 */
package com.weltelix.imageviewer;

import org.openide.util.NbBundle;

class Bundle {

    static String CTL_ImageViewerTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_ImageViewerTopComponent");
    }

    private Bundle() {
    }
}
