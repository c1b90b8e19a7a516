/*
 * Returns the localized editor and loader display labels, each looked up by key in this package's
 * resource bundle through NbBundle.
 */
package com.weltelix.model2deditor.ftype.model2d;

import org.openide.util.NbBundle;

class Bundle {

    static String LBL_Model2D_EDITOR() {
        return NbBundle.getMessage(Bundle.class, "LBL_Model2D_EDITOR");
    }

    static String LBL_Model2D_LOADER() {
        return NbBundle.getMessage(Bundle.class, "LBL_Model2D_LOADER");
    }

    private Bundle() {
    }
}
