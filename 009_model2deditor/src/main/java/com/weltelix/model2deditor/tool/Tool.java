package com.weltelix.model2deditor.tool;

import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;

/**
 * Base class of the canvas tools. The render panel adds the active tool as its mouse and mouse
 * motion listener, so a tool overrides only the mouse methods it needs.
 */
public abstract class Tool extends MouseAdapter {

    /**
     * Draws the tool's feedback on top of the model, in canvas coordinates.
     */
    public abstract void draw(Graphics2D g2d);

    /**
     * Drops any half-finished action before another tool takes over. Does nothing by default.
     */
    public void reset() {
    }

    /**
     * Called when the tool becomes active. Does nothing by default.
     */
    public void addKeyBindings() {
    }

    /**
     * Called when the tool stops being active. Does nothing by default.
     */
    public void removeKeyBindings() {
    }
}
