package ca.fentatec.jdryad;

import ca.fentatec.jdryad.math.Rectangle;
import ca.fentatec.jdryad.utils.MathUtils;
import ca.fentatec.trielib.LinkedTrieHashSet;

import javax.vecmath.Matrix3f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

/**
 * The entity manager keeps track of entities, and registers and deregisters them when requested.  An entity manager
 * can also perform ray and frustrum tests on all existing entities.
 *
 */
public class EntityManager {
		
	/**
	 * Similar to EntityProcedure, but when a ray test is preformed this runs when a target intersects.
	 *
	 */
	public interface RayTestCallback {
		void handleIntersection(Entity e, Vector2f pointOfIntersection);
	}

	/**
	 * A procedure run on each entity by performOnAllEntities.
	 *
	 */
	public interface EntityProcedure {
		void doProcedure(Entity e);
	}

	// the game we are part of
	private final Game game;
	
	// Ordered sets, so entities are visited in the order they were added.
	private final LinkedTrieHashSet<Entity> entities = new LinkedTrieHashSet<Entity>();
	// all registered, but not yet added entites:
	private final LinkedTrieHashSet<Entity> registered = new LinkedTrieHashSet<Entity>();
	// all deregistered entities:
	private final LinkedTrieHashSet<Entity> deregistered = new LinkedTrieHashSet<Entity>();
	// all removed entities:
	private final LinkedTrieHashSet<Entity> removed = new LinkedTrieHashSet<Entity>();
	// default render pass
	private int defaultRenderPass = 0;
	
	/**
	 * Creates an entity manager and attaches it to the provided game.
	 * @param game The game this manager is part of.
	 */
	public EntityManager(Game game) {
		this.game = game;
	}

	/**
	 * Gets the default render pass
	 */
	public int getDefaultRenderPass() {
		return defaultRenderPass;
	}

	/**
	 * Sets the default render pass
	 * @param defaultRenderPass
	 */
	public void setDefaultRenderPass(int defaultRenderPass) {
		this.defaultRenderPass = defaultRenderPass;
	}
	
	/**
	 * A hit test that casts a ray and checks every entity.  When the ray intersects an entity,
	 * then the provided callback is run with the point of intersection.
	 * @param origin
	 * @param direction
	 * @param callback
	 */
	public void rayTest(Vector3f origin, Vector3f direction, RayTestCallback callback) {
		// One rectangle is reused for every entity to avoid an allocation per entity.
		Rectangle bounds = new Rectangle(new Vector2f(), new Vector2f(1,0), 1);
		for (Entity entity : entities) {
			// The sign of the z distance is compared with the ray's z direction, so entities
			// behind the origin are skipped.
			float distSign = Math.signum(entity.getZPos() - origin.z);
			// only entities on the origin's plane or in the ray's direction
			if (distSign == 0 || distSign == Math.signum(direction.z)) {
				Vector3f p3d = MathUtils.rayPointAtZ(origin, direction, entity.getZPos());
				Vector2f p = new Vector2f(p3d.x, p3d.y);
				Matrix3f rotMatrix = new Matrix3f();
				// The width vector is rotated by the body angle. The bounds span from the body
				// position minus half of it to the position plus half, with the entity height as
				// the thickness.
				rotMatrix.rotZ(entity.getBody().getAngle());
				Vector3f w = new Vector3f(entity.getWidth(), 0, 0);
				rotMatrix.transform(w);
				bounds.set(
						new Vector2f(
								entity.getBody().getPosition().x - (w.x * 0.5f), 
								entity.getBody().getPosition().y - (w.y * 0.5f)
								),
						new Vector2f(
								entity.getBody().getPosition().x + (w.x * 0.5f), 
								entity.getBody().getPosition().y + (w.y * 0.5f)
								),
						entity.getHeight());
				if (bounds.containsPoint(p)) callback.handleIntersection(entity, p);
			}
		}
	}

