package com.weltelix.model2deditor;

import org.openide.util.NbBundle;

class Bundle {

    /**
     * Looks up the display name under key CTL_Model2DEditorTopComponent in the bundle beside this
     * class.
     */
    static String CTL_Model2DEditorTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_Model2DEditorTopComponent");
    }

    private void Bundle() {
    }

}
