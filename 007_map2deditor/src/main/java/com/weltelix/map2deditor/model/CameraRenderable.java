/*
 * Keeps an editor camera entity in step with its camera proxy and draws it as a green outline
 * model. Property changes come in through propertyChange, which reads the values back from the
 * proxy and calls the setters. Each setter stores its value. If the proxy is the active camera,
 * the setter also queues a runnable on the game runner that copies the new transform or a new
 * projection matrix onto the render manager's PhysicalCamera. getProjectionMatrix picks
 * orthographic or perspective from the proxy's "perspective" flag and the project's viewport lock
 * axis. updateProperties writes the body's position and z back to the proxy.
 */
package com.weltelix.map2deditor.model;

import ca.fentatec.jdryad.render.PhysicalCamera;
import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.resource.Model;

import com.weltelix.map2ddata.Camera;
import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.Game;
import com.weltelix.model2ddata.xml.Model2DXMLHandler;
import com.weltelix.projectdata.PropertyUtils;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.projectexplorer.api.SMEDProject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.jbox2d.dynamics.Body;
import org.openide.nodes.Node;

/**
 * <p>Editor representation of a camera. This renderable inherits from
 * <code>EditableEntity</code> rather than <code>EntityRenderable</code>.
 * @see CameraProxy */
public final class CameraRenderable extends EditableEntity implements PropertyChangeListener {

//--------------------------------------------------------------------------
//
//	Members
//
//--------------------------------------------------------------------------		
	
	// line thickness used when rendering the camera outline
	public static final float RETICLE_LINE_THICKNESS = 1f;
	/**
	 * Classpath resource for the outline model, loaded once by the static block below.
	 */
	public static final String CAMERA_MODEL_NAME = "com/weltelix/map2deditor/resources/camera.model2d"; 	//$NON-NLS-1$
	

	/**
	 * Shared by every instance; render draws nothing while this is null.
	 */
	private static Model shapeOutlineModel = null;
	static {
		// Runs once when the class loads: it parses the model XML, wraps it in a Model2DProxy and
		// converts its outline into the shared render model.
		final Model2DXMLHandler modelhandler = new Model2DXMLHandler(new StackedXMLHandler());
		final InputStream is = CameraRenderable.class.getClassLoader().getResourceAsStream(CAMERA_MODEL_NAME);
		modelhandler.parseInputStream(is);
		final Model2DProxy modelProxy = new Model2DProxy(modelhandler.getModel()); 
		shapeOutlineModel = modelProxy.convertOutlineToModel();
	}

	private final SMEDProject project;
	private final CameraProxy cameraProxy;
	
	private float nearPlane = 1f;
	private float farPlane = 1000f;
	private float perspectiveFov = 80f;
	/**
	 * Default viewport size in world units; the constructor overwrites this vector in place with
	 * set.
	 */
	private Vector2f viewportSize = new Vector2f(32, 24);
	
	
//--------------------------------------------------------------------------
//
//	Constructors
//
//--------------------------------------------------------------------------
	
	public CameraRenderable(final Game game, final SMEDProject project, final CameraProxy cameraProxy) {
		super(game);
		
		this.project = project; 
		this.cameraProxy = cameraProxy;

		// Position and orientation are applied first. The planes and viewport are then assigned
		// directly, and setPerspectiveFov runs last, so an active camera gets one projection
		// update built from all loaded values.
		setPosition(PropertyUtils.getPropertyVector3f(this.cameraProxy, "position"));
		setOrientationInDegrees(PropertyUtils.getPropertyVector3f(this.cameraProxy, "orientation"));
		setScale(new Vector2f(1,1));
		
		nearPlane = PropertyUtils.getPropertyFloat(this.cameraProxy, "nearPlane", 1f);
		farPlane = PropertyUtils.getPropertyFloat(this.cameraProxy, "farPlane", 1000f);
		// The current 32x24 vector is passed as the default, so it stays when the proxy has no
		// viewportSize.
		viewportSize.set(PropertyUtils.getPropertyVector2f(this.cameraProxy, "viewportSize", viewportSize));
		setPerspectiveFov(PropertyUtils.getPropertyFloat(this.cameraProxy, "perspectiveFov", 80f));
	}

	
	
//--------------------------------------------------------------------------
//
//	Methods
//
//--------------------------------------------------------------------------
	
	
	@Override
	public Node getNode() {
		// Returns null when there is no proxy instead of failing on the lookup.
		return cameraProxy != null ? cameraProxy.getNode() : null;
	}
	
	

