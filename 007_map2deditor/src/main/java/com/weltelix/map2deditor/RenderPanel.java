package com.weltelix.map2deditor;

import ca.fentatec.jdryad.input.ControllerBinder;
import ca.fentatec.jdryad.input.InputManager;
import ca.fentatec.jdryad.render.JOGLRenderer;
import ca.fentatec.jdryad.render.PhysicalCamera;
import ca.fentatec.jdryad.render.RenderManager;
import ca.fentatec.jdryad.timing.TickerTapeClock;

import com.jogamp.opengl.util.FPSAnimator;
import com.weltelix.map2deditor.tool.CameraMovementTool;
import com.weltelix.map2deditor.tool.ToolManager;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.awt.GLJPanel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.vecmath.Vector2f;

import net.java.games.input.Component;
import net.java.games.input.Controller;

/**
 * Hosts the GL view of the editor and drives each frame: input polling, focus arbitration between
 * this view and other Swing components, tool updates, then game update and render.
 */
public class RenderPanel extends JPanel implements GLEventListener {
    // The target frame rate of the application, in frames per second.
    public static final int TARGET_FRAME_RATE = 60;
    // The maximum interval between updates, in seconds.
    public static final double MAX_UPDATE_TIME = 0.12;
    
    private static class RenderGLJPanel extends GLJPanel {
        /**
         * Override requestFocusInWindow to forward the request to
         * requestFocus, so the panel takes focus even if it is not yet
         * the focused component of its window.
         */
        @Override
        public boolean requestFocusInWindow(boolean temporary) {
            return super.requestFocus(temporary);
        }
    }
    /**
     * Holds the id returned for the left-button binding only; stays -1 until a mouse-like
     * controller is bound, and the middle and right bindings share the name but are not tracked
     * here.
     */
    private static int focusTraverserInputID = -1;
    /**
     * Accepts mouse, trackpad and trackball controllers and maps all three buttons to
     * "focusTraverser", so any click over the view counts as a focus request.
     */
    private static final ControllerBinder mouseBinder =
            new ControllerBinder() {

        @Override
        public boolean checkRequirementsOnInputChange() {
            return false;
        }

        @Override
        public boolean meetsRequirements(Controller controller) {
            return controller.getType() == Controller.Type.MOUSE ||
                    controller.getType() == Controller.Type.TRACKPAD ||
                    controller.getType() == Controller.Type.TRACKBALL;
        }

        @Override
        public void bind(Controller controller) {
            focusTraverserInputID = InputManager.getInstance().addInputBinding(
                    this,
                    0,
                    "focusTraverser",
                    controller,
                    Component.Identifier.Button.LEFT);
            InputManager.getInstance().addInputBinding(
                    this,
                    0,
                    "focusTraverser",
                    controller,
                    Component.Identifier.Button.MIDDLE);
            InputManager.getInstance().addInputBinding(
                    this,
                    0,
                    "focusTraverser",
                    controller,
                    Component.Identifier.Button.RIGHT);
        }
    };
    /**
     * Only the button ids are read from the binder; display reads focusTraverserInputID through
     * InputManager.isPressed.
     */
    private final RenderGLJPanel glJPanel = new RenderGLJPanel();
    private final TickerTapeClock tickerTapeClock = new TickerTapeClock();
    private final Game game;
    private final ToolManager toolManager;
    private boolean waitingForFocus = true;
    private Window rootWindow = null;
    
    public RenderPanel() {
        this(null,null);
    }
    /**
     * The no-argument constructor passes null for both, which only works while no mouse event or
     * GL callback reaches the panel, since those dereference game and toolManager.
     */
    public RenderPanel(Game game, ToolManager toolManager) {
        super(new BorderLayout());
        
        this.game = game;
        
        this.toolManager = toolManager;
        
        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // Focus is claimed on press only when the renderer lacks it, so repeated clicks do
                // not re-request focus every time.
                if (!game.getRenderManager().getRenderer().hasFocus()) {
                    glJPanel.requestFocusInWindow();
                    
                    game.getRenderManager().getRenderer().setFocus(true);
                }
            }
            
