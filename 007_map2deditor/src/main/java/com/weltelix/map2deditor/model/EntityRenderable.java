package com.weltelix.map2deditor.model;

import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.resource.Model;

import com.weltelix.entitydata.Entity;
import com.weltelix.imageexplorer.api.Image;
import com.weltelix.imageexplorer.api.ImageExplorer;
import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.Game;
import com.weltelix.model2ddata.Model2D;
import com.weltelix.modelexplorer.api.ModelExplorer;
import com.weltelix.modelexplorer.api.ModelResource;
import com.weltelix.projectdata.PropertyUtils;
import com.weltelix.projectexplorer.api.SMEDProject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.collision.shapes.ShapeType;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.Fixture;
import org.openide.nodes.Node;

/**
 * An EditableEntity designed to be a representation of an Entity on a Map2D.
 *
 */
public class EntityRenderable extends EditableEntity implements PropertyChangeListener {

    /**
     * Line thickness used when drawing the reticle and the shape outline.
     **/
    public static final float RETICLE_LINE_THICKNESS = 1.0f;
    /**
     * Vertex data for the reticle drawn when the entity has neither an image nor a shape outline,
     * grouped as the Model LINES mode expects.
     */
    private static final float[] reticleData = {
        0.0f, 0.5f, 0.0f, 0.5f, 1.0f, 0.0f,
        -0.5f, 0.0f, 0.5f, 0.0f, 0.5f, 0.0f,
        0.0f, 1.0f, 0.5f, -0.5f, 0.0f, 0.0f,
        0.0f, 0.5f, 0.0f, 0.25f, 0.0f, 0.5f,
        0.75f, -0.25f, 0.0f, 0.0f, 0.25f, 0.5f,
        0.0f, -0.25f, 0.0f, 0.5f, 0.25f, 0.25f,
        0.0f, 0.0f, 0.75f, 0.5f
    };
    /**
     * Pairs of indices into reticleData; each pair is one line segment, giving six segments in
     * all.
     */
    private static final byte[] reticleIndexData = {
        0, 1, 2, 3, 4, 5,
        5, 6, 6, 7, 7, 4
    };
    /**
     * Shared by every instance and built once, so changing it changes the reticle for all
     * entities.
     */
    private static final Model reticleModel = new Model(Model.Mode.LINES, reticleData, reticleIndexData, RETICLE_LINE_THICKNESS, RETICLE_LINE_THICKNESS);
    /**
     * Used when an entity has no tint property. The alpha is zero here; the reticle replaces it
     * with 1 when drawing.
     */
    private static final Vector4f DEFAULT_TINT = new Vector4f(1f, 1f, 1f, 0f);
    private final EntityProxy entityProxy;
    private ModelProxy modelProxy = null;
    private Model shapeOutlineModel = null;

    /**
     * Constructor.
     *
     * @param game the parent game for this EditableEntity
     * @param project the project associated with this
     * @param entity the map entity that this renderable represents 
     */
    public EntityRenderable(Game game, SMEDProject project, EntityProxy entity) {
        super(game);
        entityProxy = entity;
        // The transform is read from the proxy before the model is loaded, so loadModel sees the
        // image set just below.
        setPosition(PropertyUtils.getPropertyVector2f(entityProxy, "position"));
        setAngleInDegrees(PropertyUtils.getPropertyFloat(entityProxy, "angle"));
        setBodyType((String) entity.getProperty("bodyType"));
        setTint(PropertyUtils.getPropertyVector4f(entityProxy, "tint", DEFAULT_TINT));
        Image imageResource = ImageExplorer.instance().getImage(project, (String) entityProxy.getProperty("imageRef"));
        if (imageResource != null) {
            setImage(imageResource.getFile().getAbsolutePath());
        }
        // Must come after setImage, since loadModel sizes the model from the image and falls back
        // to 1 by 1 without one.
        loadModel(project, (String) entityProxy.getProperty("modelRef"));
        // Scale is applied only after the model exists. decorateBody below is then given the final
        // scale.
        setScale(PropertyUtils.getPropertyVector2f(entityProxy, "scale", new Vector2f(1,1)));
        if (modelProxy != null) {
            modelProxy.decorateBody(getBody(), getScale());
        }
    }

