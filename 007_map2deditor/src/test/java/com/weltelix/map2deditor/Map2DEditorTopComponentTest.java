/*
 * Opens a map file in its editor on the event thread, renames the map's first layer through its
 * node, and then checks saving. While another lock is held on the file, the save throws an
 * IOException, and the editor keeps both its Savable and its undo history. Once the lock is
 * released, the save writes the renamed layer, drops the Savable and clears undo. onEdt carries
 * failures from the event-thread body back to the test thread.
 */
package com.weltelix.map2deditor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weltelix.map2ddata.Layer;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2ddata.xml.Map2DXMLHandler;
import com.weltelix.map2deditor.ftype.map2d.Map2DDataObject;
import com.weltelix.map2deditor.node.LayerNode;
import com.weltelix.nodeexplorer.api.NodeExplorer;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.actions.Savable;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;

/**
 * Saving a map from its editor. Needs a display for GL.
 */
public class Map2DEditorTopComponentTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Serves like a Runnable that may throw checked exceptions, so the body can call file.lock()
     * and save() directly.
     */
    private interface Body {
        void run() throws Exception;
    }

    private static void onEdt(Body body) throws Exception {
        // invokeAndWait blocks until the body has run. A one-element array holds the failure
        // because a lambda may capture only effectively final locals. An AssertionError is not
        // caught here, and invokeAndWait reports it as an InvocationTargetException, which still
        // fails the test.
        Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                body.run();
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        // Rethrows on the calling thread, so an exception from the body fails the test with its
        // own type.
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    @Test
    public void saveWritesTheMapAndAFailedSaveKeepsTheEdits() throws Exception {
        // FileUtil.toFileObject expects a normalized file.
        File dir = FileUtil.normalizeFile(tmp.newFolder("game"));
        Files.write(new File(dir, "game.smed").toPath(),
                "<root xmlns=\"http://www.weltelix.com/smed/project/\">\n</root>\n".getBytes(StandardCharsets.UTF_8));
        Map2D map = new Map2D("level");
        map.addLayer(new Layer("ground"));
        // The map is serialized with toXML inside a root element of the map namespace, so the file
        // starts with one layer named ground.
        Files.write(new File(dir, "level.xml").toPath(), ("<root xmlns=\"" + Map2DXMLHandler.MIME_NS + "\">\n"
                + Map2DXMLHandler.toXML(map, 1) + "</root>\n").getBytes(StandardCharsets.UTF_8));
        FileObject file = FileUtil.toFileObject(new File(dir, "level.xml"));
        DataObject dob = DataObject.find(file);

        onEdt(() -> {
            dob.getLookup().lookup(OpenCookie.class).open();
            Map2DEditorTopComponent editor = ((Map2DDataObject) dob).getEditor();
            // Called directly before the node explorer's tree is read below.
            editor.componentActivated();
            // the map node holds the cameras, then the layers
            Node layers = NodeExplorer.instance().getRootNode().getChildren().getNodes(true)[1];
            ((LayerNode) layers.getChildren().getNodes(true)[0]).setName("sky");

            // While this lock is held the save must fail, so the rename is still unsaved
            // afterwards.
            FileLock lock = file.lock();
            try {
                editor.getLookup().lookup(Savable.class).save();
                fail("a locked file is not written");
            } catch (IOException expected) {
                // After the failed save the editor still counts as modified and the rename can
                // still be undone.
                assertNotNull(editor.getLookup().lookup(Savable.class));
                assertTrue(editor.getUndoRedo().canUndo());
            } finally {
                // Released in finally, so the second save below can write even if an assertion
                // above throws.
                lock.releaseLock();
            }

            // A successful save removes the Savable and clears the undo history, and the file now
            // carries the new layer name.
            editor.getLookup().lookup(Savable.class).save();
            assertNull(editor.getLookup().lookup(Savable.class));
            assertFalse(editor.getUndoRedo().canUndo());
            assertTrue(file.asText().contains("name=\"sky\""));
            editor.close();
        });
    }
}
