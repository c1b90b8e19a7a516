package ca.fentatec.jdryad;

import ca.fentatec.jdryad.render.RenderManager;

import javax.vecmath.Vector4f;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

/**
 * Each game has its own entity manager and physics world.
 */
public abstract class Game {
	
	/**
	 * These are the velocity and position solver iteration counts passed to World.step each frame.
	 */
	public final static int VELOCITY_ITERATIONS = 8;
	public final static int POSITION_ITERATIONS = 3;
	
	private final static Vector4f DEFAULT_CLEAR_COLOR = new Vector4f(0,0,0,1);
	
	// the entity manager for the game
	private final EntityManager entityManager = new EntityManager(this);
	// the renderer for the game
	private final RenderManager renderManager = new RenderManager();
	// the physics world for this game
	private final World physicsWorld;
	// is the game paused?
	private boolean paused = false;
	
	/**
	 * Creates a new game with the provided gravity
	 * @param gravity
	 */
	public Game(Vec2 gravity) {
		// The world exists before any Entity is built, since Entity's constructor creates its body
		// here.
		physicsWorld = new World(gravity);
	}
		
	public EntityManager getEntityManager() {
		return entityManager;
	}
	
	public RenderManager getRenderManager() {
		return renderManager;
	}

	public World getPhysicsWorld() {
		return physicsWorld;
	}

	/**
	 * Checks to see if this game is paused.  This will suppress calls to update, but not render.
	 * @return Whether the game is paused
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * Sets pause state of the game.
	 * @param paused the new pause state
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Called at the launch of the game.  Sets up initial settings.
	 */
	public void initialize() {}
	
	/**
	 * Where textures, models, etc should be loaded.
	 */
	public void loadContent() {}
	
	/**
	 * Unloads all GL resources.
	 */
	public void unloadContent() {}
	
	/**
	 * Called when the game is resized
	 */
	public void resize() {}
	
	/**
	 * Runs update on entities and steps the physics world, unless the game is paused with setPaused(true).
	 * Override for additional functionality.  When this is called, EntityManager.handleRegistration() is called and then EntityManager.update(elapsedTime).
	 * @param elapsedTime
	 */
	public void update(double elapsedTime) {
		// While paused, registration changes stay queued and neither entities nor physics advance;
		// render still runs.
		if (!paused) {
			// Queued registration changes are applied before updating, so entities added last
			// frame get their first update and physics step this frame.
			entityManager.handleRegistration();
			entityManager.update(elapsedTime);
			// elapsedTime is narrowed to float and used directly as the physics time step, so
			// frame-time jitter carries into the simulation.
			physicsWorld.step((float)elapsedTime, 
					VELOCITY_ITERATIONS, 
					POSITION_ITERATIONS
			);
		}
	}
	
	/**
	 * Override for additional functionality.  When this is called, the default render pass specified in EntityManager is rendered.
	 */
	public void render(double elapsedTime) {
		// The screen is cleared to opaque black before the default pass is drawn.
		renderManager.clear(DEFAULT_CLEAR_COLOR);
		renderManager.render(entityManager.getDefaultRenderPass());
	}

}