	/** Sets the 2D position and z position of this camera.
	 * @param pos the new position */
	public void setPosition(Vector3f pos) {
		// x and y go to the physics body through the inherited setter; z is kept separately.
		setPosition(new Vector2f(pos.x, pos.y));
		setZPos(pos.z);
		
		// update accordingly if we are the active one
		if (cameraProxy.isActiveCamera()) {
			// Instead of touching the physical camera here, the change is queued on the runner.
			// The runnable reads getBody().getPosition() when it runs, so it copies the body's
			// position at that moment and keeps the physical camera's own angle.
			getGame().getRunner().registerRunnable(new Runnable() {
				public void run() {
					final PhysicalCamera physicalCamera = ((PhysicalCamera)getGame().getRenderManager().getCamera());
					physicalCamera.getBody().setTransform(getBody().getPosition(), physicalCamera.getBody().getAngle());
					physicalCamera.setZPos(getZPos());
				}
			});
		}
		
	}

	/** Sets the angle of this camera from the z component of the given orientation.
	 * @param orientationInDegrees the new orientation in degrees */
	public void setOrientationInDegrees(Vector3f orientationInDegrees) {
		setAngleInDegrees(orientationInDegrees.z);
		
		// update accordingly if we are the active one
		if (cameraProxy.isActiveCamera()) {
			getGame().getRunner().registerRunnable(new Runnable() {
				public void run() {
					final PhysicalCamera physicalCamera = ((PhysicalCamera)getGame().getRenderManager().getCamera());
					// Only the angle is replaced; the physical camera keeps its current position.
					physicalCamera.getBody().setTransform(physicalCamera.getBody().getPosition(), getAngle());
				}
			});
		}
		
	}
	
	
	/**
	 * @return the nearPlane */
	public float getNearPlane() {
		return nearPlane;
	}

	/**
	 * @param value the nearPlane to set */
	public void setNearPlane(float value) {
		this.nearPlane = value;
		
		// update accordingly if we are the active one
		if (cameraProxy.isActiveCamera()) {
			getGame().getRunner().registerRunnable(new Runnable() {
				public void run() {
					final PhysicalCamera physicalCamera = ((PhysicalCamera)getGame().getRenderManager().getCamera());
					// Rebuilds the whole projection from all current fields when the runnable
					// runs, not from the value captured here.
					physicalCamera.setProjectionMatrix(getProjectionMatrix());
				}
			});
		}		
		
	}

	
	/**
	 * @return the farPlane */
	public float getFarPlane() {
		return farPlane;
	}

	/**
	 * @param value the farPlane to set */
	public void setFarPlane(float value) {
		this.farPlane = value;
		
		// update accordingly if we are the active one
		if (cameraProxy.isActiveCamera()) {
			getGame().getRunner().registerRunnable(new Runnable() {
				public void run() {
					final PhysicalCamera physicalCamera = ((PhysicalCamera)getGame().getRenderManager().getCamera());
					physicalCamera.setProjectionMatrix(getProjectionMatrix());
				}
			});
		}				
	}

	
	/**
	 * @return the perspectiveFov */
	public float getPerspectiveFov() {
		return perspectiveFov;
	}

	/**
	 * @param value the perspectiveFov to set */
	public void setPerspectiveFov(float value) {
		this.perspectiveFov = value;
		
		// update accordingly if we are the active one
		if (cameraProxy.isActiveCamera()) {
			getGame().getRunner().registerRunnable(new Runnable() {
				public void run() {
					final PhysicalCamera physicalCamera = ((PhysicalCamera)getGame().getRenderManager().getCamera());
					physicalCamera.setProjectionMatrix(getProjectionMatrix());
					
				}
			});
		}
	}

	
	/**
	 * @return the viewportSize */
	public Vector2f getViewportSize() {
		return viewportSize;
	}


