/*
 * Checks ModelExplorer through its shared instance: one ModelResource per project and relative
 * path that reload refreshes in place, copies that stay apart from it, null for paths that are no
 * model, and the window's sorted list, disk following, drag and event filtering. Each test makes a
 * fresh project in a temporary folder.
 */
package com.weltelix.modelexplorer.api;

import com.weltelix.model2ddata.Model2D;
import com.weltelix.model2ddata.xml.Model2DXMLHandler;
import com.weltelix.projectexplorer.api.ProjectFile;
import com.weltelix.projectexplorer.api.ProjectFileTransferable;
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
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public class ModelExplorerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Needed by SMEDProject; it ignores modification and deletion notices.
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
     * Runs once before the tests so files ending in model2d report the model MIME type, which both
     * loading and listing check.
     */
    @BeforeClass
    @SuppressWarnings("deprecation")
    public static void registerExtension() {
        // The model editor registers the resolver; here the extension is mapped directly.
        FileUtil.setMIMEType("model2d", Model2DXMLHandler.MIME_TYPE);
    }

    private SMEDProject project() throws Exception {
        return new SMEDProject(FileUtil.toFileObject(FileUtil.normalizeFile(tmp.newFolder())), null, STATE);
    }

    /**
     * Saves a model of the given width at the path relative to the project directory.
     */
    private static FileObject write(SMEDProject project, String relPath, float width) throws Exception {
        // The file is created empty first because toFileObject gives a FileObject only for an
        // existing file; saveFile then writes the model into it.
        File file = new File(FileUtil.toFile(project.getProjectDirectory()), relPath);
        file.getParentFile().mkdirs();
        file.createNewFile();
        FileObject fo = FileUtil.toFileObject(FileUtil.normalizeFile(file));
        Model2D model = new Model2D();
        model.setWidth(width);
        Model2DXMLHandler.saveFile(model, fo);
        return fo;
    }

    @Test
    public void modelsAreSharedAndReloadedInPlace() throws Exception {
        SMEDProject project = project();
        FileObject fo = write(project, "models/ship.model2d", 2f);
        ModelResource ship = ModelExplorer.instance().getModel(project, "models/ship.model2d");
        // A second request for the same path returns the cached resource without parsing the file
        // again.
        assertSame(ship, ModelExplorer.instance().getModel(project, "models/ship.model2d"));
        Model2D model = (Model2D) ship.getModel();
        assertEquals(2f, model.getWidth(), 0f);

        // The copy clones the model, so setting its width to 5 leaves the shared model at 2.
        ModelResource copy = new ModelResource(ship);
        ((Model2D) copy.getModel()).setWidth(5f);
        assertEquals(2f, model.getWidth(), 0f);
        // The edited copy is saved over the shared model's file.
        Model2DXMLHandler.saveFile((Model2D) copy.getModel(), fo);

        // Reloading through the copy's relative path returns the same resource and sets the file's
        // state into its existing model, so holders of that model see width 5.
        assertSame(ship, ModelExplorer.instance().getModel(project, copy.getProjectFile().getRelativePath(), true));
        assertSame(model, ship.getModel());
        assertEquals(5f, model.getWidth(), 0f);
    }

    @Test
    public void unknownPathsGiveNull() throws Exception {
        SMEDProject project = project();
        File other = new File(FileUtil.toFile(project.getProjectDirectory()), "notes.txt");
        // notes.txt exists but does not have the model MIME type.
        Files.write(other.toPath(), "text".getBytes());
        assertNull(ModelExplorer.instance().getModel(project, null));
        assertNull(ModelExplorer.instance().getModel(project, ""));
        // No such file: toFileObject yields null, so nothing loads.
        assertNull(ModelExplorer.instance().getModel(project, "none.model2d"));
        assertNull(ModelExplorer.instance().getModel(project, "notes.txt"));
    }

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
     * The window lists the project's model files, shows one added on disk, and drags an item out
     * as a ProjectFile of the model.
     */
    @Test
    public void explorerListsModelsFollowsDiskAndDragsProjectFiles() throws Exception {
        final SMEDProject project = project();
        // Written before setProject so the initial scan of the project folder finds it.
        write(project, "models/ship.model2d", 1f);
        final JList<?> list = findList(ModelExplorer.instance());
        SwingUtilities.invokeAndWait(() -> ModelExplorer.instance().setProject(project));
        assertEquals(1, list.getModel().getSize());

        // Written after setProject, so it has to arrive through the file watcher's events.
        write(project, "models/boat.model2d", 1f);
        // Polls up to 100 times at 100 ms; each empty invokeAndWait lets queued event-thread work
        // finish first.
        for (int i = 0; i < 100 && list.getModel().getSize() < 2; ++i) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        // Insertion keeps the list sorted: models/boat.model2d sorts before models/ship.model2d,
        // so it lands at index 0 and ship moves to index 1.
        assertEquals("models/boat.model2d", list.getModel().getElementAt(0));

        Clipboard clipboard = new Clipboard("test");
        SwingUtilities.invokeAndWait(() -> {
            list.setSelectedIndex(1);
            list.getTransferHandler().exportToClipboard(list, clipboard, TransferHandler.COPY);
        });
        ProjectFile projectFile = (ProjectFile) clipboard.getContents(null).getTransferData(ProjectFileTransferable.projectFileDataFlavor);
        assertSame(project, projectFile.getProject());
        assertEquals("models/ship.model2d", projectFile.getRelativePath());

        // Events of another project, or after the project was closed, are ignored.
        SMEDProject other = project();
        ProjectFile raft = new ProjectFile(write(other, "raft.model2d", 1f), other);
        // Called directly with a file of the other project; the project check in addModel drops it
        // and the size stays 2.
        ModelExplorer.instance().fileCreated(raft);
        assertEquals(2, list.getModel().getSize());
        SwingUtilities.invokeAndWait(() -> ModelExplorer.instance().setProject(null));
        // After setProject(null) the current project is null, so these events for the first
        // project match nothing and the emptied list stays empty.
        ModelExplorer.instance().fileChanged(projectFile);
        ModelExplorer.instance().fileDeleted(projectFile);
        assertEquals(0, list.getModel().getSize());
    }
}
