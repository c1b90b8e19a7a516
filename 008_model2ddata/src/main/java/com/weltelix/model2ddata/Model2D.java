package com.weltelix.model2ddata;

import com.weltelix.projectdata.Base;
import com.weltelix.projectdata.Model;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * 2D Spine object.
 *
 */
public class Model2D extends Model {

    /**
     * Undo (redo) flip x
     */
    public class FlipXUndoable extends AbstractUndoableEdit {

        @Override
        public void redo() throws CannotRedoException {
            super.redo();

            flipX();
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();

            // A flip reverses itself, so undo applies the same flip again.
            flipX();
        }

    }

    /**
     * Undo (redo) flip y
     */
    public class FlipYUndoable extends AbstractUndoableEdit {

        @Override
        public void redo() throws CannotRedoException {
            super.redo();

            flipY();
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();

            flipY();
        }
    }

    /**
     * Undo (redo) adding a body part
     */
    public class AddBodyPartUndoable extends AbstractUndoableEdit {

        private final BodyPart bp;

        public AddBodyPartUndoable(BodyPart bp) {
            this.bp = bp;
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();

            addBodyPart(bp);
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();

            removeBodyPart(bp);
        }

    }

    /**
     * Undo (redo) removing a body part
     */
    public class RemoveBodyPartUndoable extends AbstractUndoableEdit {

        private final BodyPart bp;

        public RemoveBodyPartUndoable(BodyPart bp) {
            this.bp = bp;
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();

            removeBodyPart(bp);
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();

            addBodyPart(bp);
        }
    }

    
    /**
     * Undo (redo) reordering the body parts.
     *
     * Keeps the permutation and its inverse so the reorder can be reverted.
     */
    public class ReorderBodyPartsUndoable extends AbstractUndoableEdit {

        private final int[] indices;
        private final int[] undoIndices;

        public ReorderBodyPartsUndoable(int[] indices) {
            this.indices = new int[indices.length];
            this.undoIndices = new int[indices.length];

            for (int i = 0; i < indices.length; ++i) {
                this.indices[i] = indices[i];
                // Inverse permutation, so undo puts every body part back: indices {1,2,0} gives
                // undoIndices {2,0,1}.
                this.undoIndices[indices[i]] = i;
            }
        }

        public void reorder() {
            reorderBodyParts(indices);
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();

            reorder();
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();

            reorderBodyParts(undoIndices);
        }
    }

    //Property change fields
    private ArrayList<BodyPart> bodyParts;
    private float width;
    private float height;
    private final Point2D.Float center;

    public static final String PROP_BODY_PARTS = "bodyParts";
    public static final String PROP_WIDTH = "width";
    public static final String PROP_HEIGHT = "height";
    public static final String PROP_CENTER = "center";
    public static final String PROP_IMAGE_REF = "imageRef";

    /**
     * Default constructor
     */
    public Model2D() {
        super();

        this.bodyParts = new ArrayList<>();
        this.width = 0;
        this.height = 0;
        this.center = new Point2D.Float();
    }

    public Model2D(Model2D model) {
        super(model);

        this.bodyParts = new ArrayList<>();

        for (BodyPart bp : model.bodyParts) {
            // Body parts are deep copied, along with their shapes.
            this.bodyParts.add(new BodyPart(bp));
        }

        this.width = model.width;
        this.height = model.height;
        // A fresh point, so the copy does not share its center with the source.
        this.center = new Point2D.Float();

        this.center.setLocation(model.center);
    }

    @Override
    public Model clone() {
        return new Model2D(this);
    }

    @Override
    public void set(Base rhs) {
        super.set(rhs);

        // The other model's body parts are deep copied, as in the copy constructor, so later
        // changes to either model stay apart.
        ArrayList<BodyPart> parts = new ArrayList<>();
        for (BodyPart bp : ((Model2D) rhs).bodyParts) {
            parts.add(new BodyPart(bp));
        }
        setBodyParts(parts);
        setWidth(((Model2D) rhs).width);
        setHeight(((Model2D) rhs).height);
        // setCenter copies the coordinates into this model's own point, so the two centers stay
        // separate objects.
        setCenter(((Model2D) rhs).center);
    }

    /**
     * @return the bodyParts
     */
    public ArrayList<BodyPart> getBodyParts() {
        return bodyParts;
    }

    /**
     * @param value the bodyParts to set
     */
    public void setBodyParts(ArrayList<BodyPart> value) {
        if (this.bodyParts != value) {
            ArrayList<BodyPart> oldValue = this.bodyParts;
            this.bodyParts = value;
            this.propertySupport.firePropertyChange(PROP_BODY_PARTS, oldValue, bodyParts);
        }
    }

    /**
     * Add a body part to this spine object
     *
     * @param b the new BodyPart
     */
    public void addBodyPart(BodyPart b) {

        // Keeps body parts unique, so repeated redo does not add one twice.
        if (!this.bodyParts.contains(b)) {
            this.bodyParts.add(b);
            // Old value is null because the list is changed in place; listeners must read the new
            // state from the list.
            this.propertySupport.firePropertyChange(PROP_BODY_PARTS, null, bodyParts);
        }
    }

    /**
     * Remove a body part from this spine object
     *
     * @param b
     */
    public void removeBodyPart(BodyPart b) {
        if (this.bodyParts.contains(b)) {
            this.bodyParts.remove(b);
            this.propertySupport.firePropertyChange(PROP_BODY_PARTS, null, bodyParts);
        }
    }