	/**
	 * A hit test that checks every entity against the frustrum spanned by two corner rays.  When the frustrum intersects
	 * an entity, then the provided callback is run with a null point.
	 * @param originTopLeft
	 * @param directionTopLeft
	 * @param originBottomRight
	 * @param directionBottomRight
	 * @param callback
	 */
	public void frustrumTest(Vector3f originTopLeft, Vector3f directionTopLeft, Vector3f originBottomRight, Vector3f directionBottomRight, RayTestCallback callback) {
		Rectangle frustrumRegion = new Rectangle(new Vector2f(), new Vector2f(1,0), 1);
		Rectangle bounds = new Rectangle(new Vector2f(), new Vector2f(1,0), 1);
		for (Entity entity : entities) {
			// Only the top-left ray's origin and direction decide whether the entity is in front;
			// the bottom-right ray is not checked.
			float distSign = Math.signum(entity.getZPos() - originTopLeft.z);
			// only entities on the origin's plane or in the ray's direction
			if (distSign == 0 || distSign == Math.signum(directionTopLeft.z)) {
				Vector3f topLeft = MathUtils.rayPointAtZ(originTopLeft, directionTopLeft, entity.getZPos());
				Vector3f bottomRight = MathUtils.rayPointAtZ(originBottomRight, directionBottomRight, entity.getZPos());
				// The region is the rectangle between the two corner hits at the entity's depth,
				// centred on their mean y. Its height is topLeft.y minus bottomRight.y.
				float midY = 0.5f * (topLeft.y + bottomRight.y);
				frustrumRegion.set(
						new Vector2f(topLeft.x, midY),
						new Vector2f(bottomRight.x, midY),
						topLeft.y - bottomRight.y
						);
				Matrix3f rotMatrix = new Matrix3f();
				rotMatrix.rotZ(entity.getBody().getAngle());
				Vector3f w = new Vector3f(entity.getWidth(), 0, 0);
				rotMatrix.transform(w);
				bounds.set(
						new Vector2f(
								entity.getBody().getPosition().x - (w.x * 0.5f), 
								entity.getBody().getPosition().y - (w.y * 0.5f)
								),
						new Vector2f(
								entity.getBody().getPosition().x + (w.x * 0.5f), 
								entity.getBody().getPosition().y + (w.y * 0.5f)
								),
						entity.getHeight());
				if (frustrumRegion.intersectsRectangle(bounds)) callback.handleIntersection(entity, null);
			}
		}
	}
	
	/**
	 * Allows processing all entities.
	 * @param entityProcedure
	 */
	public void performOnAllEntities(EntityProcedure entityProcedure) {
		for (Entity e : entities) entityProcedure.doProcedure(e);
	}
	
	/**
	 * Registers the specified entity
	 * @param e
	 */
	public void registerEntity(Entity e) {
		// Registering cancels any pending deregistration or removal, so the last request made
		// before handleRegistration wins.
		deregistered.remove(e);
		removed.remove(e);
		registered.add(e);
	}

	/**
	 * Deregisters the specified entity
	 * @param e
	 */
	public void deregisterEntity(Entity e) {
		// Deregistering likewise cancels a pending registration.
		deregistered.add(e);
		registered.remove(e);
	}
	
	/**
	 * Queues up the specified entity to be removed.
	 * @param e
	 */
	public void removeEntity(Entity e) {
		// Removal overrides both pending registration and deregistration. It can still be undone
		// by a later registerEntity, which clears it from the removed set.
		removed.add(e);
		registered.remove(e);
		deregistered.remove(e);
	}

	/**
	 * Removes all entities.
	 */
	public void removeAll() {
		// Active and pending entities are queued; entities already queued for removal stay queued.
		removed.addAll(entities);
		removed.addAll(registered);
		registered.clear();
		deregistered.clear();
	}
	
	/**
	 * Handles changes to registration.
	 */
	public void handleRegistration() {
		// Removals run first, so a removed entity is disposed before any registration step can
		// touch it.
		removeEntities();
		deregisterEntities();
		registerEntities();
	}
	
	/**
	 * Runs the update method on all entities.
	 * @param elapsedTime
	 */
	public void update(double elapsedTime) {
		for (Entity e : entities) {
			e.update(elapsedTime);
		}
	}

	/**
	 * Registers all entities that are in the `registered` list, and connects them to the renderer.
	 */
	protected void registerEntities() {
		while (!registered.isEmpty()) {
			// Each entity is taken from the set and removed before its callbacks run. Any entity
			// registered during init() is therefore still processed in this same loop.
			Entity e = registered.iterator().next();
			registered.remove(e);
			entities.add(e);
			game.getRenderManager().registerRenderable(e, defaultRenderPass);
			// init() runs after the entity is added and given to the renderer, so its body becomes
			// active only once it is tracked.
			e.init();
		}
	}

	/**
	 * Deregisters all entities that are in the `deregistered` list.
	 */
	protected void deregisterEntities() {
		while (!deregistered.isEmpty()) {
			Entity e = deregistered.iterator().next();
			deregistered.remove(e);
			// cleanUp runs before the entity leaves the set, so its body is deactivated while the
			// entity is still tracked.
			e.cleanUp();
			entities.remove(e);
			game.getRenderManager().deregisterRenderable(e);
		}
	}

	/**
	 * Removes all entities that are in the `removed` list.
	 */
	protected void removeEntities() {
		while (!removed.isEmpty()) {
			Entity e = removed.iterator().next();
			removed.remove(e);
			e.cleanUp();
			// dispose destroys the physics body, so the entity must not be registered again after
			// this.
			e.dispose();
			entities.remove(e);
			game.getRenderManager().deregisterRenderable(e);
		}
	}
	
}
