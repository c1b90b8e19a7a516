/*
 * Integration tests of the project type on temporary folders. Each test writes a project file and
 * a small tree of files, then obtains the project through ProjectManager. The tests cover reading
 * properties and image links, saving and reloading, defaults for a broken or empty file, the
 * logical view and its drag flavor, the customizer opening the project file, and the closed hook
 * firing the opened property as false.
 */
package com.weltelix.projectexplorer;

import com.weltelix.projectexplorer.api.ProjectFile;
import com.weltelix.projectexplorer.api.ProjectFileTransferable;
import com.weltelix.projectexplorer.api.SMEDProject;

import java.awt.EventQueue;
import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.modules.project.uiapi.ProjectOpenedTrampoline;
import org.netbeans.spi.project.ui.CustomizerProvider;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.netbeans.spi.project.ui.ProjectOpenedHook;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.windows.TopComponent;

import static org.junit.Assert.*;

public class SMEDProjectTest {
    /**
     * Gives each test new folders and removes them afterwards, so two tests can both use the name
     * "demo".
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    /**
     * Two properties and three image links: a folder (images), a single file (other/rock.png), and
     * a folder whose name contains &, written as &amp; as XML needs.
     */
    private static final String PROJECT_XML =
            "<root xmlns=\"http://www.weltelix.com/smed/project/\">\n"
            + "        <Properties>\n"
            + "            <property name=\"pixelsPerMeter\" value=\"32\"/>\n"
            + "            <property name=\"gridColor\" value=\"(0.0, 1.0, 0.0, 0.25)\"/>\n"
            + "        </Properties>\n"
            + "    <imagelinks>\n"
            + "        <filename>images</filename>\n"
            + "        <filename>other/rock.png</filename>\n"
            + "        <filename>rocks &amp; stones</filename>\n"
            + "    </imagelinks>\n"
            + "</root>\n";
    
    /**
     * Parent folders are created first so nested paths such as images/ship.png can be written.
     * Files.write replaces an existing file.
     */
    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
    
    private SMEDProject openProject(File dir) throws IOException {
        // The folder must already exist on disk for FileUtil.toFileObject to return it. The test
        // fails unless a factory recognises the folder as this project type.
        Project p = ProjectManager.getDefault().findProject(FileUtil.toFileObject(dir));
        assertTrue(p instanceof SMEDProject);
        return (SMEDProject) p;
    }
    
    private File demoFolder() throws IOException {
        // ship.png lies inside the linked images folder, rock.png is linked as a single file,
        // pebble.png sits in the folder whose name contains &, and readme.txt is not linked.
        File dir = tmp.newFolder("demo");
        write(new File(dir, "demo.smed"), PROJECT_XML);
        write(new File(dir, "images/ship.png"), "x");
        write(new File(dir, "other/rock.png"), "x");
        write(new File(dir, "rocks & stones/pebble.png"), "x");
        write(new File(dir, "readme.txt"), "x");
        return dir;
    }
    
    @Test
    public void openProjectReadsPropertiesAndImageLinks() throws Exception {
        File dir = demoFolder();
        SMEDProject project = openProject(dir);
        
        assertEquals("32", project.getProperty(SMEDProject.PROP_PIXELS_PER_METER));
        assertEquals("(0.0, 1.0, 0.0, 0.25)", project.getProperty(SMEDProject.PROP_GRID_COLOR));
        assertEquals(3, project.getImageLinks().size());
        // A file inside a linked folder is named relative to that folder, so images/ship.png gives
        // "ship.png". A file linked on its own gives just its file name.
        assertEquals("ship.png", project.getRelativePathForImage(new File(dir, "images/ship.png")));
        assertEquals("pebble.png", project.getRelativePathForImage(new File(dir, "rocks & stones/pebble.png")));
        assertEquals("rock.png", project.getRelativePathForImage(new File(dir, "other/rock.png")));
    }
    
    @Test
    public void savedProjectReadsBackItsLinksAndProperties() throws Exception {
        File dir = demoFolder();
        SMEDProject project = openProject(dir);
        project.setProperty(SMEDProject.PROP_GRID_SPACING, "4.0");
        project.saveProject();
        project.setProperty(SMEDProject.PROP_GRID_SPACING, "2.0");
        // The reload must drop the unsaved "2.0" and bring back "4.0" from disk. This shows that
        // the save wrote the new value together with the values it had read.
        project.loadProject();
        
        assertEquals("4.0", project.getProperty(SMEDProject.PROP_GRID_SPACING));
        assertEquals("32", project.getProperty(SMEDProject.PROP_PIXELS_PER_METER));
        assertEquals(3, project.getImageLinks().size());
        // The & in the folder name survives being written and read again.
        assertEquals("pebble.png", project.getRelativePathForImage(new File(dir, "rocks & stones/pebble.png")));
    }
    
