/*
 * Checks the input manager against a real keyboard controller from the AWT input plugin. A binder
 * asks to be bound to keyboard controllers and, when bound, registers a jump action for player 0
 * on the space key. The test then injects key events and calls update between them to step the
 * action through the pressed, down and released states. A second test checks that action
 * identifiers are keyed by owner, player and name, and that a freed identifier is not handed out
 * again.
 */
package ca.fentatec.jdryad.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import org.junit.Test;

public class InputManagerTest {

    private final InputManager input = new InputManager();

    /**
     * Set in bind so that key() sends its events to the controller the action is bound to; it
     * stays null until a keyboard is bound.
     */
    private Controller keyboard;

    /** Hands a key event to the keyboard the way AWT delivers it to the plugin's listener. */
    private void key(int id) {
        // A throwaway AWT component, needed only as the source of the KeyEvent.
        Canvas c = new Canvas();
        ((AWTEventListener) keyboard).eventDispatched(new KeyEvent(c, id, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
    }

    @Test
    public void keyboardBindingReportsPressDownAndRelease() {
        // A one-element array, so the anonymous binder can write the identifier back; it keeps -1
        // if bind never runs.
        final int[] jump = {-1};
        ControllerBinder binder = new ControllerBinder() {
            @Override
            public boolean meetsRequirements(Controller controller) {
                return controller.getType() == Controller.Type.KEYBOARD;
            }

            @Override
            public void bind(Controller controller) {
                keyboard = controller;
                jump[0] = input.addInputBinding(this, 0, "jump", controller, Component.Identifier.Key.SPACE);
            }

            @Override
            public boolean checkRequirementsOnInputChange() {
                return false;
            }
        };
        input.addControllerBinder(binder);
        // addControllerBinder is expected to bind matching controllers before it returns, so the
        // identifier is already set here.
        assertTrue("the AWT plugin gives a keyboard", jump[0] >= 0);
        assertEquals(jump[0], input.getActionIdentifier(binder, 0, "jump"));

        input.update();
        assertFalse(input.isDown(jump[0]));
        // No press has happened yet, so the lookup by key is expected to find no controller.
        assertNull("the mouse has no space key", input.getFirstControllerThatPressed(Component.Identifier.Key.SPACE));
        key(KeyEvent.KEY_PRESSED);
        // The injected event only takes effect on update, which is expected to report the action
        // as both pressed and down.
        input.update();
        assertTrue(input.isPressed(jump[0]));
        assertSame(keyboard, input.getFirstControllerThatPressed(Component.Identifier.Key.SPACE));
        assertTrue(input.isDown(jump[0]));
        // A second update with no new event clears pressed, so pressed holds for a single update.
        input.update();
        assertFalse(input.isPressed(jump[0]));
        key(KeyEvent.KEY_RELEASED);
        input.update();
        assertTrue(input.isReleased(jump[0]));

        assertNotNull(input.getActions(binder));
        // Deregistering the binder drops every action it owns: its action map is gone, lookups
        // give -1, and the old identifier no longer reads as down.
        input.deregisterActions(binder);
        assertNull(input.getActions(binder));
        assertEquals(-1, input.getActionIdentifier(binder, 0, "jump"));
        assertFalse(input.isDown(jump[0]));
    }

    @Test
    public void identifiersAreStablePerOwnerPlayerAndName() {
        ControllerBinder owner = new ControllerBinder() {
            @Override public boolean meetsRequirements(Controller controller) { return false; }
            @Override public void bind(Controller controller) {}
            @Override public boolean checkRequirementsOnInputChange() { return false; }
        };
        // Player numbers are taken as given, even Integer.MIN_VALUE. Registering the same owner,
        // player and name again must return the same identifier.
        int a = input.registerAction(owner, Integer.MIN_VALUE, "a");
        int b = input.registerAction(owner, 1, "a");
        assertEquals(a, input.registerAction(owner, Integer.MIN_VALUE, "a"));
        assertTrue(a != b);

        input.deregisterAction(owner, 1, "a");
        assertEquals(-1, input.getActionIdentifier(owner, 1, "a"));
        assertEquals(a, input.getActionIdentifier(owner, Integer.MIN_VALUE, "a"));
        // Re-registering a deregistered action gives a new, larger identifier instead of reusing
        // b.
        assertTrue(input.registerAction(owner, 1, "a") > b);
    }
}
