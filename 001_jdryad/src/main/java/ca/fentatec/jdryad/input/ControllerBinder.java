package ca.fentatec.jdryad.input;

import net.java.games.input.Controller;

/**
 * A controller binder takes one or more controller inputs and forwards them on to handlers.
 */
public interface ControllerBinder {
	
	/**
	 * @param controller A controller that might be bound
	 * @return true if this binder applies to the provided controller instance
	 */
	public boolean meetsRequirements(Controller controller);
	
	
	/**
	 * Binds to the controller.  This allows generalized events (like pressing the 'enter' key) to be bound to device-specific events.
	 * @param controller The controller to bind
	 */
	public void bind(Controller controller);
	
	/**
	 * Returns true if input controller bindings need to be checked when inputs are added or removed.
	 * @return If bind needs to be additionally called when the active inputs change
	 */
	public boolean checkRequirementsOnInputChange();
}