    @Test
    public void brokenOrEmptyProjectFileOpensWithDefaults() throws Exception {
        File broken = tmp.newFolder("broken");
        // Cut just before "gridColor", so the file ends inside an element and is not well-formed
        // XML. The second file has no bytes at all.
        write(new File(broken, "broken.smed"), PROJECT_XML.substring(0, PROJECT_XML.indexOf("gridColor")));
        File empty = tmp.newFolder("empty");
        write(new File(empty, "empty.smed"), "");
        
        for (File dir : new File[] {broken, empty}) {
            SMEDProject project = openProject(dir);
            // Broken gives 20 rather than the 32 it contains before the cut, so the test expects
            // nothing from a part-parsed file to be kept.
            assertEquals("20", project.getProperty(SMEDProject.PROP_PIXELS_PER_METER));
            assertEquals("y", project.getProperty(SMEDProject.PROP_VIEWPORT_LOCK_AXIS));
            assertEquals("1.0", project.getProperty(SMEDProject.PROP_GRID_SPACING));
            assertEquals("(1.0, 1.0, 1.0, 0.5)", project.getProperty(SMEDProject.PROP_GRID_COLOR));
        }
    }
    
    @Test
    public void logicalViewShowsFolderFilesAndDragsProjectFile() throws Exception {
        File dir = demoFolder();
        SMEDProject project = openProject(dir);
        
        Node root = project.getLookup().lookup(LogicalViewProvider.class).createLogicalView();
        assertEquals("demo", root.getDisplayName());
        assertSame(project, root.getLookup().lookup(Project.class));
        
        List<String> names = new ArrayList<>();
        Node images = null;
        // With true, getNodes waits until the children have been computed, not just the ones ready
        // so far.
        for (Node n : root.getChildren().getNodes(true)) {
            names.add(n.getLookup().lookup(DataObject.class).getPrimaryFile().getNameExt());
            if (n.getName().equals("images")) {
                images = n;
            }
        }
        // containsAll rather than equals, so the entry for "rocks & stones" and any other extras
        // do not fail the check.
        assertTrue(names.containsAll(List.of("demo.smed", "images", "other", "readme.txt")));
        
        // The images folder holds only ship.png, so index 0 is that file. If no child were named
        // images, this line would fail with a NullPointerException.
        Node ship = images.getChildren().getNodes(true)[0];
        Transferable t = ship.drag();
        ProjectFile pf = (ProjectFile) t.getTransferData(ProjectFileTransferable.projectFileDataFlavor);
        assertSame(project, pf.getProject());
        assertTrue(pf.isImageFile());
        // "ship.png" follows from the images link, as in the first test.
        assertEquals("ship.png", pf.getRelativePath());
    }
    
    @Test
    public void projectPropertiesOpensTheProjectFile() throws Exception {
        File dir = demoFolder();
        SMEDProject project = openProject(dir);
        FileObject smed = project.getProjectFile();
        // Confirms the registration gives .smed files this data object class.
        assertTrue(DataObject.find(smed) instanceof SMEDProjectDataObject);
        
        // The file may open later on the event thread, so the test polls up to 50 times, 100 ms
        // apart (about five seconds). Each round first runs the queued events and then looks for
        // an opened window whose DataObject is the project file.
        project.getLookup().lookup(CustomizerProvider.class).showCustomizer();
        boolean opened = false;
        for (int i = 0; i < 50 && !opened; i++) {
            EventQueue.invokeAndWait(() -> { });
            for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
                DataObject dob = tc.getLookup().lookup(DataObject.class);
                opened |= dob != null && dob.getPrimaryFile().equals(smed);
            }
            if (!opened) {
                Thread.sleep(100);
            }
        }
        assertTrue(opened);
    }
    
    @Test
    public void closingTheProjectFiresProjectOpenedFalse() throws Exception {
        SMEDProject project = openProject(demoFolder());
        final List<Object> values = new ArrayList<>();
        project.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (SMEDProject.PROP_PROJECT_OPENED.equals(evt.getPropertyName())) {
                    values.add(evt.getNewValue());
                }
            }
        });
        ProjectOpenedHook hook = project.getLookup().lookup(ProjectOpenedHook.class);
        // The trampoline reaches the hook's protected open and close methods from outside their
        // package.
        ProjectOpenedTrampoline.DEFAULT.projectOpened(hook);
        ProjectOpenedTrampoline.DEFAULT.projectClosed(hook);
        // An empty task on the event thread returns only after the events queued before it have
        // run, so the listener has seen the close.
        EventQueue.invokeAndWait(() -> { });
        
        // Only FALSE is expected, so opening through the hook must record no value for this
        // property.
        assertEquals(List.of(Boolean.FALSE), values);
        assertFalse(project.isProjectOpened());
    }
}
