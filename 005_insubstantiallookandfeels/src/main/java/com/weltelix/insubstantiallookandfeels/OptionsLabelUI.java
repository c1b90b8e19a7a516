/*
 * Acts as a LabelUI installed in place of the skin's label UI. Its static createUI picks a
 * delegate by the component's class name. The options window's category button gets a Metal label
 * UI wrapped in this class, and any other label gets whatever the stored factory method returns.
 * The wrapper forwards each LabelUI call to its delegate, except that update first resets the
 * component's colors. setDefaultUICreator must run before any label UI is created through this
 * class, since defaultUICreator starts null.
 */
package com.weltelix.insubstantiallookandfeels;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.metal.MetalLabelUI;

public class OptionsLabelUI extends LabelUI {

    private final LabelUI wrappedUI;
    /**
     * Static and shared by every instance. Holds a static createUI(JComponent) method of the
     * previous LabelUI class.
     */
    private static Method defaultUICreator;

    public static void setDefaultUICreator(Method creator) {
        defaultUICreator = creator;
    }
    
    public static ComponentUI createUI(JComponent c) {
        try {
            // A canonical name joins a nested class to its outer class with a dot, which is why
            // "OptionsPanel.CategoryButton" is compared.
            if ("org.netbeans.modules.options.OptionsPanel.CategoryButton".equals(c.getClass().getCanonicalName())) {
                return new OptionsLabelUI((LabelUI) MetalLabelUI.createUI(c));
            } else {
                // The method is static, so the target is null. The JComponent cast makes the null
                // a single argument rather than a null varargs array, so the factory receives a
                // null component.
                return (LabelUI) defaultUICreator.invoke(null, (JComponent)null);
            }
        } catch (IllegalAccessException ex) {
            throw new RuntimeException("OptionsLabelUI.createUI() exception!", ex);
        } catch (IllegalArgumentException ex) {
            throw new RuntimeException("OptionsLabelUI.createUI() exception!", ex);
        } catch (InvocationTargetException ex) {
            throw new RuntimeException("OptionsLabelUI.createUI() exception!", ex);
        }
    }

    public OptionsLabelUI(LabelUI wrappedUI) {
        this.wrappedUI = wrappedUI;
    }

    @Override
    public Accessible getAccessibleChild(JComponent component, int i) {
        return wrappedUI.getAccessibleChild(component, i);
    }

    @Override
    public int getAccessibleChildrenCount(JComponent component) {
        return wrappedUI.getAccessibleChildrenCount(component);
    }

    @Override
    public Component.BaselineResizeBehavior getBaselineResizeBehavior(JComponent component) {
        return wrappedUI.getBaselineResizeBehavior(component);
    }

    @Override
    public int getBaseline(JComponent component, int width, int height) {
        return wrappedUI.getBaseline(component, width, height);
    }

    @Override
    public boolean contains(JComponent component, int x, int y) {
        return wrappedUI.contains(component, x, y);
    }

    @Override
    public Dimension getMaximumSize(JComponent component) {
        return wrappedUI.getMaximumSize(component);
    }

    @Override
    public Dimension getMinimumSize(JComponent component) {
        return wrappedUI.getMinimumSize(component);
    }

    @Override
    public Dimension getPreferredSize(JComponent component) {
        return wrappedUI.getPreferredSize(component);
    }

    @Override
    public void update(Graphics graphics, JComponent component) {
        // Colors are reset on every update pass, so any colors set on the button since the last
        // pass are replaced with the current label defaults before the delegate fills and paints.
        component.setBackground(UIManager.getDefaults().getColor("Label.background"));
        component.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
        wrappedUI.update(graphics, component);
    }

    @Override
    public void paint(Graphics graphics, JComponent component) {
        wrappedUI.paint(graphics, component);
    }

    @Override
    public void uninstallUI(JComponent component) {
        wrappedUI.uninstallUI(component);
    }

    @Override
    public void installUI(JComponent component) {
        wrappedUI.installUI(component);
    }
}
