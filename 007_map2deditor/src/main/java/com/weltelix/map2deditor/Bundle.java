/*
 * Fetches the localized text for one bundle key through NbBundle; the private constructor prevents
 * instances.
 */
package com.weltelix.map2deditor;

import org.openide.util.NbBundle;

class Bundle {

    static String CTL_Map2DEditorTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_Map2DEditorTopComponent");
    }

    private Bundle() {
    }
}
