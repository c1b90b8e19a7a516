package com.weltelix.map2deditor.tool;

import com.weltelix.map2deditor.Game;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Keeps the active tools of a map view, updates them and has them drawn. Tools are activated and
 * deactivated from the UI thread as well as from the GL thread, so requests are queued and only
 * applied in handleRegistration, on the view's own loop, in the order they were made.
 */
public class ToolManager {

    /**
     * The render pass the active tools are drawn in, after the entities.
     */
    public static final int TOOL_RENDER_PASS = 1;

    /**
     * A queued request: activate when true, deactivate when false.
     */
    private static class Request {
        private final Tool tool;
        private final boolean activate;

        Request(Tool tool, boolean activate) {
            this.tool = tool;
            this.activate = activate;
        }
    }

    private final Game game;
    /**
     * Insertion order is the activation order that update follows, and a tool can be in the set
     * only once. Only handleRegistration and update touch the set, never the request methods, so
     * it takes no lock.
     */
    private final LinkedHashSet<Tool> activeTools = new LinkedHashSet<>();
    private final ArrayList<Request> requests = new ArrayList<>();

    /**
     * Constructor.
     * @param game The game the tools act upon
     */
    public ToolManager(Game game) {
        this.game = game;
    }

    /**
     * Queues the tool to become active. A tool that is already active stays as it is.
     * @param tool The tool to activate
     */
    public void activateTool(Tool tool) {
        synchronized (requests) {
            requests.add(new Request(tool, true));
        }
    }

    /**
     * Queues the tool to stop being active. A tool that is not active is left alone.
     * @param tool The tool to deactivate
     */
    public void deactivateTool(Tool tool) {
        synchronized (requests) {
            requests.add(new Request(tool, false));
        }
    }

    /**
     * Applies the queued requests: an activated tool is told so and drawn from then on, a
     * deactivated one is told so and no longer drawn.
     */
    public void handleRegistration() {
        ArrayList<Request> pending;

        synchronized (requests) {
            // The queue is copied and cleared under the lock, and the copy is worked through after
            // the lock is released. The tools' activate and deactivate calls therefore run outside
            // the lock, and a request made during them waits for the next call.
            pending = new ArrayList<>(requests);
            requests.clear();
        }

        // Requests apply in the order they were made. An activate followed by a deactivate in one
        // batch activates the tool once, then deactivates it once, and leaves it inactive.
        for (Request request : pending) {
            if (request.activate) {
                // add is false for a tool already active, so a repeated activation neither calls
                // activate again nor registers the renderable twice. remove below does the same
                // for a tool that is not active.
                if (activeTools.add(request.tool)) {
                    request.tool.activate();
                    game.getRenderManager().registerRenderable(request.tool, TOOL_RENDER_PASS);
                }
            } else if (activeTools.remove(request.tool)) {
                request.tool.deactivate();
                game.getRenderManager().deregisterRenderable(request.tool);
            }
        }
    }

    /**
     * Updates the active tools in the order they were activated.
     * @param elapsedTime The time since the last frame, in seconds
     */
    public void update(double elapsedTime) {
        for (Tool tool : activeTools) {
            tool.update(elapsedTime);
        }
    }
}
