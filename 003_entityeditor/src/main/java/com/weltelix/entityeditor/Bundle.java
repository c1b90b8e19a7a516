/*
 * Provides the localized text for the editor window's title, taken from the package message
 * bundle.
 */
package com.weltelix.entityeditor;

import org.openide.util.NbBundle;

class Bundle {

    static String CTL_EntityEditorTopComponent() {
        return NbBundle.getMessage(Bundle.class, "CTL_EntityEditorTopComponent");
    }

    private Bundle() {
    }
}
