/*
 * Tests EntityExplorer against entity files written to a fresh temporary project. Shared
 * instances, parent resolution and cycle handling are checked through the singleton's getEntity,
 * as is reloading in place and null results for unusable paths. A last test drives the window
 * itself on the event thread: its list, its reaction to a new file and a drag out to a clipboard.
 */
package com.weltelix.entityexplorer.api;

import com.weltelix.entitydata.xml.EntityDefXMLParser;
import com.weltelix.projectexplorer.api.SMEDProject;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.Clipboard;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.FileUtil;

public class EntityExplorerTest {

    /**
     * Gives each test its own folder, so entity caches keyed by project never mix between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Does nothing when notified; the tests do not check project state.
     */
    private static final ProjectState STATE = new ProjectState() {
        @Override
        public void markModified() {
        }

        @Override
        public void notifyDeleted() {
        }
    };

    @BeforeClass
    @SuppressWarnings("deprecation")
    public static void registerExtension() {
        // The entity editor registers the resolver by namespace; here an extension is mapped.
        FileUtil.setMIMEType("entity", EntityDefXMLParser.MIME_TYPE);
    }

    private SMEDProject project() throws Exception {
        // The folder is normalized, as getEntity normalizes the files it builds, so both sides
        // compare the same paths.
        return new SMEDProject(FileUtil.toFileObject(FileUtil.normalizeFile(tmp.newFolder())), null, STATE);
    }

