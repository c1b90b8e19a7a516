/*
 * Runs the model editor end to end on the Swing event thread. openModel writes a project folder
 * holding a project file, two images and the model XML, opens the model through its DataObject,
 * activates the editor and sizes its render panel. Tests find buttons by text or tooltip, find
 * tree nodes by name under the NodeExplorer root, and send mouse events at model points converted
 * to canvas points. Dialog answers go through the static fields of AnswerDialogDisplayer, which
 * closeWindows sets to NO before closing every open window.
 */
package com.weltelix.model2deditor;

import com.weltelix.model2ddata.BodyPart;
import com.weltelix.model2ddata.Model2D;
import com.weltelix.model2ddata.Shape;
import com.weltelix.model2ddata.xml.Model2DXMLHandler;
import com.weltelix.model2deditor.ftype.model2d.Model2DDataObject;
import com.weltelix.model2deditor.node.Model2DNode;
import com.weltelix.nodeexplorer.api.NodeExplorer;
import com.weltelix.projectdata.xml.StackedXMLHandler;
import com.weltelix.projectexplorer.api.ProjectFile;
import com.weltelix.projectexplorer.api.ProjectFileTransferable;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.TransferHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.actions.Savable;
import org.openide.NotifyDescriptor;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.datatransfer.PasteType;
import org.openide.windows.TopComponent;

/**
 * One test per job of the model editor, on a project folder holding a model with a polygon body
 * part and a circle body part.
 */
public class Model2DEditorTopComponentTest {

    /**
     * The deck is a 0.7 by 0.2 rectangle with points 0 to 3 at (-0.35, 0.1), (-0.35, -0.1), (0.35,
     * -0.1) and (0.35, 0.1). The tyre is a circle centered at (0, -0.2) with radius 0.1. imageRef
     * names ship.png, one of the two images written into img.
     */
    private static final String MODEL
            = "<root xmlns=\"http://www.weltelix.com/smed/model2d/\">\n"
            + "    <Model2D>\n"
            + "        <Properties><property name=\"imageRef\" value=\"ship.png\"/></Properties>\n"
            + "        <BodyPart name=\"hull\">\n"
            + "            <Shape name=\"deck\" type=\"polygon\">\n"
            + "                <point value=\"(-0.35, 0.1)\"/><point value=\"(-0.35, -0.1)\"/>\n"
            + "                <point value=\"(0.35, -0.1)\"/><point value=\"(0.35, 0.1)\"/>\n"
            + "            </Shape>\n"
            + "        </BodyPart>\n"
            + "        <BodyPart name=\"wheel\">\n"
            + "            <Shape name=\"tyre\" type=\"circle\">\n"
            + "                <point value=\"(0.0, -0.2)\"/><point value=\"(0.1, -0.2)\"/>\n"
            + "            </Shape>\n"
            + "        </BodyPart>\n"
            + "    </Model2D>\n"
            + "</root>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File projectDir;
    private FileObject modelFile;
    private Model2DEditorTopComponent editor;
    private ModelRenderPanel panel;

    @Before
    public void openModel() throws Exception {
        projectDir = FileUtil.normalizeFile(tmp.newFolder("game"));
        // The project file lists "img" as an image folder, and the two test images are written
        // into that folder next.
        Files.write(new File(projectDir, "game.smed").toPath(), ("<root xmlns=\"http://www.weltelix.com/smed/project/\">\n"
                + "    <imagelinks><filename>img</filename></imagelinks>\n</root>\n").getBytes(StandardCharsets.UTF_8));
        new File(projectDir, "img").mkdir();
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", new File(projectDir, "img/ship.png"));
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(projectDir, "img/wheel.png"));
        new File(projectDir, "models").mkdir();
        Files.write(new File(projectDir, "models/ship.model2d").toPath(), MODEL.getBytes(StandardCharsets.UTF_8));

