/*
 * Checks ToolManager's request handling. activateTool and deactivateTool only record a request,
 * and the request takes effect when handleRegistration runs. Only then is the tool's activate or
 * deactivate called and the tool registered with or removed from the game's render manager.
 * ToolManager's update reaches only tools that are active. CountingTool counts those calls. A
 * repeated request for the state a tool is already in is ignored, and when activate and deactivate
 * are both pending, the later one decides.
 */
package com.weltelix.map2deditor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.fentatec.jdryad.render.Renderer;

import com.weltelix.map2deditor.Game;

import org.junit.Test;

/**
 * Tools are switched on and off from any thread and take effect on the view's loop, where the
 * active ones are updated and drawn. Needs a display for GL.
 */
public class ToolManagerTest {

    private final Game game = new Game(null);
    private final ToolManager toolManager = new ToolManager(game);

    /**
     * Counts the calls that ToolManager makes on it.
     */
    private class CountingTool extends Tool {
        int activations = 0;
        int deactivations = 0;
        int updates = 0;

        CountingTool() {
            // The tool is built on the game's render manager, where the manager registers it for
            // drawing.
            super(game.getRenderManager());
        }

        @Override
        public void activate() {
            activations++;
        }

        @Override
        public void deactivate() {
            deactivations++;
        }

        @Override
        public void update(double elapsedTime) {
            updates++;
        }

        @Override
        public void render(Renderer renderer) {
        }
    }

    @Test
    public void requestsTakeEffectInHandleRegistration() {
        // Before handleRegistration the request is pending: activate has not run, update skips the
        // tool, and it is not registered.
        CountingTool tool = new CountingTool();
        toolManager.activateTool(tool);
        toolManager.update(0.01);
        assertEquals(0, tool.activations);
        assertFalse(game.getRenderManager().isRenderableRegistered(tool));

        // The second activateTool finds the tool already active. After the next
        // handleRegistration, activations stays 1, the tool is registered on TOOL_RENDER_PASS, and
        // one update reaches it.
        toolManager.handleRegistration();
        // activated twice, as the editor does with its select tools; the second is ignored
        toolManager.activateTool(tool);
        toolManager.handleRegistration();
        toolManager.update(0.01);
        assertEquals(1, tool.activations);
        assertEquals(1, tool.updates);
        assertTrue(game.getRenderManager().isRenderableRegistered(tool));
        assertEquals(ToolManager.TOOL_RENDER_PASS, tool.getRenderPass());

        // Two deactivations give one deactivate call. The following update no longer reaches the
        // tool, so updates stays 1.
        toolManager.deactivateTool(tool);
        toolManager.deactivateTool(tool);
        toolManager.handleRegistration();
        toolManager.update(0.01);
        assertEquals(1, tool.deactivations);
        assertEquals(1, tool.updates);
        assertFalse(game.getRenderManager().isRenderableRegistered(tool));
    }

    @Test
    public void laterRequestWins() {
        CountingTool tool = new CountingTool();
        // With activate and then deactivate both pending, the deactivate wins. The tool is never
        // updated or registered.
        toolManager.activateTool(tool);
        toolManager.deactivateTool(tool);
        toolManager.handleRegistration();
        toolManager.update(0.01);
        assertEquals(0, tool.updates);
        assertFalse(game.getRenderManager().isRenderableRegistered(tool));
    }
}
