/*
 * Tests saving and parsing of map XML. A map is written with saveFile to a .map2d file on a
 * LocalFileSystem over a temporary folder. It is read back by a fresh Map2DXMLHandler stacked on a
 * new StackedXMLHandler. The tests check names holding characters that XML escapes, properties,
 * the active camera, layer and entity order, and that each joint returns as one object shared by
 * both entities. They also check that layers are ordered by their index attribute rather than by
 * their position in the file.
 */
package com.weltelix.map2ddata.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.weltelix.entitydata.DistanceJoint;
import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.Joint;
import com.weltelix.entitydata.WeldJoint;
import com.weltelix.map2ddata.Camera;
import com.weltelix.map2ddata.Layer;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.projectdata.PropertyUtils;
import com.weltelix.projectdata.xml.StackedXMLHandler;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.vecmath.Vector3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.LocalFileSystem;
import org.openide.filesystems.MIMEResolver;

public class Map2DXMLHandlerTest {

    /**
     * Stands in for the map editor's namespace registration: files ending in .map2d are maps.
     */
    public static class MapResolver extends MIMEResolver {

        public MapResolver() {
            super(Map2DXMLHandler.MIME_TYPE);
        }

        @Override
        public String findMIMEType(FileObject fo) {
            // Any other extension yields null, which leaves the file to other resolvers.
            return "map2d".equals(fo.getExt()) ? Map2DXMLHandler.MIME_TYPE : null;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The rule gives each test a fresh folder, and each test calls this once, so createData never
     * meets an existing level1.map2d.
     */
    private FileObject newMapFile() throws Exception {
        LocalFileSystem fs = new LocalFileSystem();
        fs.setRootDirectory(folder.getRoot());
        return fs.getRoot().createData("level1", "map2d");
    }

    private static Map2D parse(FileObject fo) {
        // Each parse uses its own handler stack; getMap2D returns the map built from the parsed
        // file.
        Map2DXMLHandler handler = new Map2DXMLHandler(new StackedXMLHandler());
        handler.parseFile(fo);
        return handler.getMap2D();
    }

    /** Names may hold the characters that XML escapes. */
    private static final String ODD = " & \"q\" <x>";

    @Test
    public void savedMapReadsBackWithEachJointSharedByBothEntities() throws Exception {
        Map2D map = new Map2D("level1" + ODD);
        map.setProperty("bgColor", new Vector3f(0.25f, 0.5f, 1f));
        map.addCamera(new Camera("wide"));
        Camera close = new Camera("close" + ODD);
        close.setProperty("position", new Vector3f(1f, 2f, 10f));
        map.addCamera(close);
        // Index 1 is the second camera added, close, which the read-back check on the active
        // camera expects.
        map.setProperty("activeCameraIndex", 1);
        Layer back = new Layer("back" + ODD);
        Layer front = new Layer("front");
        front.setProperty("position", 2f);
        map.addLayer(back);
        map.addLayer(front);
        Entity a = new Entity("a"), b = new Entity("b"), c = new Entity("c" + ODD);
        back.addEntity(a);
        back.addEntity(b);
        front.addEntity(c);
        DistanceJoint rope = new DistanceJoint("rope" + ODD);
        rope.setEntityA(a);
        rope.setEntityB(c);
        rope.setProperty("length", 4f);
        // Each joint is added to both of its entities, so the saved file holds it once for each
        // side.
        a.addJoint(rope);
        c.addJoint(rope);
        WeldJoint glue = new WeldJoint("glue");
        glue.setEntityA(b);
        glue.setEntityB(a);
        a.addJoint(glue);
        b.addJoint(glue);

        FileObject fo = newMapFile();
        Map2DXMLHandler.saveFile(map, fo);

        String xml = fo.asText();
        // Both sides carry the same id, and the read-back below expects them to become one joint
        // object.
        assertTrue(xml.contains("<Joint type=\"distance\" id=\"" + rope.getId() + "\" side=\"A\""));
        assertTrue(xml.contains("<Joint type=\"distance\" id=\"" + rope.getId() + "\" side=\"B\""));

        Map2D read = parse(fo);
        assertEquals("level1" + ODD, read.getName());
        assertEquals(new Vector3f(0.25f, 0.5f, 1f), PropertyUtils.getPropertyVector3f(read, "bgColor"));
        assertEquals("close" + ODD, read.getActiveCamera().getName());
        assertEquals(new Vector3f(1f, 2f, 10f), PropertyUtils.getPropertyVector3f(read.getActiveCamera(), "position"));

        assertEquals(2, read.getLayers().size());
        Layer readBack = read.getLayers().get(0);
        Layer readFront = read.getLayers().get(1);
        assertEquals("back" + ODD, readBack.getName());
        // A zero delta means the float must come back exactly.
        assertEquals(2f, PropertyUtils.getPropertyFloat(readFront, "position"), 0f);
        Entity readA = readBack.getEntities().get(0);
        Entity readB = readBack.getEntities().get(1);
        Entity readC = readFront.getEntities().get(0);
        assertEquals("c" + ODD, readC.getName());

        // One joint object per id, linked to both of its entities on the right sides.
        assertEquals(2, readA.getJoints().size());
        // c holds only rope. a added rope before glue, so rope is a's first joint and glue its
        // second, matching the single joint b holds.
        Joint readRope = readC.getJoints().get(0);
        assertSame(readRope, readA.getJoints().get(0));
        assertTrue(readRope instanceof DistanceJoint);
        assertEquals(rope.getId(), readRope.getId());
        assertEquals("rope" + ODD, readRope.getName());
        assertSame(readA, readRope.getEntityA());
        assertSame(readC, readRope.getEntityB());
        assertEquals(4f, PropertyUtils.getPropertyFloat(readRope, "length"), 0f);
        Joint readGlue = readB.getJoints().get(0);
        assertSame(readGlue, readA.getJoints().get(1));
        assertSame(readB, readGlue.getEntityA());
        assertSame(readA, readGlue.getEntityB());
    }

    @Test
    public void layersAreOrderedByTheirSavedIndex() throws Exception {
        FileObject fo = newMapFile();
        try (OutputStream os = fo.getOutputStream()) {
            // The root carries the handler's namespace, the Layer elements appear in index order
            // 2, 0, 1, and Map2D has no name attribute.
            os.write(("<root xmlns=\"" + Map2DXMLHandler.MIME_NS + "\">\n"
                    + "    <Map2D>\n"
                    + "        <Layer index=\"2\" name=\"top\"/>\n"
                    + "        <Layer index=\"0\" name=\"bottom\"/>\n"
                    + "        <Layer index=\"1\" name=\"middle\"/>\n"
                    + "    </Map2D>\n"
                    + "</root>\n").getBytes(StandardCharsets.UTF_8));
        }

        Map2D read = parse(fo);

        // With no name in the XML, the name read back matches the file's base name, level1.
        assertEquals("level1", read.getName());
        assertEquals("bottom", read.getLayers().get(0).getName());
        assertEquals("middle", read.getLayers().get(1).getName());
        assertEquals("top", read.getLayers().get(2).getName());
    }
}
