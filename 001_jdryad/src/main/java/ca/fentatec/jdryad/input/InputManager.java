/*
 * Tracks JInput controllers, polls them each frame, gives named actions integer ids per binder and
 * player, and binds those ids to controller components so callers can read summed values and held,
 * pressed and released states. The constructor registers a built-in binder for mouse-like devices,
 * listens for controller events and replays every current controller through controllerAdded.
 * Binders choose per controller whether to bind; those that check requirements on input change run
 * again in update whenever a controller's polled values differ from its snapshot. update must run
 * once per frame, because it copies each component's value into prevControllerState before
 * polling, and the edge queries compare against that copy.
 */
package ca.fentatec.jdryad.input;

import ca.fentatec.trielib.CompressedIntTrieMap;
import ca.fentatec.trielib.IntTrieMap;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector2f;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.ControllerEvent;
import net.java.games.input.ControllerListener;

public class InputManager implements ControllerListener {
	
	/**
	 * Holder idiom: the JVM initializes this nested class, and so builds the shared instance, only
	 * when getInstance first reads the field.
	 */
	private static class InstanceHolder {
		
		private static InputManager instance = new InputManager();
		
	}
	
	/**
	 * Pairs a controller with one of its components, as returned by getFirstInput.
	 */
	public static class Input {
		public Controller controller;
		public Component component;
		
		public Input(Controller controller, Component component) {
			this.controller = controller;
			this.component = component;
		}
	}
	
	/**
	 * Stays -1 until the built-in mouse binder runs; ids start at 0, so getSummedValues(-1) finds
	 * no binding and returns 0.
	 */
	private int mouseX_ID = -1;
	private int mouseY_ID = -1;
	private int mouseWheel_ID = -1;
	
	/**
	 * Holds controllers in the order they were added, which is the search order for getFirstInput
	 * and getFirstControllerThatPressed.
	 */
	private final LinkedList<Controller> controllers = new LinkedList<Controller>();
	/**
	 * Maps each controller to its components' values as read just before the latest poll; entries
	 * start empty in controllerAdded and fill on the first update.
	 */
	private final HashMap<Controller, HashMap<Component, Float>> prevControllerState = new HashMap<Controller, HashMap<Component, Float>>();
	
	private final LinkedHashSet<ControllerBinder> controllerBinders = new LinkedHashSet<ControllerBinder>(); 
	private final LinkedHashSet<ControllerBinder> inputChangeControllerBinders = new LinkedHashSet<ControllerBinder>();
	/**
	 * Maps action id to controller to the set of that controller's components bound to the action.
	 */
	private final CompressedIntTrieMap<HashMap<Controller, HashSet<Component>>> bindings = new CompressedIntTrieMap<HashMap<Controller, HashSet<Component>>>();
	/**
	 * Maps owner to player index to action name to action id; getActionIdentifier resolves names
	 * through these three levels.
	 */
	private final HashMap<ControllerBinder, CompressedIntTrieMap<HashMap<String, Integer>>> actionIdentifiers = new HashMap<ControllerBinder, CompressedIntTrieMap<HashMap<String, Integer>>>();
	/**
	 * Only increases, so an id freed by deregistration is never handed out again.
	 */
	private int nextActionIdentifier = 0;
	