        modelFile = FileUtil.toFileObject(new File(projectDir, "models/ship.model2d"));
        DataObject dob = DataObject.find(modelFile);
        // Opening, activating and finding the panel all run on the event thread. The editor is
        // taken from the data object after open.
        onEdt(() -> {
            dob.getLookup().lookup(OpenCookie.class).open();
            editor = ((Model2DDataObject) dob).getEditor();
            editor.componentActivated();
            panel = find(editor, ModelRenderPanel.class);
            // Gives the panel a size before any coordinates are converted, because a component
            // that has not been laid out is 0 by 0.
            panel.setSize(400, 400);
        });
    }

    /**
     * Closes the windows left open, dropping their edits, so no editor of an earlier case is
     * still about when the next one opens its own.
     */
    @After
    public void closeWindows() throws Exception {
        onEdt(() -> {
            AnswerDialogDisplayer.answer = NotifyDescriptor.NO_OPTION;
            for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
                tc.close();
            }
        });
    }

    private interface Body {
        void run() throws Exception;
    }

    /**
     * invokeAndWait wraps anything the runnable throws, so a failed assertion reaches the test as
     * an InvocationTargetException. A checked exception caught inside is rethrown here unwrapped.
     */
    private static void onEdt(Body body) throws Exception {
        // A lambda cannot assign a local variable, so the exception is passed out through a
        // one-element array.
        Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                body.run();
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Depth-first search that returns the first match in component order, or null if there is
     * none.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private AbstractButton button(String text) {
        return button(editor, text);
    }

    /**
     * Matches on either text or tooltip, so buttons that only have a tooltip can be found too.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton
                    && (text.equals(((AbstractButton) child).getText()) || text.equals(((AbstractButton) child).getToolTipText()))) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Model2DNode root() {
        return (Model2DNode) NodeExplorer.instance().getRootNode();
    }

    /**
     * Each name is looked up among the children of the node found for the previous name, starting
     * at the root.
     */
    private Node node(String... path) {
        Node n = root();
        for (String name : path) {
            n = n.getChildren().findChild(name);
        }
        return n;
    }

    private static void select(Node n) throws Exception {
        NodeExplorer.instance().getExplorerManager().setSelectedNodes(new Node[]{n});
    }

    /**
     * The event is dispatched straight to the panel as a button-1 event with no modifiers, at the
     * canvas point for the given model point.
     */
    private void mouse(int id, Point2D.Float modelPoint, int clickCount) {
        Point p = panel.toCanvasCoords(modelPoint);
        panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), 0, p.x, p.y, clickCount, false, MouseEvent.BUTTON1));
    }

    private Shape deck() {
        return editor.getModel().getBodyParts().get(0).getShapes().get(0);
    }

    @Test
    public void openingShowsTheShapesAndTheTree() throws Exception {
        onEdt(() -> {
            Model2D model = panel.getModel();
            assertSame(editor.getModel(), model);
            assertEquals(2, model.getBodyParts().size());
            assertSame(editor, NodeExplorer.instance().getOwner());
            assertEquals("models/ship.model2d", root().getName());
            assertEquals(Shape.ShapeType.CIRCLE_SHAPE, model.getBodyParts().get(1).getShapes().get(0).getType());
            assertNotNull(node("wheel", "tyre"));
            assertEquals("ship (game)", editor.getDisplayName());
        });
    }

    @Test
    public void cutBodyPartPastesOnTheModelAndUndoes() throws Exception {
        onEdt(() -> {
            BodyPart hull = editor.getModel().getBodyParts().get(0);
            // The hull is cut and then pasted onto the root, which offers exactly one paste type.
            // After the paste, hull is the last body part but is a different object from the one
            // cut.
            Transferable t = node("hull").clipboardCut();
            PasteType[] types = root().getPasteTypes(t);
            assertEquals(1, types.length);
            types[0].paste();

            assertEquals(2, editor.getModel().getBodyParts().size());
            assertEquals("wheel", editor.getModel().getBodyParts().get(0).getName());
            assertEquals("hull", editor.getModel().getBodyParts().get(1).getName());
            assertFalse(editor.getModel().getBodyParts().contains(hull));

            // After two undos, the original hull object is in the model again.
            editor.getUndoRedo().undo();
            editor.getUndoRedo().undo();
            assertEquals(2, editor.getModel().getBodyParts().size());
            assertTrue(editor.getModel().getBodyParts().contains(hull));
        });
    }

    @Test
    public void addPointToolInsertsOnTheNearestEdgeInsideTheBox() throws Exception {
        onEdt(() -> {
            select(node("hull", "deck"));
            // The tool is picked by its button text or tooltip. The point (0, -0.15) is 0.05 from
            // the bottom edge (points 1 to 2), 0.25 from the top and 0.35 from each side, so it is
            // inserted after point 1, at index 2.
            button("Add a point to the polygon").doClick();
            // Below the bottom edge, which runs from point 1 to point 2.
            mouse(MouseEvent.MOUSE_RELEASED, new Point2D.Float(0f, -0.15f), 1);
            assertEquals(5, deck().getPoints().size());
            assertEquals(new Point2D.Float(0f, -0.15f), deck().getPoints().get(2));

            // Far right of the canvas: the point is kept on the box's edge.
            mouse(MouseEvent.MOUSE_RELEASED, new Point2D.Float(0.9f, 0f), 1);
            assertEquals(0.5f, deck().getPoints().get(4).x, 0f);

            // Two undos take back both inserts, and canUndo being false shows there were no other
            // edits on the stack. The redo brings back only the first insert.
            editor.getUndoRedo().undo();
            editor.getUndoRedo().undo();
            assertEquals(4, deck().getPoints().size());
            assertFalse(editor.getUndoRedo().canUndo());
            editor.getUndoRedo().redo();
            assertEquals(5, deck().getPoints().size());
        });
    }

    @Test
    public void deleteKeyRemovesTheSelectedPointAsAnUndoableEdit() throws Exception {
        // Press, release and click at the corner select it before the panel's "deletePressed"
        // action runs.
        onEdt(() -> {
            select(node("hull", "deck"));
            Point2D.Float corner = deck().getPoints().get(0);
            mouse(MouseEvent.MOUSE_PRESSED, corner, 1);
            mouse(MouseEvent.MOUSE_RELEASED, corner, 1);
            mouse(MouseEvent.MOUSE_CLICKED, corner, 1);
            panel.getActionMap().get("deletePressed").actionPerformed(null);

            assertEquals(3, deck().getPoints().size());
            // The Savable in the editor's lookup shows the model as modified.
            assertNotNull("modified", editor.getLookup().lookup(Savable.class));
            editor.getUndoRedo().undo();
            assertSame(corner, deck().getPoints().get(0));
            assertEquals(4, deck().getPoints().size());
        });
    }

    @Test
    public void flipButtonsFlipTheModel() throws Exception {
        onEdt(() -> {
            // With the root node selected, the flip buttons are enabled. Flip X takes point 0 from
            // y 0.1 to -0.1, then Flip Y takes it from x -0.35 to 0.35, and two undos restore
            // (-0.35, 0.1).
            select(root());
            assertTrue(button("Flip X").isEnabled());
            button("Flip X").doClick();
            assertEquals(-0.1f, deck().getPoints().get(0).y, 0f);
            button("Flip Y").doClick();
            assertEquals(0.35f, deck().getPoints().get(0).x, 0f);
            editor.getUndoRedo().undo();
            editor.getUndoRedo().undo();
            assertEquals(new Point2D.Float(-0.35f, 0.1f), deck().getPoints().get(0));
        });
    }

    @Test
    public void droppedProjectImageBecomesTheBackground() throws Exception {
        onEdt(() -> {
            // A project image is wrapped in a ProjectFileTransferable and offered to the panel's
            // transfer handler. imageRef becomes the bare file name, in the same form as the
            // stored "ship.png".
            ProjectFile image = new ProjectFile(new File(projectDir, "img/wheel.png"), editor.getProject());
            TransferHandler.TransferSupport drop = new TransferHandler.TransferSupport(panel, new ProjectFileTransferable(image));
            assertTrue(panel.getTransferHandler().canImport(drop));
            assertTrue(panel.getTransferHandler().importData(drop));
            assertEquals("wheel.png", editor.getModel().getProperty("imageRef"));
            editor.getUndoRedo().undo();
            assertEquals("ship.png", editor.getModel().getProperty("imageRef"));
        });
    }

    @Test
    public void saveWritesTheFileAndCloseAsksAboutUnsavedEdits() throws Exception {
        onEdt(() -> {
            select(root());
            button("Flip X").doClick();
            // A save that cannot write keeps the edits and the editor modified.
            FileLock lock = modelFile.lock();
            try {
                editor.getLookup().lookup(Savable.class).save();
                fail("a locked file is not written");
            } catch (IOException expected) {
                assertNotNull(editor.getLookup().lookup(Savable.class));
                assertTrue(editor.getUndoRedo().canUndo());
            } finally {
                lock.releaseLock();
            }
            // A save that succeeds clears the undo history, and parsing the file shows the flipped
            // y of -0.1.
            editor.getLookup().lookup(Savable.class).save();
            assertFalse(editor.getUndoRedo().canUndo());
            Model2DXMLHandler handler = new Model2DXMLHandler(new StackedXMLHandler());
            handler.parseFile(modelFile);
            assertEquals(-0.1f, handler.getModel().getBodyParts().get(0).getShapes().get(0).getPoints().get(0).y, 0f);

            // The second flip is left unsaved. Answering NO lets the editor close, leaves the deck
            // at the saved y of -0.1 rather than the flipped 0.1, and leaves no undoable edits.
            button("Flip X").doClick();
            AnswerDialogDisplayer.answer = NotifyDescriptor.NO_OPTION;
            assertTrue(editor.canClose());
            assertNotNull(AnswerDialogDisplayer.asked);
            assertEquals(-0.1f, deck().getPoints().get(0).y, 0f);
            assertFalse(editor.getUndoRedo().canUndo());
        });
    }

    @Test
    public void editorComesBackFromItsStoredProperties() throws Exception {
        onEdt(() -> {
            // Writes the editor's state to a Properties object and reads it into a new editor,
            // which gets the same display name and loads the same model.
            Properties p = new Properties();
            editor.writeProperties(p);
            Model2DEditorTopComponent restored = new Model2DEditorTopComponent();
            restored.readProperties(p);
            assertEquals("ship (game)", restored.getDisplayName());
            assertEquals("hull", restored.getModel().getBodyParts().get(0).getName());
        });
    }
}
