/*
 * Saves a Model2D through Model2DXMLHandler into a temporary folder, parses it back and compares
 * the two. It also checks that a file whose extension is not mapped to the model MIME type gives
 * no body parts when parsed. The class-level setup maps the "model2d" extension once, before any
 * test creates files.
 */
package com.weltelix.model2ddata.xml;

import com.weltelix.model2ddata.BodyPart;
import com.weltelix.model2ddata.Model2D;
import com.weltelix.model2ddata.Shape;
import com.weltelix.projectdata.xml.StackedXMLHandler;

import java.awt.geom.Point2D;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public class Model2DXMLHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    @SuppressWarnings("deprecation")
    public static void registerExtension() {
        // The editor module registers the resolver; here the extension is mapped directly.
        FileUtil.setMIMEType("model2d", Model2DXMLHandler.MIME_TYPE);
    }

    /**
     * Each call makes a new temporary folder and turns it into a FileObject, so that files can be
     * created in it through the file-system API.
     */
    private FileObject folder() throws Exception {
        return FileUtil.toFileObject(FileUtil.normalizeFile(tmp.newFolder()));
    }

    @Test
    public void savedModelReadsBackTheSame() throws Exception {
        Model2D model = new Model2D();
        model.setProperty("imageRef", "img/ship.png");
        BodyPart hull = new BodyPart("hull");
        Shape polygon = new Shape(Shape.ShapeType.POLYGON_SHAPE);
        polygon.setName("hull shape");
        polygon.getPoints().get(0).setLocation(-0.3f, 0.2f);
        hull.addShape(polygon);
        BodyPart wheel = new BodyPart("wheel");
        Shape circle = new Shape(Shape.ShapeType.CIRCLE_SHAPE);
        circle.setName("wheel shape");
        circle.setProperty(Shape.PROP_FRICTION, "0.9");
        wheel.addShape(circle);
        model.addBodyPart(hull);
        model.addBodyPart(wheel);
        // The center is computed before saving, so the width and center compared after reading
        // both come from these shapes.
        model.recomputeCenter();

        // The file is named "ship", and that is the name the model read back is expected to carry.
        FileObject fo = folder().createData("ship", "model2d");
        Model2DXMLHandler.saveFile(model, fo);
        assertTrue(fo.asText().startsWith("<root xmlns=\"" + Model2DXMLHandler.MIME_NS + "\">"));
        // After saving, no backup file with a "~" suffix is left next to the model file.
        assertFalse("backup removed", new File(FileUtil.toFile(fo).getPath() + "~").exists());

        // The handler is given a new StackedXMLHandler, and the model is taken from getModel once
        // parseFile has run.
        Model2DXMLHandler handler = new Model2DXMLHandler(new StackedXMLHandler());
        handler.parseFile(fo);
        Model2D read = handler.getModel();

        assertEquals("ship", read.getName());
        assertEquals("img/ship.png", read.getProperty("imageRef"));
        assertEquals(model.getWidth(), read.getWidth(), 0f);
        assertEquals(model.getCenter(), read.getCenter());
        assertEquals(2, read.getBodyParts().size());
        assertEquals("wheel", read.getBodyParts().get(1).getName());
        Shape readPolygon = read.getBodyParts().get(0).getShapes().get(0);
        assertEquals(Shape.ShapeType.POLYGON_SHAPE, readPolygon.getType());
        assertEquals("hull shape", readPolygon.getName());
        assertEquals(polygon.getPoints(), readPolygon.getPoints());
        Shape readCircle = read.getBodyParts().get(1).getShapes().get(0);
        assertEquals(Shape.ShapeType.CIRCLE_SHAPE, readCircle.getType());
        // The circle's points were never set, so the edge read back is the default of a new circle
        // shape.
        assertEquals(new Point2D.Float(0.25f, 0f), readCircle.getPoints().get(Shape.CIRCLE_EDGE_INDEX));
        assertEquals("0.9", readCircle.getProperty(Shape.PROP_FRICTION));
        // Density was never set on the circle, so the "1000" read back is a default value.
        assertEquals("1000", readCircle.getProperty(Shape.PROP_DENSITY));
    }

    @Test
    public void fileOfAnotherTypeIsNotRead() throws Exception {
        // The same model XML is written, but with a .txt extension.
        FileObject fo = folder().createData("ship", "txt");
        try (java.io.OutputStream os = fo.getOutputStream()) {
            os.write(("<root xmlns=\"" + Model2DXMLHandler.MIME_NS + "\"><Model2D><BodyPart name=\"a\"/></Model2D></root>").getBytes());
        }
        Model2DXMLHandler handler = new Model2DXMLHandler(new StackedXMLHandler());
        handler.parseFile(fo);
        // The handler still returns a model, but with no body parts, because the file is not of
        // the model type.
        assertTrue(handler.getModel().getBodyParts().isEmpty());
    }
}
