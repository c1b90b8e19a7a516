/*
 * Turns a Model2D's body parts and shapes into renderable Models and into physics fixtures for the
 * editor. convertToModel sets the aspect-fit divisors w and h and then builds a triangle mesh.
 * convertOutlineToModel resets those divisors to 1 and builds one closed line loop per shape. Both
 * mesh builders first count vertices and indices, allocate direct native-order buffers of exactly
 * that size, and then walk the shapes again in the same order, offsetting each shape's indices by
 * a running starting vertex. decorateBody converts each shape to a scaled JBox2D shape and
 * attaches it to the body as a fixture.
 */
package com.weltelix.map2deditor.model;

import ca.fentatec.jdryad.resource.Model;

import com.weltelix.model2ddata.BodyPart;
import com.weltelix.model2ddata.Model2D;
import com.weltelix.model2ddata.Shape;

import java.awt.geom.Point2D;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.vecmath.Vector2f;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Settings;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.FixtureDef;

/**
 * The adapter for {@link Model2D}s used in the editor
 */
public class Model2DProxy extends ModelProxy {

    /**
     * Circles are approximated by this many edge points spaced 2π/12, or 30 degrees, apart. The
     * triangle mesh adds a center vertex, giving each circle 13 vertices and 12 faces.
     */
    private static final int NUM_VERTICES_PER_CIRCLE = 12;

    private final Model2D model;
    /**
     * w and h are the divisors toTC uses. Each conversion sets them before building and they stay
     * in effect afterwards, so texture coordinates depend on which conversion ran last.
     */
    private float w = 1;
    private float h = 1;

    public Model2DProxy(Model2D model) {
        this.model = model;
    }

    /**
     * Maps from world coordinate space to texture coordinate
     * space and creates a {@link Model} containing the mapped texture
     * coordinates.
     */
    @Override
    public Model convertToModel(float textureWidth, float textureHeight) {
        //aspect fit
        w = textureWidth < textureHeight ? textureWidth / textureHeight : 1;
        // Only the shorter side shrinks. A 256x512 texture gives w = 0.5 and h = 1, so toTC maps x
        // = 0.25 to 1.0 but y = 0.25 to 0.75. A square texture leaves both at 1.
        h = textureHeight < textureWidth ? textureHeight / textureWidth : 1;
        return convertShapesToModel();
    }

    /**
     * Maps from world coordinate space to texture coordinate
     * space and creates a {@link Model} containing the mapped texture
     * coordinates.
     */
    @Override
    public Model convertOutlineToModel() {
        // Outline texture coordinates ignore the texture's aspect ratio.
        w = 1.0f;
        h = 1.0f;
        Model m = null;
        ArrayList<BodyPart> bodyParts = model.getBodyParts();
        // Callers get null, not an empty Model, when there are no body parts or no outline
        // vertices.
        if (!bodyParts.isEmpty()) {
            int numVertices = 0;
            for (BodyPart bp : bodyParts) {
                for (Shape shape : bp.getShapes()) {
                    numVertices += this.getNumVerticesForShapeOutline(shape);
                }
            }
            if (numVertices > 0) {
                // Each outline vertex starts one two-index line segment, and the last segment
                // closes back to the first vertex. A four-point polygon yields 8 indices: 0-1,
                // 1-2, 2-3, 3-0.
                int numIndices = 2 * numVertices;
                // Indices are 2-byte shorts and each vertex is 5 floats of 4 bytes. The buffers
                // are sized exactly, so the counting helpers and the writing helpers must agree on
                // every shape's counts.
                ShortBuffer indices = ByteBuffer.allocateDirect(2 * numIndices).order(ByteOrder.nativeOrder()).asShortBuffer();
                FloatBuffer vertices = ByteBuffer.allocateDirect(4 * (5 * numVertices)).order(ByteOrder.nativeOrder()).asFloatBuffer();
                short startingVertex = 0;
                for (BodyPart bp : bodyParts) {
                    for (Shape shape : bp.getShapes()) {
                        // startingVertex offsets each shape's indices past the vertices already
                        // written by earlier shapes. Indices and vertices must therefore be
                        // emitted in the same shape order.
                        startingVertex = setIndicesForShapeOutline(shape, indices, startingVertex);
                        setVerticesAndTCsForShapeOutline(shape, vertices);
                    }
                }
                m = new Model(Model.Mode.LINES, vertices, indices, model.getWidth(), model.getHeight());
            }
        }
        return m;
    }