	static {
		// This runs when the class initializes, before any instance exists, so the JInput plugin
		// properties are set before ControllerEnvironment is first touched.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.startsWith("windows")) {
			System.setProperty("jinput.useDefaultPlugin", "false");
			System.setProperty("jinput.plugins", "net.java.games.input.DirectInputEnvironmentPlugin");
		} else if (os.startsWith("linux")) {
			System.setProperty("jinput.plugins", "net.java.games.input.AWTEnvironmentPlugin");
		}
	}
	
	public static InputManager getInstance() {
		return InstanceHolder.instance;
	}
	
	public InputManager() {
		// Returns false from checkRequirementsOnInputChange, so it goes into controllerBinders and
		// binds only when it is added or a controller arrives. With several mice, registerAction
		// returns the same ids, so their axes are summed together under player Integer.MIN_VALUE.
		addControllerBinder(new ControllerBinder() {
			@Override
			public boolean checkRequirementsOnInputChange() {
				return false;
			}

			@Override
			public boolean meetsRequirements(Controller controller) {
				if (controller.getType() == Controller.Type.MOUSE || controller.getType() == Controller.Type.TRACKPAD || controller.getType() == Controller.Type.TRACKBALL)
					return true;
				
				return false;
			}

			@Override
			public void bind(Controller controller) {
				mouseX_ID = addInputBinding(this, Integer.MIN_VALUE, "mouseX", controller, Component.Identifier.Axis.X);
				mouseY_ID = addInputBinding(this, Integer.MIN_VALUE, "mouseY", controller, Component.Identifier.Axis.Y);
				mouseWheel_ID = addInputBinding(this, Integer.MIN_VALUE, "mouseWheel", controller, Component.Identifier.Axis.Z);
			}
		});
		// The listener is added first, then every controller already present is replayed through
		// controllerAdded, because the binder above found an empty list when it was added.
		ControllerEnvironment.getDefaultEnvironment().addControllerListener(this);
		
		for (Controller controller : ControllerEnvironment.getDefaultEnvironment().getControllers()) {
			controllerAdded(new ControllerEvent(controller));
		}
	}
	
	/**
	 * Snapshot first, then poll: after this call prevControllerState holds last frame's values and
	 * getPollData returns this frame's.
	 */
	public void update() {
		for (Controller controller : controllers) {
			for (Component component : controller.getComponents()) {
				prevControllerState.get(controller).put(component, new Float(component.getPollData()));
			}
			
			controller.poll();
			
			// The comparison walks every component, so it is skipped when no binder wants
			// input-change checks.
			if (!inputChangeControllerBinders.isEmpty() && hasControllerStateChanged(controller)) {
				updateControllerBinders(inputChangeControllerBinders, controller);
			}
		}
	}
	
	/**
	 * Both binder sets are run, so input-change binders also get a chance when a controller first
	 * appears.
	 */
	public void controllerAdded(ControllerEvent ce) {
		Controller controller = ce.getController();
		
		controllers.add(controller);
		prevControllerState.put(controller, new HashMap<Component, Float>());
		
		updateControllerBinders(controllerBinders, controller);
		updateControllerBinders(inputChangeControllerBinders, controller);
	}

	@Override
	public void controllerRemoved(ControllerEvent ce) {
		// Removes the controller from every action's bindings and drops actions left empty; the
		// action ids stay registered by name.
		Controller controller = ce.getController();
		
		controllers.remove(controller);
		prevControllerState.remove(controller);
		
		clearBindings(controller);
	}
	
	public void addControllerBinder(ControllerBinder controllerBinder) {
		// The binder goes into exactly one set, chosen by checkRequirementsOnInputChange when it
		// is added; adding it a second time does nothing. It then binds at once to each known
		// controller it accepts.
		if (controllerBinder.checkRequirementsOnInputChange()) {
			if (inputChangeControllerBinders.contains(controllerBinder)) {
				return;
			}
			
			inputChangeControllerBinders.add(controllerBinder);
		} else {
			if (controllerBinders.contains(controllerBinder)) {
				return;
			}
			
			controllerBinders.add(controllerBinder);
		}
		
		for (Controller controller : controllers) {
			if (controllerBinder.meetsRequirements(controller)) {
				controllerBinder.bind(controller);
			}
		}
	}
	
	public void removeControllerBinder(ControllerBinder controllerBinder) {
		// Only stops future binding; the binder's actions and bindings stay until
		// deregisterActions is called.
		inputChangeControllerBinders.remove(controllerBinder);
		controllerBinders.remove(controllerBinder);
	}
	
	private void updateControllerBinders(Set<ControllerBinder> controllerBinders, Controller controller) {
		for (ControllerBinder controllerBinder : controllerBinders) {
			if (controllerBinder.meetsRequirements(controller)) {
				controllerBinder.bind(controller);
			}
		}
	}
	
	/**
	 * The comparison uses Float.equals on the autoboxed poll value, so it needs exact equality and
	 * returns at the first difference. Every component needs a snapshot, which exists only after
	 * update has run for this controller.
	 */
	public boolean hasControllerStateChanged(Controller controller) {
		for (Component component : controller.getComponents()) {
			if (!prevControllerState.get(controller).get(component).equals(component.getPollData())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the first component, in controller order, whose absolute value exceeds its dead
	 * zone: a value of -0.5 against a dead zone of 0.1 qualifies. Returns null when none does.
	 */
	public Input getFirstInput() {
		for (Controller controller : controllers) {
			for (Component component : controller.getComponents()) {
				if(Math.abs(component.getPollData()) > component.getDeadZone()) {
					return new Input(controller, component);
				}
			}
		}
		
		return null;
	}
	
	public Controller getFirstControllerThatPressed(Component.Identifier inputIdentifier) {
		Controller controller;
		for (Iterator<Controller> iterator = controllers.iterator(); iterator.hasNext();) {
			controller = iterator.next();
			Component component = controller.getComponent(inputIdentifier);
			
			// Comparing the saved value with !(x > 0) also counts a negative axis value as "not
			// pressed". It still unboxes a null entry, so this must only be called after update
			// has run at least once for every controller. Controllers without the component are
			// skipped.
			if (component != null && component.getPollData() > 0.0f && !(prevControllerState.get(controller).get(component) > 0.0f)) {
				return controller;
			}
		}
		
		return null;
	}
	
	public void clearAllBindings() {
		// Only component bindings go; action ids remain, so getActionIdentifier still resolves
		// every registered name.
		bindings.clear();
	}
	
	public void clearBindings(int actionIdentifier) {
		bindings.remove(actionIdentifier);
	}
	
	public void clearBindings(Controller controller) {
		// Entries are removed through the iterator because the loop is walking bindings' values at
		// the same time.
		for (Iterator<HashMap<Controller, HashSet<Component>>> iterator = bindings.values().iterator(); iterator.hasNext();) {
			HashMap<Controller, HashSet<Component>> controllerMappings = iterator.next();
			
			controllerMappings.remove(controller);
			
			if (controllerMappings.isEmpty()) {
				iterator.remove();
			}
		}
	}
	
	// TODO Not threadsafe
	public int registerAction(ControllerBinder owner, int playerIndex, String actionName) {
		// Returns the existing id when this owner, player and name are already registered;
		// otherwise it takes the next counter value and creates any missing inner maps.
		int actionIdentifier = getActionIdentifier(owner, playerIndex, actionName);
		
		if (actionIdentifier == -1) {
			actionIdentifier = nextActionIdentifier++; //TODO Not threadsafe
			
			// -1 is the not-found value of getActionIdentifier, so handing it out after the
			// counter wraps past Integer.MAX_VALUE is refused.
			if (actionIdentifier == -1) throw new RuntimeException("InputManager has run out of unique ids!");
				
			if (!actionIdentifiers.containsKey(owner)) 
				actionIdentifiers.put(owner, new CompressedIntTrieMap<HashMap<String, Integer>>());
			
			if (!actionIdentifiers.get(owner).containsKey(playerIndex)) 
				actionIdentifiers.get(owner).put(playerIndex, new HashMap<String, Integer>());
			
			actionIdentifiers.get(owner).get(playerIndex).put(actionName, actionIdentifier);
		}
			
		return actionIdentifier;
	}
	
	// TODO Not threadsafe
	public void deregisterAction(ControllerBinder owner, int playerIndex, String actionName) {
		// Clears the bindings for the removed id, then prunes empty per-player and per-owner maps,
		// so getActions returns null once an owner has no actions left.
		CompressedIntTrieMap<HashMap<String, Integer>> playerNumNameIdentifierBindings = actionIdentifiers.get(owner);
		if (playerNumNameIdentifierBindings == null) return;
		
		HashMap<String, Integer> nameIdentifierBindings = playerNumNameIdentifierBindings.get(playerIndex);
		if (nameIdentifierBindings == null) return;
		
		Integer actionIdentifier = nameIdentifierBindings.remove(actionName);
		if (actionIdentifier != null) {
			clearBindings(actionIdentifier);
		}
		
		if (nameIdentifierBindings.isEmpty()) {
			playerNumNameIdentifierBindings.remove(playerIndex);
		}
		
		if (playerNumNameIdentifierBindings.isEmpty()) {
			actionIdentifiers.remove(owner);
		}
	}
	
	// TODO Not threadsafe
	public void deregisterActions(ControllerBinder owner) {
		// Each name's bindings are cleared and its entry removed through the iterators, then the
		// owner is dropped. A null per-player map returns at once, which skips removing the owner.
		CompressedIntTrieMap<HashMap<String, Integer>> playerNumNameIdentifierBindings = actionIdentifiers.get(owner);
		if (playerNumNameIdentifierBindings == null) return;
		
		Iterator<IntTrieMap.Entry<HashMap<String, Integer>>> playerNumNameIdentifierIterator = playerNumNameIdentifierBindings.entrySet().iterator();
		while (playerNumNameIdentifierIterator.hasNext()) {
			HashMap<String, Integer> nameIdentifierBindings = playerNumNameIdentifierIterator.next().getValue();
			if (nameIdentifierBindings == null) return;
			
			Iterator<Map.Entry<String, Integer>> nameIdentifierIterator = nameIdentifierBindings.entrySet().iterator();
			while (nameIdentifierIterator.hasNext()) {
				Integer actionIdentifier = nameIdentifierIterator.next().getValue();
				if (actionIdentifier != null) {
					clearBindings(actionIdentifier);
				}
				
				nameIdentifierIterator.remove();
			}
			
			playerNumNameIdentifierIterator.remove();
		}
		
		actionIdentifiers.remove(owner);
	}
	
	public IntTrieMap<HashMap<String, Integer>> getActions(ControllerBinder owner) {
		// Returns the stored map itself, not a copy, or null for an owner with no actions.
		return actionIdentifiers.get(owner);
	}
	
	public int getActionIdentifier(ControllerBinder owner, int playerIndex, String actionName) {
		// Returns -1 when any of the three levels is missing.
		CompressedIntTrieMap<HashMap<String, Integer>> playerNumNameIdentifierBindings = actionIdentifiers.get(owner);
		if (playerNumNameIdentifierBindings == null) return -1;
		
		HashMap<String, Integer> nameIdentifierBindings = playerNumNameIdentifierBindings.get(playerIndex);
		if (nameIdentifierBindings == null) return -1;
		
		Integer identifier = nameIdentifierBindings.get(actionName);
		if (identifier == null) return -1;
		
		return identifier;
	}
	
	// TODO This is definitely not threadsafe! Note to look into if thread safety is needed through access to InputManager from multiple threads.
	public int addInputBinding(ControllerBinder owner, int playerIndex, String actionName, Controller controller, Component.Identifier inputIdentifier) {
		// A controller without the component registers nothing and returns the existing id or -1.
		// Otherwise the component joins a HashSet, so binding it twice has no effect. Binding one
		// name on two gamepads gives one id with two controller entries.
		Component component = controller.getComponent(inputIdentifier);
		if (component == null) return getActionIdentifier(owner, playerIndex, actionName);
		
		int actionIdentifier = registerAction(owner, playerIndex, actionName);
		
		if (!bindings.containsKey(actionIdentifier)) {
			bindings.put(actionIdentifier, new HashMap<Controller, HashSet<Component>>());
		}
		
		if (!bindings.get(actionIdentifier).containsKey(controller)) {
			bindings.get(actionIdentifier).put(controller, new HashSet<Component>());
		}
		
		bindings.get(actionIdentifier).get(controller).add(component);
		
		return actionIdentifier;
	}
	
	public void removeInputBinding(int actionIdentifier, Controller controller, Component.Identifier inputIdentifier) {
		// If the controller lacks the component, remove(null) leaves the set unchanged; empty
		// inner maps are then pruned.
		if (!bindings.containsKey(actionIdentifier)) return;
		if (!bindings.get(actionIdentifier).containsKey(controller)) return;
		
		bindings.get(actionIdentifier).get(controller).remove(controller.getComponent(inputIdentifier));
		
		if (bindings.get(actionIdentifier).get(controller).isEmpty()) {
			bindings.get(actionIdentifier).remove(controller);
		}
		
		if (bindings.get(actionIdentifier).isEmpty()) {
			bindings.remove(actionIdentifier);
		}
	}
	
	public Vector2f getCursorPosition() {
		// Screen coordinates from AWT, or null when AWT reports no pointer info or location.
		PointerInfo pointerInfo = MouseInfo.getPointerInfo();
		if (pointerInfo == null) return null;
		
		Point cursorPos = pointerInfo.getLocation();
		if (cursorPos == null) return null;
		
		return new Vector2f(cursorPos.x, cursorPos.y);
	}
	
	public Vector2f getMouseVelocity() {
		// Sums the bound X and Y axes over all bound mice; gives (0,0) until a mouse has been
		// bound.
		return new Vector2f(getSummedValues(mouseX_ID), getSummedValues(mouseY_ID));
	}
	
	public float getMouseScrollVelocity() {
		return getSummedValues(mouseWheel_ID);
	}
	
	// TODO May need to take dead zones, etc. into consideration!
	public float getSummedValues(int actionIdentifier) {
		// Adds raw poll values with no dead zone: components reading 0.5 and -0.2 give 0.3; an
		// unknown id gives 0.
		float summedValue = 0.0f;
		
		if (bindings.containsKey(actionIdentifier)) {
			for (Controller controller : bindings.get(actionIdentifier).keySet()) {
				for (Component component : bindings.get(actionIdentifier).get(controller)) {
					summedValue += component.getPollData();
				}
			}
			
			return summedValue;
		} else {
			return summedValue;
		}
	}
	
	/**
	 * True if any bound component reads above 0; an axis at -1.0 counts as up.
	 */
	public boolean isDown(int actionIdentifier) {
		boolean areAnyDown = false;
		
		if (bindings.containsKey(actionIdentifier)) {
			for (Controller controller : bindings.get(actionIdentifier).keySet()) {
				for (Component component : bindings.get(actionIdentifier).get(controller)) {
					areAnyDown = areAnyDown || (component.getPollData() > 0.0f);
				}
			}
			
			return areAnyDown;
		} else {
			return areAnyDown;
		}
	}
	
	// TODO May need to take dead zones, etc. into consideration!
	public boolean isPressed(int actionIdentifier) {
		// True if any bound component reads above 0 now but did not in the last snapshot. A button
		// held across two updates is pressed only after the first. Needs the snapshot that update
		// creates.
		boolean areAnyPressed = false;
		
		if (bindings.containsKey(actionIdentifier)) {
			for (Controller controller : bindings.get(actionIdentifier).keySet()) {
				for (Component component : bindings.get(actionIdentifier).get(controller)) {
					areAnyPressed = areAnyPressed || 
							((component.getPollData() > 0.0f) && !(prevControllerState.get(controller).get(component) > 0.0f));
				}
			}
			
			return areAnyPressed;
		} else {
			return areAnyPressed;
		}	
	}
	
	// TODO May need to take dead zones, etc. into consideration!
	public boolean isReleased(int actionIdentifier) {
		// The reverse edge: true if any bound component read above 0 in the snapshot but not now,
		// for example 1.0 in the last frame and 0.0 in this one.
		boolean areAnyReleased = false;
		
		if (bindings.containsKey(actionIdentifier)) {
			for (Controller controller : bindings.get(actionIdentifier).keySet()) {
				for (Component component : bindings.get(actionIdentifier).get(controller)) {
					areAnyReleased = areAnyReleased || 
							(!(component.getPollData() > 0.0f) && (prevControllerState.get(controller).get(component) > 0.0f));
				}
			}
			
			return areAnyReleased;
		} else {
			return areAnyReleased;
		}
	}
	
}