            @Override
            public void mouseWheelMoved(MouseWheelEvent mwe) {
                if (!game.getRenderManager().getRenderer().hasFocus()) {
                    // The wheel path passes true, a temporary focus request, unlike the press
                    // path.
                    glJPanel.requestFocusInWindow(true);
                    
                    game.getRenderManager().getRenderer().setFocus(true);
                }
            }
        };
        addMouseListener(mouseAdapter);
        addMouseWheelListener(mouseAdapter);
        
        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent ae) {
                rootWindow = SwingUtilities.getWindowAncestor(RenderPanel.this);
                
                // The animator is created in the constructor, so it exists here; the check avoids
                // starting it twice when the panel is re-added after removal.
                if (!glJPanel.getAnimator().isStarted()) {
                    glJPanel.getAnimator().start();
                }
            }
            
            @Override
            public void ancestorRemoved(AncestorEvent ae) {
                // Clearing rootWindow makes the focus checks in display treat the panel as not in
                // a focused window.
                rootWindow = null;
                glJPanel.getAnimator().stop();
            }
            
            @Override
            public void ancestorMoved(AncestorEvent ae) {
                // Stub.
            }
        });
        
        // Set up the GLJPanel shared context.
        glJPanel.setSharedAutoDrawable(RenderManager.getSharedResourcesDrawable());
        // Receive the GL lifecycle callbacks of the panel.
        glJPanel.addGLEventListener(this);
        
        // Allow the panel to take keyboard focus.
        glJPanel.setFocusable(true);
        glJPanel.setRequestFocusEnabled(true);
        
        add(glJPanel, BorderLayout.CENTER);
        
        // Initialize the animator now so it's ready to go.
        glJPanel.setAnimator(new FPSAnimator(glJPanel, TARGET_FRAME_RATE));
    }
    
    /**
     * Called when the panel's GL context initializes.
     */
    @Override
    public void init(GLAutoDrawable drawable) {
        // The renderer must be set before initialize and loadContent, and the default tool casts
        // the camera to PhysicalCamera, so the camera must be of that type by then.
        game.getRenderManager().setRenderer(new JOGLRenderer(glJPanel, game.getRenderManager()));
        // We are ready to initialize the game, to load content, and to install
        // a tool.
        game.initialize();
        game.loadContent();
        // Install the default tool.
        toolManager.activateTool(new CameraMovementTool(game, (PhysicalCamera) (game.getRenderManager().getCamera())));
        // Set up the InputManager for our mouse tracking.
        // Listen for mouse movement and clicks.
        InputManager.getInstance().addControllerBinder(mouseBinder);

        // Mark the time and start the animator.
        tickerTapeClock.reset();
        // The clock is reset just before starting so the first frame's elapsed time does not
        // include load time.
        glJPanel.getAnimator().start();
    }
    
    @Override
    public void setTransferHandler(TransferHandler newHandler) {
        super.setTransferHandler(newHandler);
        // Forwarded because drops land on the inner GL panel, which covers this panel entirely.
        glJPanel.setTransferHandler(newHandler);
    }
    
    @Override
    public void dispose(GLAutoDrawable drawable) {
        // Stops the animator before unloading so no display call runs against unloaded content.
        glJPanel.getAnimator().stop();
        
        game.unloadContent();
    }
 
    /**
     * Each frame clamps the elapsed time to MAX_UPDATE_TIME; at 60 fps a normal step is about
     * 0.0167 s, while a 0.5 s stall is cut to 0.12 s.
     */
    @Override
    public void display(GLAutoDrawable drawable) {
        // Determine time since last game tick.
        double updateTime = tickerTapeClock.getElapsedSeconds();
        // Don't allow big updates.
        updateTime = updateTime > MAX_UPDATE_TIME ? MAX_UPDATE_TIME : updateTime;

        // Input must be polled before the focus checks, which read button state and scroll
        // velocity for this frame.
        InputManager.getInstance().update();
          
        // Check focus or lack thereof.
        {
            // If our mouse panel had focus but the mouse is not scrolling, then
            // push focus back so that others may use it (typing, etc).
            // The mouse scroll case is covered by MouseWheelListener.
            if (InputManager.getInstance().getMouseScrollVelocity() == 0f) {
                // When another component is the permanent owner but not the current owner, focus
                // is handed back to it and the renderer drops its focus flag.
                java.awt.Component permanentFocusOwner = KeyboardFocusManager.
                        getCurrentKeyboardFocusManager().
                        getPermanentFocusOwner();

                if (permanentFocusOwner != null && permanentFocusOwner != glJPanel) {
                    // In the case that we have focus of any other kind and it didn't clear it by regaining
                    // focus, then we push focus back to that other component. This allows refocusing if someone
                    // programmatically mangles focus for us.
                    if (!permanentFocusOwner.isFocusOwner()) {
                        permanentFocusOwner.requestFocusInWindow();
                        game.getRenderManager().getRenderer().setFocus(false);
                    }
                }
            }
        }
        
        // Determine if we are waiting for focus.
        {
            // Assume we are waiting for focus
            waitingForFocus = true;
            
            // If we have a focus-request and our window is focused, then
            // our context may be ready.
            
            if (rootWindow != null && rootWindow.isFocused() &&
                    (InputManager.getInstance().isPressed(focusTraverserInputID) ||
                    InputManager.getInstance().getMouseScrollVelocity() != 0f)) {
                // A click or scroll inside the renderer keeps the focus flag; outside it the
                // renderer gives focus up.
                Vector2f cursorPosition = InputManager.getInstance().getCursorPosition();
                
                // If we have a positional request and we're over this
                // renderer, then check to see if our context has focus.
                // Actual logic is done elsewhere.
                if (cursorPosition != null &&
                        game.getRenderManager().getRenderer().contains(cursorPosition)) {
                    waitingForFocus = game.getRenderManager().getRenderer().hasFocus();
                } else {
                    // Good ole competitive world... Somebody else wants focus now!
                    game.getRenderManager().getRenderer().setFocus(false);
                }
            }
        }      
        // Runs every frame, even while waiting for focus, so the status line stays current.
        CursorPositionStatusLineElement.updateCursorPosition(game);
        // Must run before toolManager.update so a tool deactivated during the previous tick is not
        // updated.
        toolManager.handleRegistration(); // A tool may have been deactivated during the display tick.
        
        // Only update the tools if not waiting for context focus.
        if (!waitingForFocus || (rootWindow != null && rootWindow.isFocused() &&
                game.getRenderManager().getRenderer().hasFocus())) {
            // Update the tools first.
            toolManager.update(updateTime);
        }
        // Update the game after the tools; tools may act upon objects and desync positions
        // with respect to physics and render updates.
        game.update(updateTime);
        // Render!
        game.render(updateTime);
    }
    
    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        // Ignores the given size; the game reads its dimensions itself.
        game.resize();
    }
}