    /**
     * Creates a model of triangles fanned out from the first vertex of each
     * shape.
     *
     * Polygons use their own points, the first point being shared by all of
     * the shape's triangles.
     *
     * Circles:
     * 0 = center
     * 1 - 12 = points around the circle's edge in 30 degree increments,
     * starting at angle 0
     *
     * @return a model of triangles covering all the shapes.
     */
    private Model convertShapesToModel(){
        Model m = null;
        ArrayList<BodyPart> bodyParts = model.getBodyParts();
        if(!bodyParts.isEmpty()){
            int numFaces = 0;
            int numVertices = 0;
            for(BodyPart bp : bodyParts){
                for(Shape shape : bp.getShapes()){
                    // A polygon contributes points minus 2 fan triangles, so a triangle gives 1
                    // face; a circle contributes 12.
                    numFaces += getNumFacesForShape(shape);
                    numVertices += getNumVerticesForShape(shape);
                }
            }
            // If the shapes produce no faces, the method returns null.
            if(numFaces > 0){
                int numIndices = 3 * numFaces;
                ShortBuffer indices = ByteBuffer.allocateDirect(2 * numIndices).order(ByteOrder.nativeOrder()).asShortBuffer();
                FloatBuffer vertices = ByteBuffer.allocateDirect(4 * (5 * numVertices)).order(ByteOrder.nativeOrder()).asFloatBuffer();
                short startingVertex = 0;
                for(BodyPart bp : bodyParts){
                    for(Shape shape : bp.getShapes()){
                        startingVertex = setIndicesForShape(shape, indices, startingVertex);
                        setVerticesAndTCsForShape(shape, vertices);
                    }
                }
                m = new Model(Model.Mode.TRIANGLES, vertices, indices, model.getWidth(), model.getHeight());
            }
        }
        return m;
    }

    /**
     * Writes a triangle fan around startingVertex, each face being (start, b, b+1). A 5-point
     * polygon starting at 0 gives (0,1,2), (0,2,3), (0,3,4). For a circle, the last face wraps its
     * third index back to start+1, so faces run (0,1,2) through (0,11,12) and then (0,12,1). The
     * return value is the next shape's starting vertex.
     */
    private short setIndicesForShape(Shape s, ShortBuffer indices, short startingVertex){
        int shapeNumFaces = getNumFacesForShape(s);
        short b = (short)(startingVertex + 1);
        for(int face = 0; face < shapeNumFaces; face++){
            short c = (short)(b + 1);
            if (Shape.ShapeType.CIRCLE_SHAPE.equals(s.getType()) && c > startingVertex + shapeNumFaces){
                c = (short)(startingVertex + 1);
            }
            indices.put(startingVertex);
            indices.put(b);
            indices.put(c);
            b = c;
        }
        return (short)(startingVertex + getNumVerticesForShape(s));
    }

    /**
     * Emits consecutive index pairs and then a closing pair from the last vertex back to the
     * first. A circle starting at 13 gives (13,14) through (23,24), then (24,13).
     */
    private short setIndicesForShapeOutline(Shape s, ShortBuffer indices, short startingVertex){
        int shapeNumVertices = getNumVerticesForShapeOutline(s);
        for (int i = 0; i < shapeNumVertices - 1; i++){
            indices.put((short)(startingVertex + i));
            indices.put((short)(startingVertex + i + 1));
        }
        indices.put((short)(startingVertex + shapeNumVertices - 1));
        indices.put(startingVertex);
        return (short)(startingVertex + shapeNumVertices);
    }