    /**
     * Get all shapes in every body part
     *
     * @return all shapes for this model
     */
    public ArrayList<Shape> getShapes() {

        // A new list each call; adding to it does not change any body part, but the shapes in it
        // are the same objects.
        ArrayList<Shape> shapes = new ArrayList<>();

        for (BodyPart bp : this.bodyParts) {

            shapes.addAll(bp.getShapes());
        }

        return shapes;
    }

    /**
     * @return the width
     */
    public float getWidth() {
        return width;
    }

    /**
     * @param value the width to set
     */
    public void setWidth(float value) {

        if (this.width != value) {
            float oldValue = this.width;
            this.width = value;
            this.propertySupport.firePropertyChange(PROP_WIDTH, oldValue, width);
        }
    }

    /**
     * @return the height
     */
    public float getHeight() {
        return height;
    }

    /**
     * @param value the height to set
     */
    public void setHeight(float value) {

        if (this.height != value) {
            float oldValue = this.height;
            this.height = value;
            this.propertySupport.firePropertyChange(PROP_HEIGHT, oldValue, height);
        }
    }

    /**
     * @return the center
     */
    public Point2D.Float getCenter() {
        return center;
    }

    /**
     * @param value the center to set
     */
    public void setCenter(Point2D.Float value) {

        // Point2D equality compares coordinates, so moving to the same location fires no event.
        if (!this.center.equals(value)) {
            // A snapshot of the old location, because center is changed in place and listeners
            // would otherwise get the same object as both old and new value.
            Point2D.Float oldValue = new Point2D.Float();
            oldValue.setLocation(this.center);
            this.center.setLocation(value);
            this.propertySupport.firePropertyChange(PROP_CENTER, oldValue, center);
        }

    }

    /**
     * Given all of the shapes that make up this model, mathematically compute
     * the center point
     */
    public void recomputeCenter() {

        // The bounds start at -0.5..0.5 instead of the first point, so the box always contains
        // that span around the origin. With no shapes, width and height are 1 and the center is
        // 0,0.
        float maxX = -0.5f;
        float minX = 0.5f;
        float maxY = -0.5f;
        float minY = 0.5f;

        ArrayList<Shape> shapes = getShapes();

        for (Shape s : shapes) {

            if (s.getType() == Shape.ShapeType.CIRCLE_SHAPE) {

                // Circle shapes use point 0 as the center and point 1 as an edge point; only the x
                // distance is taken as the radius.
                Point2D.Float c = s.getPoints().get(Shape.CIRCLE_CENTER_INDEX);
                Point2D.Float e = s.getPoints().get(Shape.CIRCLE_EDGE_INDEX);

                // Example: center (2,3), edge (5,9) gives r = 3, and the box spans x -1..5 and y
                // 0..6.
                float r = Math.abs(e.x - c.x);

                if ((c.x - r) < minX) {
                    minX = c.x - r;
                }

                if ((c.x + r) > maxX) {
                    maxX = c.x + r;
                }

                if ((c.y - r) < minY) {
                    minY = c.y - r;
                }

                if ((c.y + r) > maxY) {
                    maxY = c.y + r;
                }

            } else {
                ArrayList<Point2D.Float> points = s.getPoints();

                for (Point2D.Float p : points) {

                    if (p.x < minX) {
                        minX = p.x;
                    }

                    if (p.x > maxX) {
                        maxX = p.x;
                    }

                    if (p.y < minY) {
                        minY = p.y;
                    }

                    if (p.y > maxY) {
                        maxY = p.y;
                    }

                }
            }
        }

        // width
        this.width = Math.abs(maxX - minX);
        this.height = Math.abs(maxY - minY);

        // center
        this.center.x = (minX + maxX) / 2.0f;
        this.center.y = (minY + maxY) / 2.0f;

    }

    /**
     * Move a body parts location in the list of body parts
     *
     * @param perm permutation to reorder the body parts.
     */
    public void reorderBodyParts(int[] perm) {
        BodyPart[] reordered = new BodyPart[this.bodyParts.size()];

        // perm[i] is the target index of the body part now at i. With {A,B,C} and perm {1,2,0} the
        // result is {C,A,B}. Slots that no entry of perm reaches stay null.
        for (int i = 0; i < perm.length; ++i) {
            int j = perm[i];
            reordered[j] = this.bodyParts.get(i);
        }

        // Clears and refills the same list object, so holders of getBodyParts() see the new order.
        this.bodyParts.clear();
        this.bodyParts.addAll(Arrays.asList(reordered));

        this.propertySupport.firePropertyChange(PROP_BODY_PARTS, null, bodyParts);
    }

    /**
     * Flip all of the bodyparts along y axis
     */
    public void flipX() {

        for (BodyPart bp : this.bodyParts) {
            bp.flipX();
        }

        // Flipping moves the shape points, so the bounds and center are computed again afterwards.
        this.recomputeCenter();
    }

    /**
     * Flip all the body parts along the x axis
     */
    public void flipY() {

        for (BodyPart bp : this.bodyParts) {
            bp.flipY();
        }

        this.recomputeCenter();
    }

    @Override
    public String toString() {
        return "[model2D] " + this.getName();
    }

    /**
     * Draw the model on a graphics2D object Used for thumbnail generation, etc.
     *
     * @param g2d
     * @param size
     * @param windowDimension
     * @param brushColor
     */
    public void draw(Graphics2D g2d, int size, Dimension windowDimension, Color brushColor) {
        for (BodyPart bodyPart : bodyParts) {

            ArrayList<Shape> shapes = bodyPart.getShapes();

            for (Shape s : shapes) {
                // Body parts are drawn in list order, so reordering changes which shapes are
                // painted on top.
                s.draw(g2d, size, windowDimension, brushColor);
            }

        }
    }

}
