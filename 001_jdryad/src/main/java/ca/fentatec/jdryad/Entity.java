package ca.fentatec.jdryad;

import ca.fentatec.jdryad.render.Renderable;
import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.resource.Image;
import ca.fentatec.jdryad.resource.ImageManager;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;

/**
 * An Entity is a rendered object with a Box2D physics body, managed by the EntityManager.
 *
 */
public class Entity extends Renderable {

	/*
	 * The default parameters for created entity bodies; bodies start inactive.
	 */
	private final static BodyDef defaultBodyDef;
	static {
		// Bodies are created inactive so a new entity takes no part in the simulation until
		// EntityManager.registerEntities calls init().
		defaultBodyDef = new BodyDef();
		defaultBodyDef.active = false;
	}
	
	// references for creation of an entity, the game it is part of
	private final Game game;
	private Body body;

	// 3d pos
	private float zPos;
	
	// rendering related parameters
	private boolean visible = true;
	/**
	 * The default tint has a zero fourth component, so an untinted entity is drawn with its own
	 * texture colours.
	 */
	private Vector4f tint = new Vector4f(1, 1, 1, 0);
	private float alpha = 1;
	private Vector2f scale = new Vector2f(1,1);
	
	/**
	 * Creates an entity associated with the provided game
	 * @param game
	 */
	public Entity(Game game) {
		super(game.getRenderManager());
		this.game = game;
		// Every entity owns its body from construction onward; dispose() is the only place it is
		// destroyed.
		this.body = game.getPhysicsWorld().createBody(defaultBodyDef);
		// The body's user data points back to this entity, so physics callbacks can find it.
		this.body.setUserData(this);
	}
	
	/**
	 * 
	 * @return The game instance associated with this entity.
	 */
	public Game getGame() {
		return game;
	}

	/**
	 * @return Whether the entity is rendered
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Sets whether the entity is rendered.  Updates still run while invisible.
	 * @param visible Whether to render or not
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Gets the current color tint
	 */
	public Vector4f getTint() {
		return tint;
	}

	/**
	 * The entity's texture will be mixed with this color.
	 * @param tint The color to mix
	 */
	public void setTint(Vector4f tint) {
		// The vector is stored by reference, and getTint returns it the same way, so later changes
		// to it change the rendered tint.
		this.tint = tint;
	}

	/**
	 * Retrieves the current alpha value
	 */
	public float getAlpha() {
		return alpha;
	}

	/**
	 * Sets the alpha (where 1.0 is completely opaque, 0.0 is completely transparent)
	 * @param alpha The alpha amount
	 */
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	/**
	 * Retrieves a copy of the current scaling
	 */
	public Vector2f getScale() {
		return new Vector2f(scale);
	}

	/**
	 * Sets the scale (2D for width vs. height)
	 * @param scale A 2D vector
	 */
	public void setScale(Vector2f scale) {
		Vector2f oldScale = this.scale;
		// The new vector is stored by reference, not copied. The old value is kept so
		// onScaleChange can compare old and new scale.
		this.scale = scale;
		onScaleChange(oldScale);
	}
	
	/**
	 * A callback that occurs when the scale changes
	 */
	protected void onScaleChange(Vector2f oldScale) {}

	/**
	 * Sets the image.  If this is different from the previous image, onImageChange is called.
	 * @param image The new image to use.
	 */
	public void setImage(Image image) {
		// The check is by reference, so setting the same image again does not fire onImageChange.
		if (image == getImage()) return;
		super.setImage(image);
		onImageChange();
	}

	/**
	 * Sets the image
	 * @param imagePath The image location
	 */
	public void setImage(String imagePath) {
		setImage(ImageManager.getInstance().getResource(imagePath));
	}
	
	/**
	 * A callback that occurs when the image changes
	 */
	protected void onImageChange() {}
	
	/**
	 * @return Gets the Box2D Body associated with this Entity
	 */
	public Body getBody() {
		return body;
	}

	/**
	 * Sets the Box2D Body associated with this Entity
	 */
	public void setBody(Body b) {
		this.body = b;
	}
	
	/**
	 * @return Gets the Z position of the entity
	 */
	public float getZPos() {
		return zPos;
	}

	/**
	 * Sets the Z position of the entity
	 * @param zPos
	 */
	public void setZPos(float zPos) {
		this.zPos = zPos;
	}
	
	/**
	 * @return Gets the width, including for image scaling.
	 */
	public float getWidth() {
		// With no image, the scale alone is the width.
		if (getImage() == null) return scale.x;
		else if (getModel() == null) return Math.min(1,getImage().getWidth()/getImage().getHeight()) * scale.x;
		else return getModel().getWidth() * scale.x;
	}

	/**
	 * @return Gets the height, including for image scaling.
	 */
	public float getHeight() {
		if (getImage() == null) return scale.y;
		else if (getModel() == null) return Math.min(1,getImage().getHeight()/getImage().getWidth()) * scale.y;
		else return getModel().getHeight() * scale.y;
	}
	
	/**
	 * Sets the physics body to active.  This is called automatically by the EntityManager.
	 */
	protected void init() {
		body.setActive(true);
	}
	
	/**
	 * Disables the physics body.  This is called automatically by the EntityManager.
	 */
	protected void cleanUp() {
		// The body is only deactivated, not destroyed, so the entity can be registered again
		// later.
		body.setActive(false);
	}

	/**
	 * Called by the EntityManager, this disposes of the Box2D body and fires off onDispose.
	 */
	void dispose() {
		// The null check covers a body cleared through setBody(null); onDispose still runs either
		// way.
		if (body != null) game.getPhysicsWorld().destroyBody(body);
		onDispose();
	}
	
	/**
	 * Override this if you have resources that need to be disposed of when this Entity is destroyed.
	 */
	protected void onDispose() { }
	
	/**
	 * This method is called every frame
	 * @param elapsedTime
	 */
	protected void update(double elapsedTime) {}
	
	/**
	 * This method is called whenever this should be drawn. 
	 */
	public void render(Renderer r) {
		// if visible...
		if (visible) {
			// render (with model)
			if (getModel() != null) {
				// The model path passes the image too, so a model can be textured; the imageless
				// branch below draws nothing when both are null.
				r.renderModel(
						getModel(), 
						getImage(), 
						new Vector3f(body.getPosition().x, body.getPosition().y, zPos), 
						getWidth(), 
						getHeight(), 
						0, 
						null, 
						body.getAngle(), 
						tint, 
						alpha);
			}
			// render (with image only)
			else if (getImage() != null) r.renderImage(
					getImage(), 
					new Vector3f(body.getPosition().x, body.getPosition().y, zPos), 
					getWidth(), 
					getHeight(), 
					null, 
					body.getAngle(), 
					tint, 
					alpha);
		}
	}

}
