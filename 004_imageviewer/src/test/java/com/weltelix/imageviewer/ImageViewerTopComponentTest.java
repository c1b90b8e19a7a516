/*
 * Tests the image viewer module. A helper writes a small solid red PNG into a temporary folder and
 * looks up its data object. The tests check that image files map to ImageDataObject, that a
 * viewer's saved properties rebuild a viewer tied to the same data object, and what the render
 * panel paints.
 */
package com.weltelix.imageviewer;

import com.weltelix.imageexplorer.api.Image;
import com.weltelix.imageviewer.ftype.image.ImageDataObject;

import java.awt.Color;
import java.awt.Graphics2D;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;

public class ImageViewerTopComponentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a 4 by 2 image filled red as PNG under the given name, whatever the extension, and
     * returns the data object found for the normalized file.
     */
    private DataObject image(String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        BufferedImage bi = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 4, 2);
        g.dispose();
        ImageIO.write(bi, "png", file);
        return DataObject.find(FileUtil.toFileObject(FileUtil.normalizeFile(file)));
    }

    @Test
    public void imageFilesOpenAsImageDataObjects() throws Exception {
        assertTrue(image("a.png") instanceof ImageDataObject);
        // The bytes written are PNG, so this case rests on the upper-case JPG name.
        assertTrue(image("b.JPG") instanceof ImageDataObject);
    }

    /**
     * A viewer written at shutdown and read back at startup shows the same file and is the one the
     * file's opener reuses.
     */
    @Test
    public void viewerIsRestoredFromItsProperties() throws Exception {
        ImageDataObject dob = (ImageDataObject) image("ship.png");
        Properties p = new Properties();
        new ImageViewerTopComponent(dob).writeProperties(p);
        // Clears the link the first viewer set, so the assertSame below holds only if
        // readProperties registers the restored viewer with the data object.
        dob.setViewer(null);

        ImageViewerTopComponent restored = new ImageViewerTopComponent();
        restored.readProperties(p);
        assertEquals("ship", restored.getDisplayName());
        assertSame(restored, dob.getViewer());
    }

    /**
     * The image is fitted into the square canvas in the middle of the panel, over the chosen
     * background color; the rest of the panel stays gray.
     */
    @Test
    public void imageIsDrawnOverTheBackgroundColor() throws Exception {
        ImageRenderPanel panel = new ImageRenderPanel();
        panel.setSize(100, 60);
        panel.setImage(new Image(FileUtil.toFile(image("ship.png").getPrimaryFile())));
        panel.setCanvasColor(Color.BLUE);
        BufferedImage shot = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shot.createGraphics();
        panel.paint(g);
        g.dispose();
        assertEquals(Color.GRAY.getRGB(), shot.getRGB(5, 30));
        assertEquals(Color.BLUE.getRGB(), shot.getRGB(50, 5));
        // Take a 60 by 60 square centred in the 100 by 60 panel, spanning x 20 to 80, and fit the
        // 4:2 image into it as a 60 by 30 band at y 15 to 45. Then (5, 30) lies outside the
        // canvas, (50, 5) is canvas above the band, and (50, 30) falls inside the image.
        assertEquals(Color.RED.getRGB(), shot.getRGB(50, 30));
    }
}
