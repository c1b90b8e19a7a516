/*
 * Lets the user delete vertices of the currently selected shape: hovering within 6 pixels of
 * points, or dragging a rectangle over them, marks them, and releasing the mouse removes every
 * marked point as one undoable edit. Marked points live in selectedPoints, which mouseMoved and
 * mouseDragged rebuild from scratch and draw paints as red circles. mouseReleased consumes and
 * clears them. Undo and redo replay per-point edits from Shape, then recompute the model center,
 * flag the model modified and repaint.
 */
package com.weltelix.model2deditor.tool;

import com.weltelix.model2ddata.Shape;
import com.weltelix.model2deditor.Model2DEditorTopComponent;
import com.weltelix.model2deditor.ModelRenderPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.openide.awt.UndoRedo;

public class RemovePointTool extends Tool {

    /**
     * Groups the per-point edits of one release so that a single undo or redo covers all of them.
     */
    public class RemovePointUndoable extends AbstractUndoableEdit {
        private final ArrayList<Shape.RemovePointUndoable> shapeUndoable = new ArrayList<>();
        
        public RemovePointUndoable() {}
        public RemovePointUndoable(Shape shape, Point2D.Float point, int index) {
            add(shape, point, index);
        }
        
        /**
         * The caller passes the index taken with getIndex while the point is still in the shape,
         * so call this before removePoint.
         */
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
            // Walks backwards because each index was recorded after the earlier removals, so every
            // edit is undone against the point list as it was when its index was taken.
            for (int i = shapeUndoable.size(); --i >= 0; ) {
                shapeUndoable.get(i).undo();
            }
            modelEditor.getModel().recomputeCenter();
            modelEditor.setModelModified();
            modelRenderPanel.repaint();
        }
    }
    
    /**
     * Translucent red (alpha 60 of 255), so points under the drag rectangle stay visible.
     */
    public final static Color COLOR_DRAGSELECT = new Color(200,0,0,60);
    
    private ModelRenderPanel modelRenderPanel;
    private Model2DEditorTopComponent modelEditor;

    /**
     * Holds the shape's own point objects taken from getPoints, so getIndex and removePoint can
     * match them.
     */
    private LinkedList<Point2D.Float> selectedPoints = new LinkedList<Point2D.Float>();
    
    private Point mousePressPoint;
    private Point mouseDragPoint;
    private Rectangle mouseDragRect;
    
    public RemovePointTool(Model2DEditorTopComponent modelEditor, ModelRenderPanel modelRenderPanel) {
        this.modelEditor = modelEditor;
        this.modelRenderPanel = modelRenderPanel;
    }

    @Override
    public void draw(Graphics2D g2d) {
        g2d.setColor(Color.RED);
        g2d.setStroke(ModelRenderPanel.stroke2pt);
        for (Point2D.Float p : selectedPoints) {
            Point cp = modelRenderPanel.toCanvasCoords(p);
            g2d.drawOval(cp.x - 5, cp.y - 5, 10, 10);
        }
        // mouseDragPoint is non-null only between a drag and the next release. Min and abs
        // normalise the corners, e.g. press (50,40) and drag to (20,70) give x=20, y=40, w=30,
        // h=30.
        if (mouseDragPoint != null) {
            int x1 = Math.min(mousePressPoint.x, mouseDragPoint.x);
            int y1 = Math.min(mousePressPoint.y, mouseDragPoint.y);
            int w = Math.abs(mousePressPoint.x - mouseDragPoint.x);
            int h = Math.abs(mousePressPoint.y - mouseDragPoint.y);
            g2d.drawRect(x1,y1,w,h);
            g2d.setColor(COLOR_DRAGSELECT);
            g2d.fillRect(x1,y1,w,h);
        }
    }

    @Override
    public void mousePressed(MouseEvent me) {
        mousePressPoint = new Point(me.getX(), me.getY());
        
        modelRenderPanel.repaint();
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        Shape s = modelEditor.getSelectedShape();
        if (s != null && !selectedPoints.isEmpty()) {
            RemovePointUndoable undoable = new RemovePointUndoable();
            ((UndoRedo.Manager) modelEditor.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
            for (Point2D.Float p : selectedPoints) {
                // Reads the index before removing the point, because afterwards getIndex could no
                // longer find it.
                undoable.add(s, p, s.getIndex(p));
                s.removePoint(p);
            }
            modelEditor.getModel().recomputeCenter();
            modelEditor.setModelModified();
            modelRenderPanel.repaint();
        }
        mousePressPoint = null;
        mouseDragPoint = null;
        // Clearing drops the marks, so nothing is highlighted until the next move or drag rebuilds
        // the set.
        selectedPoints.clear();
    }
    
    @Override
    public void mouseMoved(MouseEvent me) {
        selectedPoints.clear();
        Shape s = modelEditor.getSelectedShape();
        if (s != null) {
            for (Point2D.Float p : s.getPoints()) {
                Point cp = modelRenderPanel.toCanvasCoords(p);
                // A hit radius of 6 canvas pixels, slightly wider than the radius-5 circle drawn
                // for a marked point.
                if (cp.distance(me.getX(), me.getY()) <= 6) {
                    selectedPoints.add(p);
                }
            }
            modelRenderPanel.repaint();
        }
    }

    @Override
    public void mouseDragged(MouseEvent me) {
        mouseDragPoint = new Point(me.getX(), me.getY());
        // Relies on mousePressPoint having been set by mousePressed. The stored rectangle is
        // normalised the same way as in draw, so contains works for any drag direction.
        mouseDragRect = new Rectangle(Math.min(mousePressPoint.x, mouseDragPoint.x),
                Math.min(mousePressPoint.y, mouseDragPoint.y),
                Math.abs(mousePressPoint.x - mouseDragPoint.x),
                Math.abs(mousePressPoint.y - mouseDragPoint.y));
        selectedPoints.clear();
        Shape s = modelEditor.getSelectedShape();
        if (s != null) {
            for (Point2D.Float p : s.getPoints()) {
                Point cp = modelRenderPanel.toCanvasCoords(p);
                if (mouseDragRect.contains(cp)) {
                    selectedPoints.add(p);
                }
            }
            modelRenderPanel.repaint();
        }
    }
}
