package com.weltelix.map2deditor.tool;

import ca.fentatec.jdryad.render.RenderManager;
import ca.fentatec.jdryad.render.Renderable;

/**
 * Base class of the view tools. A tool is a renderable, so while it is active the tool manager
 * has it drawn over the map with render(Renderer), which each tool implements.
 */
public abstract class Tool extends Renderable {

    /**
     * Constructor.
     * @param renderManager The render manager the tool is drawn by
     */
    public Tool(RenderManager renderManager) {
        // The tool manager registers the tool with this render manager when it is activated and
        // deregisters it when it is deactivated.
        super(renderManager);
    }

    /**
     * Called when the tool becomes active, before its first update; binds its inputs.
     */
    public abstract void activate();

    /**
     * Called when the tool stops being active; releases its inputs.
     */
    public abstract void deactivate();

    /**
     * Called every frame while the tool is active and the view has focus.
     * @param elapsedTime The time since the last frame, in seconds
     */
    public abstract void update(double elapsedTime);
}
