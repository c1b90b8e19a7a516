/*
 * Registers a set of Substance skins with Swing's UIManager under display names marked Light or
 * Dark, so they appear as selectable look and feels. After that it queues one task on the event
 * dispatch thread. If the active look and feel is one of those skins when the task runs, the task
 * derives a tab fill color and copies the label background into a list of other UI keys. It then
 * replaces the LabelUI default with OptionsLabelUI and hands that class the previous LabelUI
 * factory method.
 */
package com.weltelix.insubstantiallookandfeels;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.openide.modules.ModuleInstall;
import org.openide.util.Exceptions;

public class Installer extends ModuleInstall {

    @Override
    public void restored() {
        UIManager.installLookAndFeel(
                "Autumn (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceAutumnLookAndFeel");
        UIManager.installLookAndFeel(
                "Business (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceBusinessLookAndFeel");
        UIManager.installLookAndFeel(
                "Business Blue Steel (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceBusinessBlueSteelLookAndFeel");
        UIManager.installLookAndFeel(
                "Business Black Steel (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceBusinessBlackSteelLookAndFeel");
        UIManager.installLookAndFeel(
                "Cerulean (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceCeruleanLookAndFeel");
        UIManager.installLookAndFeel(
                "Creme (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceCremeLookAndFeel");
        UIManager.installLookAndFeel(
                "Creme Coffee (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceCremeCoffeeLookAndFeel");
        UIManager.installLookAndFeel(
                "Dust (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceDustLookAndFeel");
        UIManager.installLookAndFeel(
                "Dust Coffee (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceDustCoffeeLookAndFeel");
        UIManager.installLookAndFeel(
                "Gemini (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceGeminiLookAndFeel");
        UIManager.installLookAndFeel(
                "Mariner (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceMarinerLookAndFeel");
        UIManager.installLookAndFeel(
                "Mist Aqua (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceMistAquaLookAndFeel");
        UIManager.installLookAndFeel(
                "Mist Silver (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceMistSilverLookAndFeel");
        UIManager.installLookAndFeel(
                "Moderate (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceModerateLookAndFeel");
        UIManager.installLookAndFeel(
                "Nebula (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceNebulaLookAndFeel");
        UIManager.installLookAndFeel(
                "Nebula Brick Wall (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceNebulaBrickWallLookAndFeel");
        UIManager.installLookAndFeel(
                "Sahara (Light)",
                "org.pushingpixels.substance.api.skin.SubstanceSaharaLookAndFeel");
        // The Dark group starts here. The name "Challenger" maps to the ChallengerDeep skin class.
        UIManager.installLookAndFeel(
                "Challenger (Dark)",
                "org.pushingpixels.substance.api.skin.SubstanceChallengerDeepLookAndFeel");
        UIManager.installLookAndFeel("Emerald Dusk (Dark)",
                "org.pushingpixels.substance.api.skin.SubstanceEmeraldDuskLookAndFeel");
        UIManager.installLookAndFeel("Graphite (Dark)",
                "org.pushingpixels.substance.api.skin.SubstanceGraphiteLookAndFeel");
        UIManager.installLookAndFeel("Graphite Aqua (Dark)",
                "org.pushingpixels.substance.api.skin.SubstanceGraphiteAquaLookAndFeel");
        UIManager.installLookAndFeel("Graphite Glass (Dark)",
                "org.pushingpixels.substance.api.skin.SubstanceGraphiteGlassLookAndFeel");
        UIManager.installLookAndFeel("Magellan (Dark)",
                "org.pushingpixels.substance.api.skin.SubstanceMagellanLookAndFeel");
        UIManager.installLookAndFeel("Raven (Dark)",
                "org.pushingpixels.substance.api.skin.SubstanceRavenLookAndFeel");
        UIManager.installLookAndFeel("Twilight (Dark)",
                "org.pushingpixels.substance.api.skin.SubstanceTwilightLookAndFeel");

        // The task runs after the startup code already queued or running, once, against whichever
        // look and feel is installed at that moment. Swing defaults are read and changed on the
        // event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A package-prefix test, so any skin class in that package matches, not just those
                // registered above.
                if (UIManager.getLookAndFeel().getClass().getCanonicalName().startsWith("org.pushingpixels.substance.api.skin")) {
                    Color tab_unsel_fill = UIManager.getDefaults().getColor("TabbedPane.background");
                    Color labelForeground = UIManager.getDefaults().getColor("Label.foreground");
                    // Brightness is compared by summing RGB components. Light text on a darker tab
                    // means a dark skin, so the fill is darkened to 70 percent. For example,
                    // background (60,60,60) and text (220,220,220) give 660 > 180, and 60*0.7
                    // yields 42 per channel.
                    if (labelForeground.getRed() + labelForeground.getGreen() + labelForeground.getBlue() > tab_unsel_fill.getRed() + tab_unsel_fill.getGreen() + tab_unsel_fill.getBlue()) {
                        tab_unsel_fill = new Color(Math.max((int) (tab_unsel_fill.getRed() * 0.7f), 0), Math.max((int) (tab_unsel_fill.getGreen() * 0.7f), 0), Math.max((int) (tab_unsel_fill.getBlue() * 0.7f), 0));
                    } else {
                        // Dark text means a light skin, so the fill is brightened by 5.5 percent,
                        // capped at 255. For example, background (200,200,200) and text (0,0,0)
                        // give 0 < 600, and 200*1.055 yields 211 per channel.
                        tab_unsel_fill = new Color(Math.min((int) (tab_unsel_fill.getRed() * 1.055f), 255), Math.min((int) (tab_unsel_fill.getGreen() * 1.055f), 255), Math.min((int) (tab_unsel_fill.getBlue() * 1.055f), 255));
                    }
                    // This is a non-standard key; the color is only available to code that asks
                    // for "tab_unsel_fill" by name.
                    UIManager.put("tab_unsel_fill", tab_unsel_fill);

                    // UIManager.put stores developer defaults, which take precedence over the
                    // skin's own values. Label.background itself is never overwritten, so each of
                    // these lookups returns the same color.
                    UIManager.put("Button.background", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("Button.light", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("ColorChooser.swatchesDefaultRecentColor", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("ComboBox.buttonBackground", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("InternalFrame.borderColor", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("InternalFrame.borderLight", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("ProgressBar.background", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("RadioButton.light", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("ScrollBar.foreground", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("ScrollBar.thumb", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("TableHeader.focusCellBackground", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("TextField.light", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("ToggleButton.background", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("ToggleButton.light", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("ToolBar.dockingBackground", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("ToolBar.floatingBackground", UIManager.getDefaults().getColor("Label.background"));
                    UIManager.put("ToolBar.light", UIManager.getDefaults().getColor("Label.background"));

                    try {
                        // The old LabelUI's static createUI is captured before the key is
                        // replaced; afterwards the defaults no longer name it. If lookup
                        // fails, the key is left unchanged and labels keep the old UI.
                        OptionsLabelUI.setDefaultUICreator(Class.forName(UIManager.getDefaults().getString("LabelUI")).getDeclaredMethod("createUI", JComponent.class));
                        // Swing resolves this class name to its static createUI(JComponent)
                        // method, so every label UI created afterwards goes through
                        // OptionsLabelUI.createUI.
                        UIManager.put("LabelUI", OptionsLabelUI.class.getCanonicalName());
                    } catch (NoSuchMethodException ex) {
                        Exceptions.printStackTrace(ex);
                    } catch (SecurityException ex) {
                        Exceptions.printStackTrace(ex);
                    } catch (IllegalArgumentException ex) {
                        Exceptions.printStackTrace(ex);
                    } catch (ClassNotFoundException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }
            }
        });

    }

}
