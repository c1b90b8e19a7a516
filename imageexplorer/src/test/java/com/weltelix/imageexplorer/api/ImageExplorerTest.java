/*
 * Checks ImageExplorer through its shared instance: images cached per project and relative path,
 * resolution through folder and file links, null results, reading on first use, size derivation,
 * and the window's list, disk following and drag. Each test builds a fresh project in a temporary
 * folder.
 */
package com.weltelix.imageexplorer.api;

import com.weltelix.projectexplorer.api.SMEDProject;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.Clipboard;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.vecmath.Vector2f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public class ImageExplorerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * SMEDProject takes a ProjectState; this one ignores modification and deletion notices.
     */
    private static final ProjectState STATE = new ProjectState() {
        @Override
        public void markModified() {
        }

        @Override
        public void notifyDeleted() {
        }
    };

    /**
     * Writes a blank ARGB PNG of the given size; the name may hold subfolders, so the parent
     * folders are created first.
     */
    private static File png(File dir, String name, int width, int height) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
        return file;
    }

    /**
     * A project in a temporary folder with one folder link "images" holding a/ship.png.
     */
    private SMEDProject project() throws Exception {
        File dir = FileUtil.normalizeFile(tmp.newFolder());
        // 200 by 100 pixels under images/a, so the folder link below yields the relative path
        // a/ship.png.
        png(new File(dir, "images"), "a/ship.png", 200, 100);
        FileObject projectDir = FileUtil.toFileObject(dir);
        SMEDProject project = new SMEDProject(projectDir, null, STATE);
        project.addImageLink(projectDir.getFileObject("images"));
        return project;
    }

    @Test
    public void imagesAreSharedPerProjectAndPath() throws Exception {
        SMEDProject project = project();
        Image image = ImageExplorer.instance().getImage(project, "a/ship.png");
        assertSame(image, ImageExplorer.instance().getImage(project, "a/ship.png"));
        assertEquals("a/ship.png", image.getRelativePath());
        assertEquals("ship", image.getName());
        // A second project with the same layout gets its own Image, so the cache key includes the
        // project.
        assertTrue(image != ImageExplorer.instance().getImage(project(), "a/ship.png"));
    }

    @Test
    public void fileLinkResolvesByFileName() throws Exception {
        SMEDProject project = project();
        File single = png(tmp.newFolder(), "tree.png", 10, 10);
        // A link to a single file outside the project folder makes that file reachable by its bare
        // name.
        project.addImageLink(FileUtil.toFileObject(FileUtil.normalizeFile(single)));
        assertEquals(FileUtil.normalizeFile(single), ImageExplorer.instance().getImage(project, "tree.png").getFile());
    }

    @Test
    public void unknownPathsGiveNull() throws Exception {
        SMEDProject project = project();
        // A folder, a missing file, null and empty all give null rather than an Image.
        assertNull(ImageExplorer.instance().getImage(project, null));
        assertNull(ImageExplorer.instance().getImage(project, ""));
        assertNull(ImageExplorer.instance().getImage(project, "a/none.png"));
        assertNull(ImageExplorer.instance().getImage(project, "a"));
    }

    @Test
    public void imageIsReadOnFirstUse() throws Exception {
        File file = new File(tmp.getRoot(), "late.png");
        // The Image is built before the file exists; the later 30 by 60 result shows the file is
        // read on first use, not in the constructor.
        Image image = new Image(file);
        png(tmp.getRoot(), "late.png", 30, 60);
        assertEquals(30, image.getWidth());
        assertEquals(60, image.getHeight());
        assertNull(new Image(null).getBufferedImage());
    }

    @Test
    public void sizesFollowTheLongerSideAndPixelsPerMeter() throws Exception {
        SMEDProject project = project();
        Image image = ImageExplorer.instance().getImage(project, "a/ship.png");
        // The longer side maps to 1: 200 becomes 1 and 100 becomes 100/200 = 0.5.
        assertEquals(new Vector2f(1f, 0.5f), image.getNormalizedSize());
        // 10 by 5 meters from 200 by 100 pixels means 20 pixels per meter while the property is
        // unset.
        assertEquals(new Vector2f(10f, 5f), image.getSizeInMeters());
        project.setProperty(SMEDProject.PROP_PIXELS_PER_METER, "100");
        // With 100 pixels per meter, 200/100 = 2 and 100/100 = 1; the new property value applies
        // without fetching the image again.
        assertEquals(new Vector2f(2f, 1f), image.getSizeInMeters());
    }

    /**
     * Depth-first search for the first JList among the window's components, or null.
     */
    private static JList<?> findList(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JList) {
                return (JList<?>) child;
            } else if (child instanceof Container) {
                JList<?> list = findList((Container) child);
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * The window lists the project's images, shows one added on disk, and drags an item out as
     * the shared Image.
     */
    @Test
    public void explorerListsImagesFollowsDiskAndDragsImages() throws Exception {
        final SMEDProject project = project();
        final JList<?> list = findList(ImageExplorer.instance());
        SwingUtilities.invokeAndWait(() -> ImageExplorer.instance().setProject(project));
        assertEquals(1, list.getModel().getSize());

        png(FileUtil.toFile(project.getProjectDirectory()), "images/b/boat.png", 20, 20);
        // Polls up to 100 times at 100 ms, about 10 s; the empty invokeAndWait lets events already
        // queued on the event thread run before the size is read again.
        for (int i = 0; i < 100 && list.getModel().getSize() < 2; ++i) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        // The new entry is second, after a/ship.png, and its path is relative to the images link.
        assertEquals("b/boat.png", ((Image) list.getModel().getElementAt(1)).getRelativePath());

        Clipboard clipboard = new Clipboard("test");
        SwingUtilities.invokeAndWait(() -> {
            list.setSelectedIndex(0);
            // Runs the list's transfer handler as a drag would, for the selected first item, into
            // a private clipboard.
            list.getTransferHandler().exportToClipboard(list, clipboard, TransferHandler.COPY);
        });
        // The dragged data is the explorer's shared Image for that path, not a new one.
        assertSame(ImageExplorer.instance().getImage(project, "a/ship.png"),
                clipboard.getContents(null).getTransferData(ImageTransferable.imageDataFlavor));
        SwingUtilities.invokeAndWait(() -> ImageExplorer.instance().setProject(null));
        assertEquals(0, list.getModel().getSize());
    }
}