    /**
     * Retrieve the entity proxy associated with this editable entity.
     *
     * @return the entity proxy associated with this editable entity
     */
    public EntityProxy getEntityProxy() {
        return entityProxy;
    }

    /**
     * Retrieve the associated GUI properties sheet node.
     *
     * @return the associated GUI properties sheet node
     */
    @Override
    public Node getNode() {
        // Returns null when there is no proxy, so callers must handle a missing properties node.
        return entityProxy != null ? entityProxy.getNode() : null;
    }

    /**
     * Get the current angle of this.
     * @return the current angle of this
     */
    @Override
    public float getAngle() {
        // The stored angle excludes the entity's initialAngle, so it is added back here. For
        // example, a body angle of 0.5 rad with initialAngle 90 gives about 2.07 rad.
        double initialAngle = Math.toRadians(PropertyUtils.getPropertyFloat(entityProxy, "initialAngle", 0));
        return (float) (super.getAngle() + initialAngle);
    }

    /**
     * Set the angle for this.
     * @param angle the angle for this
     */
    @Override
    public void setAngle(final float angle) {
        // This is the inverse of getAngle: initialAngle is removed before storing, so that
        // getAngle(setAngle(a)) returns a.
        double initialAngle = Math.toRadians(PropertyUtils.getPropertyFloat(entityProxy, "initialAngle", 0));
        super.setAngle((float)(angle - initialAngle));
    }

    /**
     * Loads a model from the model resource library if available and, if it
     * is a 2D model, uses it as the model and shape outline of this.
     *
     * @param project the project to load from
     * @param modelRef the reference to the model to load
     */
    private void loadModel(SMEDProject project, String modelRef) {
        // A null or empty modelRef leaves modelProxy null, so the entity is drawn from its image
        // or the reticle.
        if (modelRef != null && !modelRef.isEmpty()) {
            ModelResource modelResource = ModelExplorer.instance().getModel(project, modelRef);
            if (modelResource != null) {
                // Only Model2D resources produce a proxy. Any other model type is ignored and
                // leaves modelProxy null.
                if (modelResource.getModel() instanceof Model2D) {
                    modelProxy = new Model2DProxy((Model2D)modelResource.getModel());
                }
                if (modelProxy != null) {
                    ca.fentatec.jdryad.resource.Image image = getImage();
                    // The model is sized to the image's pixel dimensions. Without an image it uses
                    // 1 by 1.
                    float width = image != null ? image.getWidth() : 1;
                    float height = image != null ? image.getHeight() : 1;
                    setModel(modelProxy.convertToModel(width, height));
                    shapeOutlineModel = modelProxy.convertOutlineToModel();
                }
            }
        }
    }

    /**
     * Called when the scale property for this changes value.
     * @param oldScale the previous scale value.
     */
    public void onScaleChange(Vector2f oldScale) {
        // The body is woken so the physics world picks up the resized fixtures.
        getBody().setAwake(true);
        Fixture fixture = getBody().getFixtureList();
        while (fixture != null) {
            if (fixture.getShape().getType() == ShapeType.POLYGON) {
                PolygonShape shape = (PolygonShape)fixture.getShape();
                for (int i = 0; i < shape.getVertexCount(); i++) {
                    // Vertices are rescaled by the ratio of new to old scale, not set absolutely.
                    // For example, going from 2 to 4 doubles each x. An old scale of 0 divides by
                    // zero.
                    shape.getVertex(i).x *= (getScale().x / oldScale.x);
                    shape.getVertex(i).y *= (getScale().y / oldScale.y);
                }
            }
            else if (fixture.getShape().getType() == ShapeType.CIRCLE) {
                CircleShape shape = (CircleShape)fixture.getShape();
                float scaleRatioX = (getScale().x / oldScale.x);
                float scaleRatioY = (getScale().y / oldScale.y);
                // A circle cannot stretch unevenly, so its radius uses the smaller ratio while its
                // centre offset uses each axis separately.
                shape.setRadius(shape.getRadius() * Math.min(scaleRatioX, scaleRatioY));
                shape.m_p.x *= scaleRatioX;
                shape.m_p.y *= scaleRatioY;
            }
            fixture = fixture.getNext();
        }
    }

