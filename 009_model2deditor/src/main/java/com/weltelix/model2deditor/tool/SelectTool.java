package com.weltelix.model2deditor.tool;

import com.weltelix.model2ddata.BodyPart;
import com.weltelix.model2ddata.Shape;
import com.weltelix.model2ddata.Shape.ShapeType;
import com.weltelix.model2deditor.Model2DEditorTopComponent;
import com.weltelix.model2deditor.ModelRenderPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.openide.awt.UndoRedo;

public class SelectTool extends Tool {

    /**
     * Undo record for one drag. The three lists are parallel: index i of oldPosition and
     * newPosition belongs to points.get(i), and points holds the live shape points, so redo and
     * undo move the shapes themselves.
     */
    public class MovePointUndoable extends AbstractUndoableEdit {
        private final ArrayList<Point2D.Float> points = new ArrayList<Point2D.Float>();
        private final ArrayList<Point2D.Float> oldPosition = new ArrayList<Point2D.Float>();
        private final ArrayList<Point2D.Float> newPosition = new ArrayList<Point2D.Float>();

        public boolean isEmpty() {
            return points.isEmpty();
        }

        /**
         * Call this before moving the point. The first call for a point copies its current
         * location as the old position. Later calls only update the new position, so one drag of
         * many mouse events stays a single undo step back to where the drag began.
         */
        public void add(Point2D.Float point, float newPosX, float newPosY) {
            // Looked up by reference, so two points at the same place keep their own records.
            int index = -1;
            for (int i = 0; i < points.size(); i++) {
                if (points.get(i) == point) {
                    index = i;
                }
            }
            if (index >= 0) {
                newPosition.get(index).setLocation(newPosX, newPosY);
            } else {
                points.add(point);
                oldPosition.add(new Point2D.Float(point.x, point.y));
                newPosition.add(new Point2D.Float(newPosX, newPosY));
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            for (int i = 0; i < points.size(); i++) {
                Point2D.Float p = points.get(i);
                p.setLocation(newPosition.get(i));
            }
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            // Goes backwards so that, if a point was listed more than once, the earliest old
            // position is the one applied last.
            for (int i = points.size() - 1; i >= 0; i--) {
                Point2D.Float p = points.get(i);
                p.setLocation(oldPosition.get(i));
            }
        }

    }

    /**
     * Undo record for the points removed with DELETE or BACK_SPACE, one Shape edit per point, as
     * RemovePointTool groups the points removed by one mouse release.
     */
    public class DeletePointUndoable extends AbstractUndoableEdit {
        private final ArrayList<Shape.RemovePointUndoable> shapeUndoable = new ArrayList<Shape.RemovePointUndoable>();

        public boolean isEmpty() {
            return shapeUndoable.isEmpty();
        }

        public void add(Shape shape, Point2D.Float point, int index) {
            shapeUndoable.add(shape.new RemovePointUndoable(point, index));
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            for (Shape.RemovePointUndoable undoable : shapeUndoable) {
                undoable.redo();
            }
            modelEditor.getModel().recomputeCenter();
            modelEditor.setModelModified();
            modelRenderPanel.repaint();
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            // In reverse, so each point goes back at the index recorded for it.
            for (int i = shapeUndoable.size(); --i >= 0; ) {
                shapeUndoable.get(i).undo();
            }
            modelEditor.getModel().recomputeCenter();
            modelEditor.setModelModified();
            modelRenderPanel.repaint();
        }
    }

    /**
     * The selected points of one shape. The points are the shape's own Point2D objects, not
     * copies, and every lookup compares by reference, so two points with equal coordinates stay
     * distinct.
     */
    class Selection {
        Shape shape = null;
        ArrayList<Point2D.Float> points = new ArrayList<Point2D.Float>();
    }

    public static final Color COLOR_DRAGSELECT = new Color(115, 194, 251, 60);
    public static final float SNAP_DISTANCE = 0.015f;

