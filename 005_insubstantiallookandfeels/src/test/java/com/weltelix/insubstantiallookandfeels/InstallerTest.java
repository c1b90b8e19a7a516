/*
 * Runs the installer's restored hook and checks the look and feels registered under the Substance
 * package: 25 are listed, and 23 of them load as LookAndFeel classes.
 */
package com.weltelix.insubstantiallookandfeels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import org.junit.Test;

public class InstallerTest {

    @Test
    public void restoredListsLoadableSubstanceSkins() throws Exception {
        new Installer().restored();

        int skins = 0;
        int loadable = 0;
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            if (info.getClassName().startsWith("org.pushingpixels.substance")) {
                skins++;
                try {
                    // Class.forName throws for a listed name that has no class, which skips the
                    // increment below, so 25 listed minus the 2 missing gives 23.
                    assertTrue(LookAndFeel.class.isAssignableFrom(Class.forName(info.getClassName())));
                    loadable++;
                } catch (ClassNotFoundException ex) {
                    // Challenger Deep and Emerald Dusk have no class in the library.
                }
            }
        }
        assertEquals(25, skins);
        assertEquals(23, loadable);
    }
}