    /**
     * Writes x, y, z = 0, u, v for each vertex, in the order setIndicesForShape assumes: circle
     * center first, then the ring. A circle's point list holds the center at index 0 and a point
     * on its edge at index 1.
     */
    private void setVerticesAndTCsForShape(Shape s, FloatBuffer v){
        if(Shape.ShapeType.CIRCLE_SHAPE.equals(s.getType())){
            Point2D.Float center = s.getPoints().get(0);
            //center
            v.put(center.x);
            v.put(center.y);
            v.put(0.0f);
            Point2D.Float tc = toTC(center);
            v.put(tc.x);
            v.put(tc.y);
            //edge
            Point2D.Float edge = s.getPoints().get(1);
            double radius = center.distance(edge);
            for (int i = 0; i < NUM_VERTICES_PER_CIRCLE; i++){
                // The ring is rebuilt from the center and radius starting at angle 0, so the
                // stored edge point's own angle is not kept. For center (0,0) and edge (0,2), the
                // radius is 2 and the first ring vertex is (2,0).
                double alpha = Math.PI / 6 * i; //30 degree increments
                float x = (float)(center.x + radius * Math.cos(alpha));
                float y = (float)(center.y + radius * Math.sin(alpha));
                v.put(x);
                v.put(y);
                v.put(0.0f);
                tc = toTC(x,y);
                v.put(tc.x);
                v.put(tc.y);
            }
        }else{
            // Polygon points are written in stored order, which is the order the fan indices refer
            // to.
            for(Point2D.Float p : s.getPoints()){
                v.put(p.x);
                v.put(p.y);
                v.put(0.0f);
                Point2D.Float tc = toTC(p);
                v.put(tc.x);
                v.put(tc.y);
            }
        }
    }

    /**
     * Same layout as the triangle path but without a center vertex, so outline index i maps to
     * ring vertex i.
     */
    private void setVerticesAndTCsForShapeOutline(Shape s, FloatBuffer v){
        if(Shape.ShapeType.CIRCLE_SHAPE.equals(s.getType())){
            Point2D.Float center = s.getPoints().get(0);
            Point2D.Float edge = s.getPoints().get(1);
            double radius = center.distance(edge);
            for (int i = 0; i < NUM_VERTICES_PER_CIRCLE; i++){
                double alpha = Math.PI / 6 * i; //30 degree increments
                float x = (float)(center.x + radius * Math.cos(alpha));
                float y = (float)(center.y + radius * Math.sin(alpha));
                v.put(x);
                v.put(y);
                v.put(0.0f);
                Point2D.Float tc = toTC(x,y);
                v.put(tc.x);
                v.put(tc.y);
            }
        }else{
            for(Point2D.Float p : s.getPoints()){
                v.put(p.x);
                v.put(p.y);
                v.put(0.0f);
                Point2D.Float tc = toTC(p);
                v.put(tc.x);
                v.put(tc.y);
            }
        }
    }

    private Point2D.Float toTC(Point2D.Float p){
        return toTC(p.x, p.y);
    }

    private Point2D.Float toTC(float x, float y){
        // Divides by the aspect divisor and then shifts by 0.5. With w = h = 1, world coordinates
        // from -0.5 to 0.5 map onto texture space 0 to 1; for example, (-0.5, 0.25) becomes (0,
        // 0.75).
        return new Point2D.Float(x / w + 0.5f, y / h + 0.5f); 
    }

    private int getNumFacesForShape(Shape s){
        // Any type other than POLYGON_SHAPE is counted as a circle here.
        return Shape.ShapeType.POLYGON_SHAPE.equals(s.getType()) ? getNumVerticesForShape(s) - 2 : NUM_VERTICES_PER_CIRCLE;
    }