    private final ModelRenderPanel modelRenderPanel;
    private final Model2DEditorTopComponent modelEditor;
    private BodyPart selectedBodyPart = null;

    private final ArrayList<Selection> selectionList = new ArrayList<Selection>();

    private Point mousePressPoint;
    private Point mouseDragPoint;
    private Rectangle mouseDragRect;

    private boolean dragMovesPoint = false;
    private boolean inUse = false;
    private boolean shiftHeld = false;
    private boolean resizingCircle = false;
    
    private MovePointUndoable movePointUndoable = null;

    /**
     * Constructor
     * 
     * @param modelEditor The model editor
     * @param modelRenderPanel The render panel
     */
    public SelectTool(Model2DEditorTopComponent modelEditor, ModelRenderPanel modelRenderPanel) {
        this.modelRenderPanel = modelRenderPanel;
        this.modelEditor = modelEditor;
    }

    @Override
    public void draw(Graphics2D g2d) {
        g2d.setColor(Color.GREEN);
        g2d.setStroke(ModelRenderPanel.stroke2pt);
        for (Selection sel : selectionList) {
            for (Point2D.Float p : sel.points) {
                Point cp = modelRenderPanel.toCanvasCoords(p);
                // A 10 pixel circle centred on each selected point, drawn in canvas coordinates.
                g2d.drawOval(cp.x - 5, cp.y - 5, 10, 10);
            }
        }

        // The rubber band is drawn only for a box selection. A point drag also sets mouseDragPoint
        // but must not show it.
        if (mouseDragPoint != null && !dragMovesPoint) {
            g2d.setColor(new Color(30, 144, 255));
            int x1 = Math.min(mousePressPoint.x, mouseDragPoint.x);
            int y1 = Math.min(mousePressPoint.y, mouseDragPoint.y);
            int w = Math.abs(mousePressPoint.x - mouseDragPoint.x);
            int h = Math.abs(mousePressPoint.y - mouseDragPoint.y);
            g2d.drawRect(x1, y1, w, h);
            g2d.setColor(COLOR_DRAGSELECT);
            g2d.fillRect(x1, y1, w, h);
        }
    }

    /**
     * Checks to see if a shape is selected. If any points on the shape are selected then returns
     * true.
     */
    public boolean isSelected(Shape shape) {
        return getSelection(shape) != null;
    }

    /**
     * Checks to see if a point on a shape is selected.
     */
    public boolean isSelected(Shape shape, Point2D.Float point) {
        Selection sel = getSelection(shape);
        if (sel != null) {
            return containsObject(sel.points, point);
        }
        return false;
    }

    /**
     * Matches by reference. Returns null when no point of the shape is selected.
     */
    private Selection getSelection(Shape shape) {
        for (Selection sel : selectionList) {
            if (sel.shape == shape) {
                return sel;
            }
        }
        return null;
    }

    /**
     * For a circle only point 0, the centre, is added. Selecting the edge as well would make a
     * drag both translate and resize the circle.
     */
    public void addSelection(Shape shape) {
        Selection sel = getSelection(shape);
        if (sel == null) {
            sel = new Selection();
            sel.shape = shape;
            selectionList.add(sel);
        }
        if (shape.getType() == ShapeType.CIRCLE_SHAPE) {
            sel.points.add(shape.getPoints().get(0));
        } else {
            sel.points.addAll(shape.getPoints());
        }
    }

    private void addSelection(Shape shape, Point2D.Float point) {
        Selection sel = getSelection(shape);
        if (sel == null) {
            sel = new Selection();
            sel.shape = shape;
            selectionList.add(sel);
        }
        // Prevents duplicates. Repeated drag-box events would otherwise add the same point again
        // and move it twice per event.
        if (!containsObject(sel.points, point)) {
            sel.points.add(point);
        }
    }

