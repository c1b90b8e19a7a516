package com.weltelix.model2ddata;

import com.weltelix.projectdata.Base;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Body Part
 *
 */
public class BodyPart extends Base {

    /**
     * Undo / Redo class for adding shapes
     */
    public class AddShapeUndoable extends AbstractUndoableEdit {

        private final Shape shape;

        public AddShapeUndoable(Shape shape) {
            this.shape = shape;
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();

            // Calls the enclosing body part's methods, so the edit only works on the body part
            // that created it.
            addShape(shape);
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();

            removeShape(shape);
        }
    }

    /**
     * Undo / redo class for removing shapes
     */
    public class RemoveShapeUndoable extends AbstractUndoableEdit {

        private final Shape shape;

        public RemoveShapeUndoable(Shape shape) {
            this.shape = shape;
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            removeShape(shape);
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            addShape(shape);
        }
    }

    /**
     * Undo / redo class for reordering shapes.
     *
     * Keeps the permutation and its inverse so the reorder can be reverted.
     */
    public class ReorderShapesUndoable extends AbstractUndoableEdit {

        private final int[] indices;
        private final int[] undoIndices;

        public ReorderShapesUndoable(int[] indices) {
            // Copies the array so later changes by the caller cannot alter what redo replays.
            this.indices = new int[indices.length];
            this.undoIndices = new int[indices.length];

            for (int i = 0; i < indices.length; ++i) {
                this.indices[i] = indices[i];
                // Builds the inverse permutation, so undoIndices[indices[i]] == i. Example:
                // indices {2,0,1} gives undoIndices {1,2,0}. indices must be a permutation of
                // 0..n-1, or this throws or leaves gaps.
                this.undoIndices[indices[i]] = i;
            }
        }

        public void reorder() {
            reorderShapes(indices);
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();

            reorder();
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();

            reorderShapes(undoIndices);
        }
    }

    //list of shapes that make up this body part
    private ArrayList<Shape> shapes;

    public static final String PROP_SHAPES = "shapes";

    public BodyPart() {
        super();

        this.shapes = new ArrayList<>();
    }

    /**
     * Create a new BodyPart with the given name
     *
     * @param name the new name
     */
    public BodyPart(String name) {
        super(name);
        this.shapes = new ArrayList<>();
    }

    /**
     * Copy constructor
     *
     * @param bp the bodypart to copy
     */
    public BodyPart(BodyPart bp) {
        super(bp);
        this.shapes = new ArrayList<>();

        // Deep copy: each shape is copied, so edits to the copy do not reach the source.
        for (Shape s : bp.shapes) {
            this.shapes.add(new Shape(s));
        }
    }

    @Override
    public void set(Base rhs) {
        super.set(rhs);
        // Copies each shape, as the copy constructor does, so the two objects share no list.
        ArrayList<Shape> copies = new ArrayList<>();
        for (Shape s : ((BodyPart) rhs).shapes) {
            copies.add(new Shape(s));
        }
        setShapes(copies);
    }

    /**
     * @return the shapes
     */
    public ArrayList<Shape> getShapes() {
        return shapes;
    }

    /**
     * @param value the shapes to set
     */
    public void setShapes(ArrayList<Shape> value) {
        // Compares by reference, so passing the same list after changing it fires no event.
        if (this.shapes != value) {
            ArrayList<Shape> oldValue = this.shapes;
            this.shapes = value;
            this.propertySupport.firePropertyChange(PROP_SHAPES, oldValue, shapes);
        }
    }

    /**
     * Add a new shape to this bodypart
     *
     * @param s the shape to add
     */
    public void addShape(Shape s) {
        // Keeps the list free of duplicates, so a redo that adds an already present shape is a
        // no-op and fires no event.
        if (!this.shapes.contains(s)) {
            this.shapes.add(s);
            // Old value is null because the list changed in place; a non-null old value equal to
            // the new one would make the event be dropped.
            this.propertySupport.firePropertyChange(PROP_SHAPES, null, shapes);
        }
    }

    /**
     * Remove an existing shape from this body part
     *
     * @param s shape to remove
     */
    public void removeShape(Shape s) {
        if (this.shapes.contains(s)) {
            this.shapes.remove(s);
            this.propertySupport.firePropertyChange(PROP_SHAPES, null, shapes);
        }
    }

    /**
     * Move a shapes location in the list of shapes
     *
     * @param perm permutation to reorder the shapes.
     */
    public void reorderShapes(int[] perm) {
        // Sized from the list, not from perm; if perm is shorter, the unfilled slots stay null and
        // are added to the list as null entries.
        Shape[] reordered = new Shape[this.shapes.size()];

        // perm[i] is the new position of the shape now at i, not the old index of the shape going
        // to i. With shapes {A,B,C} and perm {2,0,1} the result is {B,C,A}.
        for (int i = 0; i < perm.length; ++i) {
            int j = perm[i];
            reordered[j] = this.shapes.get(i);
        }

        // Fills a separate array first because writing into the list in place would overwrite
        // shapes not yet moved.
        this.shapes.clear();
        this.shapes.addAll(Arrays.asList(reordered));

        this.propertySupport.firePropertyChange(PROP_SHAPES, null, shapes);
    }

    /**
     * Flip all shapes in this bodypart along y axis
     */
    public void flipX() {

        for (Shape s : this.shapes) {
            s.flipX();
        }
    }

    /**
     * flip all the shapes in this bodypart along x axis
     */
    public void flipY() {

        for (Shape s : this.shapes) {
            s.flipY();
        }
    }

    @Override
    public String toString() {

        if (this.getName() != null) {
            return "[bodyPart] " + this.getName();
        }

        return "[bodyPart]";

    }
}