    private int getNumVerticesForShape(Shape s){
        return Shape.ShapeType.POLYGON_SHAPE.equals(s.getType()) ? s.getPoints().size() : NUM_VERTICES_PER_CIRCLE + 1;
    }

    private int getNumVerticesForShapeOutline(Shape s){
        return Shape.ShapeType.POLYGON_SHAPE.equals(s.getType()) ? s.getPoints().size() : NUM_VERTICES_PER_CIRCLE;
    }

    @Override
    public void decorateBody(Body body, Vector2f scale) {
        org.jbox2d.collision.shapes.Shape b2Shape;
        // A single FixtureDef is reused for every shape. density, friction and restitution are
        // only assigned when the property is present, so a shape without one keeps the value left
        // by the previous shape or the FixtureDef default.
        FixtureDef fixtureDef = new FixtureDef();
        String value;
        for(BodyPart bp : model.getBodyParts()){
            for(Shape s : bp.getShapes()){
                b2Shape = convertToBox2dShape(s, scale);
                // Shapes that convert to null, such as circles without exactly two points or
                // polygons with fewer than three, get no fixture.
                if(b2Shape != null){
                    // userData links each fixture back to its editor Shape.
                    fixtureDef.userData = s;
                    fixtureDef.shape = b2Shape;
                    value = (String)s.getProperty("density");
                    if(value != null && !value.isEmpty()){
                        // A property value that isn't numeric makes Float.valueOf throw, which
                        // stops the loop before any remaining shapes are added.
                        fixtureDef.density = Float.valueOf(value);
                    }
                    value = (String)s.getProperty("friction");
                    if(value != null && !value.isEmpty()){
                        fixtureDef.friction = Float.valueOf(value);
                    }
                    value = (String)s.getProperty("restitution");
                    if(value != null && !value.isEmpty()){
                        fixtureDef.restitution = Float.valueOf(value);
                    }
                    body.createFixture(fixtureDef);
                }
            }
        }
    }

    private org.jbox2d.collision.shapes.Shape convertToBox2dShape(Shape s, Vector2f scale){
        org.jbox2d.collision.shapes.Shape b2Shape = null;
        if(Shape.ShapeType.CIRCLE_SHAPE.equals(s.getType())){
            if(s.getPoints().size() == 2){
                b2Shape = new CircleShape();
                // Circles scale the center and the radius by the smaller scale component, so they
                // stay round under non-uniform scale. With scale (2,3), center (1,1) and edge
                // (1,2), the result is center (2,2) and radius 2.
                float scaleAmount = Math.min(scale.x, scale.y);
                //get the center position
                Point2D.Float center = s.getPoints().get(0);
                center = new Point2D.Float(center.x * scaleAmount, center.y * scaleAmount);
                ((CircleShape)b2Shape).m_p.set(center.x, center.y);
                //get the point on the circle's edge
                Point2D.Float edge = s.getPoints().get(1);
                edge = new Point2D.Float(edge.x * scaleAmount, edge.y * scaleAmount);
                //set the radius
                b2Shape.m_radius = (float)center.distance(edge);
            }
        }else{
            if(s.getPoints().size() >= 3){
                ArrayList<Point2D.Float> points = s.getPoints();
                int vertexCount = points.size();
                // Only the first Settings.maxPolygonVertices points are kept. Polygon x and y
                // coordinates are scaled independently.
                if(vertexCount > Settings.maxPolygonVertices){
                    vertexCount = Settings.maxPolygonVertices;
                }
                Vec2[] vertices = new Vec2[vertexCount];
                Point2D.Float p;
                for(int i = 0; i < vertexCount; i++){
                    p = points.get(i);
                    vertices[i] = new Vec2();
                    vertices[i].x = p.x * scale.x;
                    vertices[i].y = p.y * scale.y;
                }
                b2Shape = new PolygonShape();
                ((PolygonShape)b2Shape).set(vertices, vertexCount);
            }
        }
        return b2Shape;
    }

}