    /**
     * Render this entity to the screen using the supplied renderer..
     *
     * @param renderer the renderer to use to render this entity
     */
    @Override
    public void render(Renderer renderer) {
        if (isVisible()) {
            if (getImage() != null) {
                super.render(renderer);
            }

            // A shape outline is drawn in green on top of the image. The reticle is drawn only
            // when there is neither an outline nor an image.
            if (shapeOutlineModel != null) {
                Body body = getBody();
                renderer.setLineThickness(RETICLE_LINE_THICKNESS);
                renderer.renderModel(shapeOutlineModel, null, new Vector3f(body.getPosition().x, body.getPosition().y, getZPos()), getWidth(), getHeight(), 0, null, body.getAngle(), new Vector4f(0f, 1f, 0f, 1f), getAlpha());
            } else if (getImage() == null) {
                Body body = getBody();
                Vector4f tint = getTint();
                renderer.setLineThickness(RETICLE_LINE_THICKNESS);
                // The tint's colour is used with full alpha, so the reticle stays visible even
                // with DEFAULT_TINT's alpha of zero.
                renderer.renderModel(reticleModel, null, new Vector3f(body.getPosition().x, body.getPosition().y, getZPos()), getWidth(), getHeight(), 0, null, body.getAngle(), new Vector4f(tint.x, tint.y, tint.z, 1f), getAlpha());
            }
        }
    }

    /**
     * Called when one of the components that this editabel entity is based on
     * changes, so that the editable entity can be updated to reflect it.
     *
     * @param evt the property change event
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof Entity) {
            if ("initialAngle".equals(evt.getPropertyName())) {
                //update object transform
                setAngleInDegrees(PropertyUtils.getPropertyFloat(entityProxy, "angle"));
            } else if ("angle".equals(evt.getPropertyName())) {
                //update object transform
                setAngleInDegrees(PropertyUtils.getPropertyFloat(entityProxy, "angle"));
            } else if ("position".equals(evt.getPropertyName())) {
                //update object transform
                setPosition(PropertyUtils.getPropertyVector2f(entityProxy, "position"));
            } else if ("scale".equals(evt.getPropertyName())) {
                //update object transform
                setScale(PropertyUtils.getPropertyVector2f(entityProxy, "scale"));
            } else if ("bodyType".equals(evt.getPropertyName())) {
                //update object body type
                setBodyType((String) entityProxy.getProperty("bodyType"));
            } else if ("tint".equals(evt.getPropertyName())) {
                // Tint is the only property read with a default here; the others are assumed
                // present.
                setTint(PropertyUtils.getPropertyVector4f(entityProxy, "tint", DEFAULT_TINT));
            } else if ("properties".equals(evt.getPropertyName())) {
                //update object transform
                setAngleInDegrees(PropertyUtils.getPropertyFloat(entityProxy, "angle"));
                // A bulk "properties" change re-reads the whole transform and body type, but not
                // the tint.
                setPosition(PropertyUtils.getPropertyVector2f(entityProxy, "position"));
                setScale(PropertyUtils.getPropertyVector2f(entityProxy, "scale"));

                //update object body type
                setBodyType((String) entityProxy.getProperty("bodyType"));
            }
        }
    }

    /**
     * Called to update the properties of the entity this represents.
     */
    @Override
    public void updateProperties() {
        // The listener is removed while writing back, so these setProperty calls do not feed
        // propertyChange and reapply the same values.
        entityProxy.removePropertyChangeListener(this);
        getEntityProxy().setProperty("position", getPosition());
        getEntityProxy().setProperty("angle", getAngleInDegrees());
        getEntityProxy().setProperty("scale", getScale());
        // An exception from a setter above would leave this entity detached.
        entityProxy.addPropertyChangeListener(this, true);
    }

}