    /**
     * Writes an entity file with the given parentRef (or none) and one property.
     */
    private static void write(SMEDProject project, String relPath, String parentRef, String name, String value) throws Exception {
        File file = new File(FileUtil.toFile(project.getProjectDirectory()), relPath);
        // Creates folders for nested paths such as defs/car.entity.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<root xmlns=\"" + EntityDefXMLParser.MIME_NS + "\">\n"
                + "    <Properties" + (parentRef == null ? "" : " parentRef=\"" + parentRef + "\"") + ">\n"
                + "        <property name=\"" + name + "\" value=\"" + value + "\"/>\n"
                + "    </Properties>\n"
                + "</root>\n").getBytes());
        // Refreshes the NetBeans file system, so the new file or its new contents are seen before
        // getEntity converts the file to a FileObject.
        FileUtil.refreshFor(file);
    }

    @Test
    public void entitiesAreSharedAndInheritFromTheirParent() throws Exception {
        SMEDProject project = project();
        // The child names a parent written only afterwards; parentRef is resolved when the entity
        // is loaded, not when the file is written.
        write(project, "defs/car.entity", "defs/vehicle.entity", "imageRef", "car.png");
        write(project, "defs/vehicle.entity", null, "bodyType", "dynamic");
        EntityDef car = EntityExplorer.instance().getEntity(project, "defs/car.entity");
        assertSame(car, EntityExplorer.instance().getEntity(project, "defs/car.entity"));
        assertSame(EntityExplorer.instance().getEntity(project, "defs/vehicle.entity"), car.getParent());
        // bodyType exists only in the parent, so this value comes through the parent link.
        assertEquals("dynamic", car.getProperty("bodyType"));
        assertEquals("car.png", car.getProperty("imageRef"));
    }

    @Test
    public void parentCyclesAreNotLinked() throws Exception {
        SMEDProject project = project();
        write(project, "a.entity", "b.entity", "x", "1");
        write(project, "b.entity", "a.entity", "y", "2");
        write(project, "self.entity", "self.entity", "z", "3");
        // Loading a caches a, then loads b as its parent. b's parent ref leads to the cached a,
        // whose parent is still unset, so b links to a. Back in a, the chain from b reaches a, so
        // a gets no parent.
        EntityDef a = EntityExplorer.instance().getEntity(project, "a.entity");
        EntityDef b = EntityExplorer.instance().getEntity(project, "b.entity");
        assertNull(a.getParent());
        assertSame(a, b.getParent());
        assertNull(b.getProperty("missing"));
        // An entity naming itself finds itself at the start of the chain and is left without a
        // parent.
        assertNull(EntityExplorer.instance().getEntity(project, "self.entity").getParent());
    }

    /**
     * The editor saves and then reloads through its copy's ProjectFile; the shared instance takes
     * the saved values and a new parent.
     */
    @Test
    public void reloadUpdatesTheSharedInstanceInPlace() throws Exception {
        SMEDProject project = project();
        write(project, "e.entity", null, "scale", "(1.0, 1.0)");
        write(project, "p.entity", null, "bodyType", "kinematic");
        EntityDef e = EntityExplorer.instance().getEntity(project, "e.entity");
        // The copy shares e's ProjectFile, so saving it writes to e's file.
        EntityDef copy = new EntityDef(e);
        copy.setProperty("scale", "(2.0, 2.0)");
        copy.setParentRef("p.entity");
        EntityDefXMLParser.saveFile(copy, copy.getFileObject());

        // Reloading reads the saved file into e itself, returning the same instance.
        assertSame(e, EntityExplorer.instance().getEntity(project, copy.getProjectFile().getRelativePath(), true));
        assertEquals("(2.0, 2.0)", e.getProperty("scale"));
        // kinematic comes from p, the parent set only by the reload.
        assertEquals("kinematic", e.getProperty("bodyType"));
    }

    @Test
    public void unknownPathsGiveNull() throws Exception {
        SMEDProject project = project();
        // The file exists, so the null for it comes from its content and not from its absence.
        File other = new File(FileUtil.toFile(project.getProjectDirectory()), "notes.txt");
        Files.write(other.toPath(), "text".getBytes());
        assertNull(EntityExplorer.instance().getEntity(project, null));
        // Null and empty paths are rejected before any lookup.
        assertNull(EntityExplorer.instance().getEntity(project, ""));
        assertNull(EntityExplorer.instance().getEntity(project, "none.entity"));
        assertNull(EntityExplorer.instance().getEntity(project, "notes.txt", true));
    }

    /**
     * Searches depth first, because the list sits inside a scroll pane.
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
     * The window lists the project's entity files, shows one added on disk, and drags an item out
     * as the shared EntityDef.
     */
    @Test
    public void explorerListsEntitiesFollowsDiskAndDragsEntities() throws Exception {
        final SMEDProject project = project();
        write(project, "defs/car.entity", null, "bodyType", "dynamic");
        final JList<?> list = findList(EntityExplorer.instance());
        // The list model is a Swing model, so the project is set on the event thread.
        SwingUtilities.invokeAndWait(() -> EntityExplorer.instance().setProject(project));
        assertEquals(1, list.getModel().getSize());

        write(project, "boat.entity", null, "bodyType", "static");
        // File notifications arrive later; this polls for up to about ten seconds, and each empty
        // invokeAndWait lets queued event-thread work finish before the size is read.
        for (int i = 0; i < 100 && list.getModel().getSize() < 2; ++i) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        // "boat.entity" sorts before "defs/car.entity", so it is inserted at index 0 and car moves
        // to index 1.
        assertEquals("boat.entity", ((EntityDef) list.getModel().getElementAt(0)).getRelativePath());

        Clipboard clipboard = new Clipboard("test");
        SwingUtilities.invokeAndWait(() -> {
            list.setSelectedIndex(1);
            // Exporting to the clipboard builds the transferable from the selected item, car.
            list.getTransferHandler().exportToClipboard(list, clipboard, TransferHandler.COPY);
        });
        assertSame(EntityExplorer.instance().getEntity(project, "defs/car.entity"),
                clipboard.getContents(null).getTransferData(EntityDefTransferable.entityDefDataFlavor));
        // Clearing the project stops the singleton from watching this temporary folder after the
        // test.
        SwingUtilities.invokeAndWait(() -> EntityExplorer.instance().setProject(null));
    }
}