    private void removeSelection(Shape shape, Point2D.Float point) {
        Selection sel = getSelection(shape);
        if (sel != null) {
            removeObject(sel.points, point);
            // A shape with no selected points is removed, so isSelected(shape) stays true only
            // while at least one of its points is selected.
            if (sel.points.isEmpty()) {
                removeObject(selectionList, sel);
            }
        }
    }

    public void clearSelection() {
        selectionList.clear();
    }

    /**
     * With exactly one shape selected, the tree shows that shape. Otherwise it falls back to the
     * body part, or to nothing.
     */
    private void updateTree() {
        if (selectionList.size() == 1) {
            modelEditor.setSelection(selectionList.get(0).shape);
        } else {
            BodyPart bp = modelEditor.getSelectedBodyPart();
            if (bp != null) {
                modelEditor.setSelection(bp);
            } else {
                modelEditor.clearSelection();
            }
        }
    }

    /**
     * Returns true if the tool is in use.
     */
    public boolean isInUse() {
        return inUse;
    }

    @Override
    public void mouseClicked(MouseEvent me) {
        if (me.getButton() == MouseEvent.BUTTON1) {
            inUse = true;

            // A shift click leaves the selection as mousePressed changed it. A plain click on a
            // selected point narrows the selection to that point alone.
            if (!me.isShiftDown()) {
                // Go through all selected points to see if the user clicked on any and if
                // so adjust the selection to that point only.
                search:
                for (Selection sel : selectionList) {
                    for (Point2D.Float p : sel.points) {
                        // check to see if the point is under the cursor
                        Point cp = modelRenderPanel.toCanvasCoords(p);
                        // Uses the same 6 pixel canvas hit radius as getPointForShapeAt.
                        if (cp.distance(me.getX(), me.getY()) <= 6) {
                            // clear current selection and only select this point
                            clearSelection();
                            addSelection(sel.shape, p);
                            // Leaves both loops at once. Going on would iterate selectionList
                            // after clearSelection has changed it.
                            break search;
                        }
                    }
                }

                updateTree();
                modelRenderPanel.repaint();

                inUse = false;
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent me) {
        // Gives the panel focus so the DELETE and BACK_SPACE bindings reach it.
        modelRenderPanel.requestFocus();

        if (me.getButton() == MouseEvent.BUTTON1) {

            mousePressPoint = new Point(me.getX(), me.getY());

            inUse = true;

            // first check to see if selection was made
            BodyPart bodyPart = modelEditor.getSelectedBodyPart();
            if (bodyPart != null) {
                for (Shape s : bodyPart.getShapes()) {
                    // special check to see if the larger point for a circle has been selected
                    Point2D.Float p = getPointForShapeAt(s, mousePressPoint, me.isShiftDown());
                    if (p != null) {
                        // move all selected points
                        mousePressPoint = modelRenderPanel.toCanvasCoords(p);
                        dragMovesPoint = true;

                        // check to see if already selected
                        if (isSelected(s, p)) {
                            // Shift on an already selected point toggles it off. Without shift the
                            // point stays selected together with the rest, so the whole group can
                            // be dragged.
                            if (me.isShiftDown()) {
                                removeSelection(s, p);
                            }
                        } else {
                            if (!me.isShiftDown()) {
                                clearSelection();
                            }
                            addSelection(s, p);
                        }
                        break;
                    }

                    // if the point was selected no need to check the other shapes
                    if (dragMovesPoint) {
                        break;
                    }
                }
            }

            // if the point wasn't selected then need to do a drag selection
            if (!dragMovesPoint) {
                // Shift keeps the current selection so that a drag box adds to it.
                if (!me.isShiftDown()) {
                    clearSelection();
                }
            } else {
                // A fresh undo record for each press. It stays empty if the drag never moves
                // anything.
                movePointUndoable = new MovePointUndoable();
            }

            updateTree();
            modelRenderPanel.repaint();
        }
    }

    /**
     * Returns a point for the shape at the mouse location, if not null, then the mouse press is
     * found to be over one of the shapes points. The shape points are returned in model
     * coordinates.
     */
    private Point2D.Float getPointForShapeAt(Shape s, Point mouseLoc, boolean groupSelect) {
        // Hit radius is 6 canvas pixels. For a circle, point 1 (the edge) is tested first and sets
        // resizingCircle as a side effect. With groupSelect (shift) the edge cannot be grabbed,
        // only the centre.
        Point2D.Float result = null;

        if (s.getType() != ShapeType.CIRCLE_SHAPE) {
            for (Point2D.Float p : s.getPoints()) {
                Point cp = modelRenderPanel.toCanvasCoords(p);
                if (cp.distance(mouseLoc.getX(), mouseLoc.getY()) <= 6) {
                    result = p;
                    break;
                }
            }
        } else {
            // special check for circle
            Point2D.Float p = s.getPoints().get(1);
            Point cp = modelRenderPanel.toCanvasCoords(p);
            if (!groupSelect && cp.distance(mouseLoc.getX(), mouseLoc.getY()) <= 6) {
                result = p;
                resizingCircle = true;
            } else {
                // check the first point
                p = s.getPoints().get(0);
                cp = modelRenderPanel.toCanvasCoords(p);
                if (cp.distance(mouseLoc.getX(), mouseLoc.getY()) <= 6) {
                    result = p;
                }
            }
        }

        return result;
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        if (me.getButton() == MouseEvent.BUTTON1) {
            // Only a drag that moved points is posted to the undo manager, so a plain click leaves
            // no empty undo step.
            if( movePointUndoable!=null && !movePointUndoable.isEmpty() ) {
                ((UndoRedo.Manager)modelEditor.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, movePointUndoable));
            }
            movePointUndoable = null;
            
            mousePressPoint = null;
            mouseDragPoint = null;
            dragMovesPoint = false;

            inUse = false;
            shiftHeld = false;

            // A circle resize ends by clearing the selection, because the selection holds the edge
            // point, which box selection and addSelection(Shape) never select.
            if( resizingCircle ) {
                resizingCircle = false;
                clearSelection();
            }
            
            modelRenderPanel.repaint();
        }
    }

    @Override
    public void mouseDragged(MouseEvent me) {

        if (mousePressPoint != null) {
            inUse = true;

            // The point moves by the difference between this event and the last one. The per-event
            // delta is clamped and applied, and the mouse position is then stored as the new last
            // position.
            if (dragMovesPoint) {
                if (mouseDragPoint == null) {
                    mouseDragPoint = mousePressPoint;
                }

                Point2D.Float mMouse = modelRenderPanel.toModelCoords(me.getX(), me.getY());
                Point2D.Float mMouseLast = modelRenderPanel.toModelCoords(mouseDragPoint);
                Point2D.Float mMovement = new Point2D.Float();

                if (me.isShiftDown()) {
                    // When shift is first pressed during a drag, the origin is reset to the
                    // current position, so the axis lock is measured from there and not from the
                    // original press.
                    if (!shiftHeld) {
                        mousePressPoint = modelRenderPanel.toCanvasCoords(mMouse);
                        shiftHeld = true;
                    }
                    
                    Point2D.Float mMouseOriginal = modelRenderPanel.toModelCoords(mousePressPoint);
                    // Locks to the axis with the larger travel. For example, with 0.1 of movement
                    // along x and 0.03 along y, y is held at the origin value.
                    if (Math.abs(mMouse.x - mMouseOriginal.x) > Math.abs(mMouse.y - mMouseOriginal.y)) {
                        mMouse.setLocation(mMouse.x, mMouseOriginal.y);
                    } else {
                        mMouse.setLocation(mMouseOriginal.x, mMouse.y);
                    }
                } else {
                    shiftHeld = false;
                }

                // Compute how the selected points should be moved.
                mMovement.setLocation(mMouse.x - mMouseLast.x, mMouse.y - mMouseLast.y);
                
                // Clamps the delta before it is applied, so the selection's bounding box stays
                // within -0.5 to 0.5.
                restrictMouseMovement(mMovement);

                // Saved unclamped, so a clamped move is not carried into the next delta.
                mouseDragPoint = modelRenderPanel.toCanvasCoords(mMouse);

                // Must run while movePointUndoable is set. mousePressed creates it whenever
                // dragMovesPoint is set.
                moveSelectedPoints(mMovement);

                // recompute the center
                modelEditor.getModel().recomputeCenter();

                // indicate that the model has changed
                modelEditor.setModelModified();
            } else {
                // The box is rebuilt from scratch on every drag event. Without shift, points that
                // leave the box are dropped.
                if (!me.isShiftDown()) {
                    clearSelection();
                }

                mouseDragPoint = new Point(me.getX(), me.getY());
                mouseDragRect = new Rectangle(Math.min(mousePressPoint.x, mouseDragPoint.x),
                        Math.min(mousePressPoint.y, mouseDragPoint.y),
                        Math.abs(mousePressPoint.x - mouseDragPoint.x),
                        Math.abs(mousePressPoint.y - mouseDragPoint.y));

                BodyPart bodyPart = modelEditor.getSelectedBodyPart();
                if (bodyPart != null) {
                    for (Shape s : bodyPart.getShapes()) {
                        for (Point2D.Float p : s.getPoints()) {
                            Point cp = modelRenderPanel.toCanvasCoords(p);
                            if (mouseDragRect.contains(cp)) {
                                // Circle edge points are never box selected. Only the centre,
                                // which translates the whole circle, can be picked this way.
                                if (s.getType() == ShapeType.CIRCLE_SHAPE && s.getPoints().get(1) == p) {
                                    continue;
                                }

                                addSelection(s, p);
                            }
                        }
                    }
                }
            }

            updateTree();
            modelRenderPanel.repaint();
        }
    }

    /**
     * Helper method for removing an object from a collection. Function uses a reference check to
     * make sure the objects match.
     */
    private boolean removeObject(Collection c, Object o) {
        Iterator it = c.iterator();
        while (it.hasNext()) {
            if (it.next() == o) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Helper method for determining if a collection contains an object. Function uses a reference
     * check to make sure the objects match.
     */
    private boolean containsObject(Collection c, Object obj) {
        for (Object o : c) {
            if (o == obj) {
                return true;
            }
        }
        return false;
    }

    /**
     * Modifies a list of points by the movement amount.
     */
    private void moveSelectedPoints(Point2D.Float move) {        
        // Translated points are collected first, so a circle's edge is moved once, through its
        // centre, even when both are selected.
        ArrayList<Point2D.Float> pointsToMove = new ArrayList<Point2D.Float>();
        for (Selection sel : selectionList) {
            for (Point2D.Float p : sel.points) {
                if (sel.shape.getType() == ShapeType.CIRCLE_SHAPE) {
                    Point2D.Float center = sel.shape.getPoints().get(0);
                    Point2D.Float edge = sel.shape.getPoints().get(1);
                    // Only the edge is selected, so this is a resize. The edge stays on the
                    // centre's row and never moves left of the centre, so the radius, which is the
                    // x difference, stays zero or positive.
                    if (edge == p && !containsObject(sel.points, center)) {
                        // Special check, if only the edge of the circle is selected then only allow
                        // the movement to go to the right. The circle must still be totally in the
                        // bounding box.
                        movePointUndoable.add(p, Math.max(move.x + p.x, center.x), center.y); 
                        p.setLocation(Math.max(move.x + p.x, center.x), center.y);
                    } else if (center == p) {
                        // If the center was selected then need to translate both points.
                        pointsToMove.add(center);
                        pointsToMove.add(edge);
                    }
                } else {
                    pointsToMove.add(p);
                }
            }
        }

        // Each point is recorded for undo before it is moved, so its old position is the one from
        // before the move.
        for (Point2D.Float p : pointsToMove) {
            movePointUndoable.add(p, move.x + p.x, move.y + p.y); 
            p.setLocation(move.x + p.x, move.y + p.y);
        }
    }

    /**
     * Returns the closest snapped position taking into account all the shapes on the model. This
     * allows seamlessly merging of shapes.
     */
    private Point2D.Float getSnapPoint(Point2D.Float mousePos, float snapDistance) {
        Point2D.Float closestSnap = null;
        double closestSnapDistance = 0;

        // first check all the shapes on all the body parts
        for (BodyPart bp : modelRenderPanel.getModel().getBodyParts()) {
            for (Shape s : bp.getShapes()) {

                // don't snap to the currently selected shape
                if (s == modelEditor.getSelectedShape()) {
                    continue;
                }
                // only check snapping for polyshape because there are no edges in circle shape
                if (s.getType() != ShapeType.POLYGON_SHAPE || s.getPoints().size() < 2) {
                    continue;
                }

                // Check each edge of the shape to see if the selected points
                // could snap to the edge.
                for (int i = 0; i < s.getPoints().size(); i++) {
                    Point2D.Float p1 = s.getPoints().get(i);
                    Point2D.Float p2 = s.getPoints().get((i + 1) % s.getPoints().size());
                    double u = ((mousePos.x - p1.x) * (p2.x - p1.x) + (mousePos.y - p1.y)
                            * (p2.y - p1.y))
                            / p1.distanceSq(p2);

                    if (u < 0.0)
                        u = 0.0;
                    else if (u > 1.0)
                        u = 1.0;

                    // cp is the closest point on the line
                    Point2D.Float cp = new Point2D.Float((float) (p1.x + u * (p2.x - p1.x)),
                            (float) (p1.y + u * (p2.y - p1.y)));
                    double dist = cp.distance(mousePos);

                    if (closestSnap == null || dist < closestSnapDistance) {
                        closestSnap = cp;
                        closestSnapDistance = dist;
                    }

                }

            }
        }

        if (closestSnap != null && !(closestSnap.distance(mousePos) > snapDistance)) {
            // if the mouse is already on the point and snaps then got
            // the perfect snap!
            if (!restrictMouseMovement(closestSnap))
                return closestSnap;
        }

        return mousePos;
    }

    /**
     * Adjusts the mouse move so that the part being moved will be restricted to movement within the
     * model view area.
     * 
     * @param move
     * @return True if the mouse move was adjusted.
     */
    private boolean restrictMouseMovement(Point2D.Float move) {
        boolean adjusted = false;

        if (!selectionList.isEmpty()) {
            Point2D.Float tl = new Point2D.Float(0.5f, -0.5f);
            Point2D.Float br = new Point2D.Float(-0.5f, 0.5f);

            // determine the bounding box of the selected points including
            // any circles and the objects they belong to
            for (Selection sel : selectionList) {
                if (sel.shape.getType() == ShapeType.CIRCLE_SHAPE) {
                    Point2D.Float c = sel.shape.getPoints().get(0);
                    Point2D.Float e = sel.shape.getPoints().get(1);
                    float r = Math.abs(e.x - c.x);
                    if ((c.x - r) < tl.x) {
                        tl.x = c.x - r;
                    }
                    if ((c.x + r) > br.x) {
                        br.x = c.x + r;
                    }
                    if ((c.y - r) < br.y) {
                        br.y = c.y - r;
                    }
                    if ((c.y + r) > tl.y) {
                        tl.y = c.y + r;
                    }

                } else {
                    for (Point2D.Float p : sel.points) {

                        if (p.x < tl.x) {
                            tl.x = p.x;
                        }
                        if (p.x > br.x) {
                            br.x = p.x;
                        }

                        if (p.y < br.y) {
                            br.y = p.y;
                        }
                        if (p.y > tl.y) {
                            tl.y = p.y;
                        }

                    }
                }
            }

            // if they're resizing a circle make special checks
            if (resizingCircle) {
                // While resizing, only move.x changes the radius, so every edge of the circle is
                // limited by the same x value. smallestMove becomes the room left on the tightest
                // side.
                float smallestMove = 1;
                
                if (tl.x - move.x < -0.5f) {
                    if (Math.abs(-0.5f - tl.x) < smallestMove) {
                        smallestMove = Math.abs(-0.5f - tl.x);
                    }
                    adjusted = true;
                }
                if (br.x + move.x > 0.5f) {
                    if (0.5f - br.x < smallestMove) {
                        smallestMove = 0.5f - br.x;
                    }
                    adjusted = true;
                }
                if (br.y - move.x < -0.5f) {
                    if (Math.abs(-0.5f - br.y) < smallestMove) {
                        smallestMove = Math.abs(-0.5f - br.y);
                    }
                    adjusted = true;
                }
                if (tl.y + move.x > 0.5f) {
                    if (0.5f - tl.y < smallestMove) {
                        smallestMove = 0.5f - tl.y;
                    }
                    adjusted = true;
                }
                
                if (adjusted) {
                    move.x = smallestMove;
                }

            } else {

                // Determine how the movement would change the bounds and adjust the move
                // if the bounds get too close to the outside of the view. The texture array
                // coords map to -0.5 to 0.5 in both x and y, so you have to check both for the
                // same value. By allowing one to just modify its value its not perfect, but
                // good enough.
                if (tl.x + move.x < -0.5f) {
                    move.x = -0.5f - tl.x;
                    adjusted = true;
                } else if (br.x + move.x > 0.5f) {
                    move.x = 0.5f - br.x;
                    adjusted = true;
                }
                if (tl.y + move.y > 0.5f) {
                    move.y = 0.5f - tl.y;
                    adjusted = true;
                } else if (br.y + move.y < -0.5f) {
                    move.y = -0.5f - br.y;
                    adjusted = true;
                }

            }
        }

        return adjusted;
    }

    @Override
    public void addKeyBindings() {
        InputMap input = modelRenderPanel.getInputMap();
        ActionMap action = modelRenderPanel.getActionMap();

        AbstractAction deleteAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Circles are skipped. Deleting either of their two points would break the centre
                // and edge pair.
                DeletePointUndoable undoable = new DeletePointUndoable();
                for( Selection sel : selectionList ) {
                    if( sel.shape.getType() != ShapeType.CIRCLE_SHAPE ) {
                        for( Point2D.Float p : sel.points ) {
                            // The index is read before the point is removed, as RemovePointTool does.
                            undoable.add(sel.shape, p, sel.shape.getIndex(p));
                            sel.shape.removePoint(p);
                        }
                    }
                }
                
                // Cleared after the loop, because the selected points no longer exist in their
                // shapes.
                selectionList.clear();
                
                if( !undoable.isEmpty() ) {
                    ((UndoRedo.Manager)modelEditor.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
                    modelEditor.getModel().recomputeCenter();
                    modelEditor.setModelModified();
                }
                
                modelRenderPanel.repaint();
            }
        };
        
        input.put(KeyStroke.getKeyStroke("DELETE"), "deletePressed");
        input.put(KeyStroke.getKeyStroke("BACK_SPACE"), "deletePressed");
        
        action.put("deletePressed", deleteAction);
    }

    @Override
    public void removeKeyBindings() {
        InputMap input = modelRenderPanel.getInputMap();
        ActionMap action = modelRenderPanel.getActionMap();
        
        // Must undo exactly the strokes and action key that addKeyBindings registered.
        input.remove(KeyStroke.getKeyStroke("DELETE"));
        input.remove(KeyStroke.getKeyStroke("BACK_SPACE"));

        action.remove("deletePressed");
    }

    @Override
    public void reset() {
        clearSelection();
    }

    public void setBodyPart(BodyPart bodyPart) {
        // remove any selection if changing body parts
        if (selectedBodyPart != null && selectedBodyPart != bodyPart) {
            clearSelection();
        }

        selectedBodyPart = bodyPart;
    }

}
