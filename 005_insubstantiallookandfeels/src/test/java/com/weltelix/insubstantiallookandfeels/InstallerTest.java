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
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            if (info.getClassName().startsWith("org.pushingpixels.substance")) {
                skins++;
                assertTrue(LookAndFeel.class.isAssignableFrom(Class.forName(info.getClassName())));
            }
        }
        assertEquals(25, skins);
    }
}