	/**
	 * @param value the viewportSize to set */
	public void setViewportSize(Vector2f value) {
		// Stores the caller's vector itself, so later changes to that vector change this camera's
		// viewport. The constructor and the bulk update instead copy into the existing vector with
		// set.
		this.viewportSize = value;
		
		// update accordingly if we are the active one
		if (cameraProxy.isActiveCamera()) {
			
			getGame().getRunner().registerRunnable(new Runnable() {
				public void run() {
					final PhysicalCamera physicalCamera = ((PhysicalCamera)getGame().getRenderManager().getCamera());
					physicalCamera.setProjectionMatrix(getProjectionMatrix());
				}
			});
		}
	}

	
	/**
	 * @return the projection matrix that this camera represents */
	public Matrix4f getProjectionMatrix() {
		
		// lockY is true unless the project property equals "x" in any case; a null or any other
		// value locks the Y axis.
		final boolean lockY = !"x".equalsIgnoreCase((String)project.getProperty("viewportLockAxis")); //$NON-NLS-1$
		final int windowWidth = getGame().getRenderManager().getRenderer().getCoordinateSystem().getWidth();
		final int windowHeight = getGame().getRenderManager().getRenderer().getCoordinateSystem().getHeight();
		
		if (!PropertyUtils.getPropertyBoolean(cameraProxy, "perspective")) {
			float halfHeight;
			float halfWidth;
			if(lockY) {
				// Y locked, window 800x480, viewport 32x24: ppm = 480/24 = 20, halfHeight = 12,
				// halfWidth = (800/20)/2 = 20, so a wider window shows more width at the same
				// height.
				final float ppm = windowHeight/viewportSize.y;
				halfHeight = viewportSize.y/2;
				halfWidth = (windowWidth/ppm)/2;
			} else {
				// X locked, window 640x600, viewport 32x24: ppm = 640/32 = 20, halfWidth = 16,
				// halfHeight = (600/20)/2 = 15.
				final float ppm = windowWidth/viewportSize.x;
				halfWidth = viewportSize.x/2;
				halfHeight = (windowHeight/ppm)/2;
			}
			return PhysicalCamera.ortho(-halfWidth, halfWidth, -halfHeight, halfHeight, nearPlane, farPlane);
		} else {
			if(lockY) {
				// The cast comes before the division so the aspect stays fractional; 640/480 as
				// ints would give 1 instead of 1.333.
				return PhysicalCamera.perspectiveY(perspectiveFov, (float)windowWidth/windowHeight, nearPlane, farPlane);
			} else {
				return PhysicalCamera.perspectiveX(perspectiveFov, (float)windowWidth/windowHeight, nearPlane, farPlane);
			}
		}

	}
	
	
	
	
	@Override
	public void render(Renderer renderer) {
		// Skipped when the entity is hidden or the shared outline model failed to load.
		if (isVisible() && shapeOutlineModel != null) {
			final Body body = getBody();
			
			renderer.setLineThickness(RETICLE_LINE_THICKNESS);
			
			// Draws the outline at the body's position and this entity's z, sized by width and
			// height, rotated by the body angle, tinted opaque green and faded by the entity
			// alpha.
			renderer.renderModel(shapeOutlineModel, null, 	new Vector3f(body.getPosition().x, body.getPosition().y, getZPos()),
																				getWidth(), getHeight(), 0f, null, 
																				body.getAngle(), new Vector4f(0,1f,0,1f), getAlpha());
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Only events from a Camera are handled. Every branch reads the value back from the proxy
		// instead of using the event's new value.
		if (evt.getSource() instanceof Camera) {
			if("position".equals(evt.getPropertyName())) { 
				setPosition(PropertyUtils.getPropertyVector3f(cameraProxy, "position"));
			} else if ("orientation".equals(evt.getPropertyName())) { 
				setOrientationInDegrees(PropertyUtils.getPropertyVector3f(cameraProxy, "orientation"));
			} else if ("nearPlane".equals(evt.getPropertyName())) { 
				setNearPlane(PropertyUtils.getPropertyFloat(cameraProxy, "nearPlane", 1f));
			} else if ("farPlane".equals(evt.getPropertyName())) { 
				setFarPlane(PropertyUtils.getPropertyFloat(cameraProxy, "farPlane", 1000f));
			} else if ("perspectiveFov".equals(evt.getPropertyName())) { 
				setPerspectiveFov(PropertyUtils.getPropertyFloat(cameraProxy, "perspectiveFov", 80f));
			} else if ("perspective".equals(evt.getPropertyName())) { 
				// Toggling "perspective" calls setPerspectiveFov with the current field of view
				// only so that the projection update is queued; getProjectionMatrix reads the flag
				// itself.
				setPerspectiveFov(PropertyUtils.getPropertyFloat(cameraProxy, "perspectiveFov", 80f));
			} else if ("viewportSize".equals(evt.getPropertyName())) { 
				// The default here is a new 32x24 vector, not the current viewport as in the
				// constructor and the bulk update.
				setViewportSize(PropertyUtils.getPropertyVector2f(cameraProxy, "viewportSize", new Vector2f(32, 24)));
			} else if ("properties".equals(evt.getPropertyName())) { 
				setPosition(PropertyUtils.getPropertyVector3f(cameraProxy, "position"));
				setOrientationInDegrees(PropertyUtils.getPropertyVector3f(cameraProxy, "orientation"));
				// A bulk "properties" change sets the planes and the viewport size directly; the
				// setPerspectiveFov call after them pushes one projection update.
				nearPlane = PropertyUtils.getPropertyFloat(cameraProxy, "nearPlane", 1f);
				farPlane = PropertyUtils.getPropertyFloat(cameraProxy, "farPlane", 1000f);
				viewportSize.set(PropertyUtils.getPropertyVector2f(cameraProxy, "viewportSize", viewportSize));
				setPerspectiveFov(PropertyUtils.getPropertyFloat(cameraProxy, "perspectiveFov", 80f));
			}			
		}
		
	}


	/* (non-Javadoc)
	 * @see com.weltelix.map2deditor.EditableEntity#updateProperties() */
	@Override
	public void updateProperties() {
		// Only position and z are written back. Orientation and the projection settings flow from
		// the proxy to this entity, not the other way.
		final Vector2f pos = getPosition();
		getCameraProxy().setProperty("position", new Vector3f(pos.x, pos.y, getZPos()));
	}


	/**
	 * @return the cameraProxy */
	public CameraProxy getCameraProxy() {
		return cameraProxy;
	}
	
	
}
