/*
 * Holds a 2D physics shape, either a polygon or a circle, as a list of float points in model
 * units, together with density, friction and restitution properties, and draws it onto a canvas.
 * Point edits go through insertPoint and removePoint, which re-check the point count, set the
 * valid flag and fire property changes to listeners. The two inner undoable edits call those same
 * methods on their enclosing shape. A circle always stores its center at index 0 and an edge point
 * at index 1. The Graham-scan helpers work on an array of points rather than on the list.
 */
package com.weltelix.model2ddata;

import com.weltelix.projectdata.Base;
import com.weltelix.utils.ImageUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Shape extends Base {

	// Property names
	public final static String PROP_SHAPE_TYPE = "type";
	public final static String PROP_POINTS = "points";
	public final static String PROP_VALID = "valid";
	public final static String PROP_DENSITY = "density";
	public final static String PROP_FRICTION = "friction";
	public final static String PROP_RESTITUTION = "restitution";

	/**
	 * A polygon is valid with 3 to 8 points inclusive; checkValidity reads these bounds.
	 */
	public static int POLYGON_MIN_NUM_POINTS = 3;
	public static int POLYGON_MAX_NUM_POINTS = 8;

	public final static int CIRCLE_CENTER_INDEX = 0;
	public final static int CIRCLE_EDGE_INDEX = 1;

	public enum ShapeType {
		POLYGON_SHAPE("polygon"), CIRCLE_SHAPE("circle");

		private final String value;

		private ShapeType(String val) {
			value = val;
		}

		@Override
		public String toString() {
			return value;
		}

		/**
		 * The match is exact and case-sensitive, so null or any other text, such as "Circle",
		 * throws.
		 */
		public static ShapeType fromString(String val) {
			if (val != null) {
				if (val.equals("polygon"))
					return POLYGON_SHAPE;
				if (val.equals("circle"))
					return CIRCLE_SHAPE;
			}
			throw new IllegalArgumentException("No constant with text " + val + " found");
		}
	}

	private ShapeType type = ShapeType.POLYGON_SHAPE;
	private ArrayList<Point2D.Float> points = new ArrayList<Point2D.Float>();
	private boolean valid = true;

	private final static int SMALL_POINT_DIAMETER = 3;
	private final static int POINT_DIAMETER = 8;
	private final static BasicStroke stroke1pt = new BasicStroke(1.0f);

	private final static float[] dash = { 5.0f, 7.0f };
	private final static BasicStroke stroke1ptDash = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, dash, 5.0f);

	private final static float[] shortDash = { 1f, 1f };
	private final static BasicStroke stroke1ptShortDash = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, shortDash, 2f);

	public Shape() {
		super();
		init();
	}

	public Shape(ShapeType shapeType) {
		super();
		this.type = shapeType;
		init();
	}

	/**
	 * Does not call init, so no default points are added; each point is copied, so moving a point
	 * on one shape leaves the other unchanged.
	 */
	public Shape(Shape otherShape) {
		super(otherShape);
		this.type = otherShape.type;
		for (Point2D.Float p : otherShape.getPoints())
			this.points.add(new Point2D.Float(p.x, p.y));
		this.valid = otherShape.valid;
	}

	/**
	 * The default polygon is a 0.5-wide square centered on the origin, with its four corners
	 * listed in turn around it; the default circle has its center at the origin and radius 0.25
	 * along x.
	 */
	private void init() {
		// set default model properties
		getProperties().setProperty(PROP_DENSITY, "1000");
		getProperties().setProperty(PROP_FRICTION, "0.6");
		getProperties().setProperty(PROP_RESTITUTION, "0.2");

		// set points
		if (type == ShapeType.CIRCLE_SHAPE) {
			points.add(CIRCLE_CENTER_INDEX, new Point2D.Float(0f, 0f));
			points.add(CIRCLE_EDGE_INDEX, new Point2D.Float(0.25f, 0f));
		} else { // default polygon
			points.add(new Point2D.Float(-0.25f, 0.25f));
			points.add(new Point2D.Float(-0.25f, -0.25f));
			points.add(new Point2D.Float(0.25f, -0.25f));
			points.add(new Point2D.Float(0.25f, 0.25f));
		}
		checkValidity();
	}

	@Override
	public void set(Base rhs) {
		super.set(rhs);
		setType(((Shape) rhs).type);
		// Copies each point, as the copy constructor does, so later point edits on either shape
		// stay apart.
		ArrayList<Point2D.Float> copies = new ArrayList<>();
		for (Point2D.Float p : ((Shape) rhs).points)
			copies.add(new Point2D.Float(p.x, p.y));
		setPoints(copies);
		setValid(((Shape) rhs).valid);
	}

	public ShapeType getType() {
		return type;
	}

	public void setType(ShapeType value) {
		if (this.type != value) {
			ShapeType oldValue = this.type;
			this.type = value;
			propertySupport.firePropertyChange(PROP_SHAPE_TYPE, oldValue, type);
		}
	}

	public ArrayList<Point2D.Float> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<Point2D.Float> value) {
		// The check compares references, so passing back the same list after changing it in place
		// fires no event.
		if (this.points != value) {
			ArrayList<Point2D.Float> oldValue = this.points;
			this.points = value;
			propertySupport.firePropertyChange(PROP_POINTS, oldValue, points);
		}
	}

	/**
	 * Compares by identity, unlike getIndex and removePoint, which use Point2D.equals and so match
	 * any point with the same coordinates.
	 */
	public boolean containsPointObject(Point2D.Float point) {
		for (Point2D.Float p : points) {
			if (p == point)
				return true;
		}
		return false;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean value) {
		if (this.valid != value) {
			boolean oldValue = this.valid;
			this.valid = value;
			propertySupport.firePropertyChange(PROP_VALID, oldValue, valid);
		}
	}

	public int getIndex(Point2D.Float p) {
		return points.indexOf(p);
	}

	/**
	 * The list is changed in place, so there is no separate old list to report; null is passed as
	 * the old value instead.
	 */
	public void insertPoint(Point2D.Float p, int i) {
		points.add(i, p);
		checkValidity();
		propertySupport.firePropertyChange(PROP_POINTS, null, points);
	}

	/**
	 * Returns the index the point had, or -1 if it is absent; in that case nothing changes and no
	 * event fires.
	 */
	public int removePoint(Point2D.Float p) {
		int index = getIndex(p);

		if (index >= 0) {
			points.remove(p);

			checkValidity();
			propertySupport.firePropertyChange(PROP_POINTS, null, points);
		}
		return index;
	}

	/**
	 * Negates every y coordinate, mirroring the shape across the x axis.
	 */
	public void flipX() {
		for (Point2D.Float p : points) {
			p.y *= -1;
		}

		propertySupport.firePropertyChange(PROP_POINTS, null, points);
	}

	public void flipY() {
		// For a circle only the center is mirrored, and the edge point is kept at the same signed
		// x offset; e.g. center x 2 and edge x 3 give r 1, then center -2 and edge -1.
		if (type == ShapeType.CIRCLE_SHAPE) {
			float r = points.get(CIRCLE_EDGE_INDEX).x - points.get(CIRCLE_CENTER_INDEX).x;
			points.get(CIRCLE_CENTER_INDEX).x *= -1;
			points.get(CIRCLE_EDGE_INDEX).x = points.get(CIRCLE_CENTER_INDEX).x + r;
		} else {
			for (Point2D.Float p : points)
				p.x *= -1;
		}
		propertySupport.firePropertyChange(PROP_POINTS, null, points);
	}

	private void checkValidity() {
		// Applies the point-count rule to the current type and updates the flag through setValid,
		// so a listener hears of it only when the flag changes.
		if (type == ShapeType.CIRCLE_SHAPE) {
			setValid(points.size() == 2);
		} else {
			setValid(points.size() >= POLYGON_MIN_NUM_POINTS && points.size() <= POLYGON_MAX_NUM_POINTS);
		}
	}

	private void computeConvexHull(Point2D.Float[] polyPoints) {
		// Graham's Scan
		// get first point lowest on the y axis
		Point2D.Float firstPoint = null;
		int firstPointIndex = -1;
		// Picks the lowest y; on a tie the smaller x wins.
		for (int i = 0; i < polyPoints.length; i++) {
			Point2D.Float point = polyPoints[i];
			if (firstPoint == null || point.y < firstPoint.y || (point.y == firstPoint.y && point.x < firstPoint.x)) {
				firstPoint = point;
				firstPointIndex = i;
			}
		}
		// swap the lowest point into position 1
		polyPoints[firstPointIndex] = polyPoints[1];
		polyPoints[1] = firstPoint;

		polyPoints = sortPoints(polyPoints, firstPoint);

		// compute convex hull
		int hullPoints = 1;
		for (int i = 2; i < polyPoints.length; i++) {
			// The loop runs while the turn is clockwise or the points are collinear. It drops hull
			// points while more than one remains; otherwise it skips the candidate, or stops at
			// the last one.
			while (getTurnDirection(polyPoints[hullPoints - 1], polyPoints[hullPoints], polyPoints[i]) <= 0l) {
				if (hullPoints > 1)
					hullPoints--;
				else if (i == polyPoints.length - 1)
					break;
				else
					i++;
			}
			hullPoints++;
			// swap
			Point2D.Float p = polyPoints[hullPoints];
			polyPoints[hullPoints] = polyPoints[i];
			polyPoints[i] = p;
		}
	}

	/**
	 * Cross product of p1→p2 and p1→p3; e.g. (0,0),(1,0),(1,1) gives 1*1 - 0*1 = 1, positive for a
	 * counterclockwise turn with y pointing up.
	 */
	private float getTurnDirection(Point2D.Float p1, Point2D.Float p2, Point2D.Float p3) {
		return (p2.x - p1.x) * (p3.y - p1.y) - (p2.y - p1.y) * (p3.x - p1.x);
	}

	public Point2D.Float[] sortPoints(Point2D.Float[] list, Point2D.Float firstPoint) {
		// recursive merge sort with polar angle calculation
		if (list.length <= 1)
			return list;

		// An odd length puts the extra element in the second half; e.g. 5 splits into 2 and 3.
		int sizeA = (int) Math.floor(list.length / 2f);
		int sizeB = (int) Math.ceil(list.length / 2f);
		Point2D.Float[] listA = new Point2D.Float[sizeA];
		Point2D.Float[] listB = new Point2D.Float[sizeB];
		for (int i = 0; i < sizeA; i++)
			listA[i] = list[i];
		for (int i = 0; i < sizeB; i++)
			listB[i] = list[sizeA + i];

		listA = sortPoints(listA, firstPoint);
		listB = sortPoints(listB, firstPoint);

		return merge(listA, listB, firstPoint);
	}

	private Point2D.Float[] merge(Point2D.Float[] setA, Point2D.Float[] setB, Point2D.Float firstPoint) {
		Point2D.Float[] mergedSet = new Point2D.Float[setA.length + setB.length];
		int indexA = 0, indexB = 0;
		int mergeIndex = 0;

		while (indexA < setA.length && indexB < setB.length) {
			// Uses the angle of the vector from the point to firstPoint. With firstPoint (0,0),
			// (-1,1) gives about -0.79 and (1,1) about -2.36, so (-1,1) is placed first.
			double angleA = Math.atan2(firstPoint.y - setA[indexA].y, firstPoint.x - setA[indexA].x);
			double angleB = Math.atan2(firstPoint.y - setB[indexB].y, firstPoint.x - setB[indexB].x);
			// Because of >=, a tie takes the point from setA, which keeps equal-angle points in
			// their input order.
			if (angleA >= angleB) { // set A point is less than set B point
				mergedSet[mergeIndex] = setA[indexA];
				indexA++;
			} else {
				mergedSet[mergeIndex] = setB[indexB];
				indexB++;
			}
			mergeIndex++;
		}
		while (indexA < setA.length) {
			mergedSet[mergeIndex] = setA[indexA];
			indexA++;
			mergeIndex++;
		}
		while (indexB < setB.length) {
			mergedSet[mergeIndex] = setB[indexB];
			indexB++;
			mergeIndex++;
		}
		return mergedSet;
	}

	@Override
	public String toString() {
		// Gives e.g. "[circle] " followed by the name, or just the bracketed type when there is no
		// name.
		String result = "[" + type + "] ";
		if (getName() != null)
			result += getName();
		return result;
	}

	public void draw(Graphics2D g2d, int canvasSize, Dimension windowSize, Color color) {
		if (type == ShapeType.CIRCLE_SHAPE) {
			drawCircle(g2d, canvasSize, windowSize, color);
		} else {
			drawPolygon(g2d, canvasSize, windowSize, color);
		}
	}

	private void drawCircle(Graphics2D g2d, int canvasSize, Dimension windowSize, Color color) {
		// draw center point and ref point
		g2d.setColor(color);
		// Both points are converted to canvas pixels before any size is worked out, so the radius
		// below is in pixels.
		Point center = ImageUtils.toCanvasCoords(points.get(CIRCLE_CENTER_INDEX), canvasSize, windowSize);
		Point edge = ImageUtils.toCanvasCoords(points.get(CIRCLE_EDGE_INDEX), canvasSize, windowSize);
		int pointDiameter = getPointDiameter(canvasSize);
		g2d.setStroke(stroke1pt);

		// draw center point
		g2d.fillOval(center.x - pointDiameter / 2, center.y - pointDiameter / 2, pointDiameter, pointDiameter);

		// draw ref point square
		g2d.fillRect(edge.x - pointDiameter / 2, edge.y - pointDiameter / 2, pointDiameter, pointDiameter);

		// draw circle
		int radius = (edge.x - center.x);
		g2d.drawOval(center.x - radius, center.y - radius, radius * 2, radius * 2);

		// draw line between center point and ref point
		g2d.setStroke(getDashedStroke(canvasSize));
		g2d.drawLine(center.x, center.y, edge.x, edge.y);
	}

	private void drawPolygon(Graphics2D g2d, int canvasSize, Dimension windowSize, Color color) {
		// draw each point and lines between points
		g2d.setColor(color);
		int pointDiameter = getPointDiameter(canvasSize);

		for (int i = 0; i < points.size(); i++) {
			Point cp1 = ImageUtils.toCanvasCoords(points.get(i), canvasSize, windowSize);

			// draw point
			g2d.setStroke(stroke1pt);
			g2d.fillOval(cp1.x - (pointDiameter / 2), cp1.y - (pointDiameter / 2), pointDiameter, pointDiameter);

			// A single point gets a dot and no line; for two or more, the last point connects back
			// to point 0 and closes the outline.
			if (points.size() > 1) {
				// draw dashed line from this point to the next one, wrapping to the first
				Point cp2;
				if (i + 1 < points.size()) {
					cp2 = ImageUtils.toCanvasCoords(points.get(i + 1), canvasSize, windowSize);
				} else {
					cp2 = ImageUtils.toCanvasCoords(points.get(0), canvasSize, windowSize);
				}

				g2d.setStroke(getDashedStroke(canvasSize));
				g2d.drawLine(cp1.x, cp1.y, cp2.x, cp2.y);
			}
		}
	}

	// Inner Class (Undoable Edits)
	public class InsertPointUndoable extends AbstractUndoableEdit {
		private final Point2D.Float point;
		private final int index;

		public InsertPointUndoable(Point2D.Float point, int index) {
			this.point = point;
			this.index = index;
		}

		@Override
		public void redo() throws CannotRedoException {
			// Runs before the change, so if the edit cannot be redone, the exception stops it and
			// the points stay as they are.
			super.redo();
			insertPoint(point, index);
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			removePoint(point);
		}
	}

	/**
	 * The index is where the point is re-inserted on undo, e.g. the value removePoint returned
	 * when the point was first removed.
	 */
	public class RemovePointUndoable extends AbstractUndoableEdit {
		private final Point2D.Float point;
		private final int index;

		public RemovePointUndoable(Point2D.Float point, int index) {
			this.point = point;
			this.index = index;
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			removePoint(point);
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			insertPoint(point, index);
		}
	}

	// helper methods
	private int getPointDiameter(int canvasSize) {
		// Canvases of 100 pixels or less get 3-pixel point markers instead of 8-pixel ones.
		if (canvasSize <= 100)
			return SMALL_POINT_DIAMETER;
		return POINT_DIAMETER;
	}

	private Stroke getDashedStroke(int canvasSize) {
		// Small canvases get the 1-on, 1-off dash so that lines still show as dashed at that
		// scale.
		if (canvasSize <= 100)
			return stroke1ptShortDash;
		return stroke1ptDash;
	}
}
