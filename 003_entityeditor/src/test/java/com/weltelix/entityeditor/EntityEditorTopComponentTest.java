/*
 * Runs end-to-end tests of the entity editor inside the platform's file and window system.
 * writeProject builds a temporary project folder with a project file, two generated PNGs, a 2D
 * model file and four entity XML files. Each test opens an entity file through its data object's
 * open cookie. Every test body runs on the AWT event thread through onEdt. The tests drive the
 * editor through the node tree that root() reads from the node explorer, its transfer handler, its
 * undo/redo, the Savable in its lookup, and its close prompt. That prompt is answered through
 * AnswerDialogDisplayer's static answer.
 */
package com.weltelix.entityeditor;

import com.weltelix.entitydata.xml.EntityDefXMLParser;
import com.weltelix.entityeditor.ftype.entity.EntityDataObject;
import com.weltelix.entityeditor.node.EntityNode;
import com.weltelix.entityexplorer.api.EntityDef;
import com.weltelix.entityexplorer.api.EntityDefTransferable;
import com.weltelix.entityexplorer.api.EntityExplorer;
import com.weltelix.imageexplorer.api.ImageExplorer;
import com.weltelix.imageexplorer.api.ImageTransferable;
import com.weltelix.model2ddata.xml.Model2DXMLHandler;
import com.weltelix.nodeexplorer.api.NodeExplorer;
import com.weltelix.projectdata.PropertyUtils;
import com.weltelix.projectdata.propertieseditor.PropertiesPanel;
import com.weltelix.projectdata.propertieseditor.PropertiesTableModel;
import com.weltelix.projectexplorer.api.ProjectFile;
import com.weltelix.projectexplorer.api.ProjectFileTransferable;
import com.weltelix.utils.ImageUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyEditor;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.TransferHandler;
import javax.vecmath.Vector2f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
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
import org.openide.filesystems.MIMEResolver;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.windows.TopComponent;

/**
 * One test per job of the entity editor, on a project holding a red 8x4 image, a model, and the
 * entity chain top -> ball -> base plus a bare crate.
 */
public class EntityEditorTopComponentTest {

    /**
     * Stands in for the model editor's registration: files ending in .model2d are models.
     */
    public static class ModelResolver extends MIMEResolver {

        public ModelResolver() {
            super(Model2DXMLHandler.MIME_TYPE);
        }

        @Override
        public String findMIMEType(FileObject fo) {
            // Only the extension decides, and other files get null from this resolver.
            return "model2d".equals(fo.getExt()) ? Model2DXMLHandler.MIME_TYPE : null;
        }
    }

    /**
     * The model is 1.0 wide and 0.25 high, so its base size is 1 by 0.25. Its own imageRef
     * blue.png is expected to be copied onto an entity that has no image when the model is
     * dropped. The deck corners at (±0.4, ±0.2) are the points the render test samples.
     */
    private static final String MODEL
            = "<root xmlns=\"" + Model2DXMLHandler.MIME_NS + "\">\n"
            + "    <Model2D>\n"
            + "        <width value=\"1.0\"/>\n"
            + "        <height value=\"0.25\"/>\n"
            + "        <Properties><property name=\"imageRef\" value=\"blue.png\"/></Properties>\n"
            + "        <BodyPart name=\"hull\">\n"
            + "            <Shape name=\"deck\" type=\"polygon\">\n"
            + "                <point value=\"(-0.4, -0.2)\"/><point value=\"(0.4, -0.2)\"/>\n"
            + "                <point value=\"(0.4, 0.2)\"/><point value=\"(-0.4, 0.2)\"/>\n"
            + "            </Shape>\n"
            + "        </BodyPart>\n"
            + "    </Model2D>\n"
            + "</root>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File projectDir;

    @Before
    public void writeProject() throws Exception {
        // The folder is normalised because FileUtil.toFileObject, used by file(), requires
        // normalised files.
        projectDir = FileUtil.normalizeFile(tmp.newFolder("game"));
        // The project lists img as its image folder, and the tests refer to images by names such
        // as red.png, while models and entities use paths from the project root.
        write("game.smed", "<root xmlns=\"http://www.weltelix.com/smed/project/\">\n"
                + "    <imagelinks><filename>img</filename></imagelinks>\n</root>\n");
        // The folder is created before image() runs, because image() writes straight into it and
        // does not create folders.
        new File(projectDir, "img").mkdir();
        image("img/red.png", 8, 4, Color.RED);
        image("img/blue.png", 4, 4, Color.BLUE);
        write("models/ship.model2d", MODEL);
        // base sets the image, the body type and a 2x2 scale. ball inherits from base and adds the
        // model, and top inherits from ball with no properties of its own. crate, written below,
        // has no Properties element at all.
        entity("defs/base.xml", null, "<property name=\"imageRef\" value=\"red.png\"/>"
                + "<property name=\"bodyType\" value=\"dynamic\"/><property name=\"scale\" value=\"(2.0, 2.0)\"/>");
        entity("defs/ball.xml", "defs/base.xml", "<property name=\"modelRef\" value=\"models/ship.model2d\"/>");
        entity("defs/top.xml", "defs/ball.xml", "");
        write("defs/crate.xml", "<root xmlns=\"" + EntityDefXMLParser.MIME_NS + "\">\n</root>\n");
    }

    /**
     * Closes the windows left open, dropping their edits, before the project folder goes away.
     */
    @After
    public void closeWindows() throws Exception {
        onEdt(() -> {
            // The NO answer makes any save prompt discard the unsaved edits, so closing does not
            // write them to the project files.
            AnswerDialogDisplayer.answer = NotifyDescriptor.NO_OPTION;
            for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
                tc.close();
            }
        });
    }

    private void write(String relPath, String text) throws Exception {
        File file = new File(projectDir, relPath);
        // Creates missing folders such as models and defs.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void entity(String relPath, String parentRef, String properties) throws Exception {
        // parentRef is added as an attribute only when it is given, and properties is inserted as
        // raw XML.
        write(relPath, "<root xmlns=\"" + EntityDefXMLParser.MIME_NS + "\">\n"
                + "    <Properties" + (parentRef == null ? "" : " parentRef=\"" + parentRef + "\"") + ">"
                + properties + "</Properties>\n</root>\n");
    }

    private void image(String relPath, int w, int h, Color color) throws Exception {
        // A solid single-colour image, so every pixel of its drawn area has exactly that RGB
        // value.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(bi, "png", new File(projectDir, relPath));
    }

    private FileObject file(String relPath) {
        return FileUtil.toFileObject(new File(projectDir, relPath));
    }

    private EntityDataObject dataObject(String relPath) throws Exception {
        // The cast relies on the file's root namespace giving it the entity MIME type, so that its
        // data object is an EntityDataObject.
        return (EntityDataObject) DataObject.find(file(relPath));
    }

    /**
     * Opens the file as a user does and activates its editor.
     */
    private EntityEditorTopComponent open(String relPath) throws Exception {
        EntityDataObject dob = dataObject(relPath);
        // Opens the file through the open cookie, as the Open action would, which creates the data
        // object's editor or reuses it.
        dob.getLookup().lookup(OpenCookie.class).open();
        // Activation is called directly, and the tests then read the editor's node tree through
        // root().
        dob.getEditor().componentActivated();
        return dob.getEditor();
    }

    private interface Body {
        void run() throws Exception;
    }

    /**
     * invokeAndWait would wrap the body's exceptions, so checked exceptions are caught inside and
     * rethrown here unchanged. Assertion errors are Errors rather than Exceptions, so they pass
     * through invokeAndWait, which still fails the test.
     */
    private static void onEdt(Body body) throws Exception {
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
     * Searches the component tree depth-first and returns the first match, or null if there is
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

    private static EntityNode root() {
        return (EntityNode) NodeExplorer.instance().getRootNode();
    }

    private static Node.Property<?> property(Node node, String name) {
        // Only the first property set is searched, and null is returned when no property has that
        // name.
        for (Node.Property<?> p : node.getPropertySets()[0].getProperties()) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    private static boolean drop(EntityEditorTopComponent editor, Transferable t) {
        // The support has the editor itself as target, which is how a paste onto the editor
        // reaches its transfer handler.
        TransferHandler.TransferSupport support = new TransferHandler.TransferSupport(editor, t);
        boolean canImport = editor.getTransferHandler().canImport(support);
        // importData must agree with canImport: a refused drop changes nothing, and an accepted
        // drop is imported.
        assertEquals(canImport, editor.getTransferHandler().importData(support));
        return canImport;
    }

    private ProjectFileTransferable projectFile(EntityEditorTopComponent editor, String relPath) {
        // The project file is bound to the editor's own project, because the handler refuses files
        // from any other project.
        return new ProjectFileTransferable(new ProjectFile(new File(projectDir, relPath), editor.getProject()));
    }

    private static Vector2f scale(EntityDef def) {
        // Parses the stored scale text, such as "(2.0, 2.0)", into a vector.
        return PropertyUtils.getPropertyVector2f(def, "scale");
    }

    @Test
    public void openingShowsInheritedImageAndModelAndTheAncestors() throws Exception {
        onEdt(() -> {
            EntityEditorTopComponent editor = open("defs/top.xml");
            // The display name is the file name without its extension, followed by the project
            // folder name in brackets.
            assertEquals("top (game)", editor.getDisplayName());
            assertEquals("defs/top.xml", root().getName());
            // The root's only child is the parent, and that child holds the grandparent, so the
            // whole chain appears as a tree.
            Node parent = root().getChildren().getNodes()[0];
            assertEquals("(parent) defs/ball.xml", parent.getName());
            assertEquals("(parent) defs/base.xml", parent.getChildren().getNodes()[0].getName());

            EntityRenderPanel panel = find(editor, EntityRenderPanel.class);
            panel.setModelColor(Color.GREEN);
            // A 200x200 panel makes the canvas fill it exactly, so panel, canvas and image
            // coordinates all match.
            panel.setSize(200, 200);
            BufferedImage canvas = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            panel.paint(canvas.createGraphics());
            // The image, from base, fills the canvas width and half its height.
            assertEquals(Color.RED.getRGB(), canvas.getRGB(100, 100));
            // The 8x4 image is drawn 200 wide and 100 high, from y = 50 to y = 150, so y = 20 lies
            // above it on the white canvas.
            assertEquals(Color.WHITE.getRGB(), canvas.getRGB(100, 20));
            // The model, from ball, draws its corner points in the model colour.
            Point corner = ImageUtils.toCanvasCoords(new Point2D.Float(-0.4f, 0.2f), 200, new Dimension(200, 200));
            assertEquals(Color.GREEN.getRGB(), canvas.getRGB(corner.x, corner.y));
        });
    }

    @Test
    public void sheetEditsAndPropertiesTableEditsAreUndoable() throws Exception {
        onEdt(() -> {
            EntityEditorTopComponent editor = open("defs/top.xml");
            List<String> names = new ArrayList<>();
            for (Node.Property<?> p : root().getPropertySets()[0].getProperties()) {
                names.add(p.getName());
            }
            // The sheet lists exactly these five properties, in this order.
            assertEquals(List.of("name", "parentRef", "size", "scale", "properties"), names);
            assertEquals("defs/ball.xml", property(root(), "parentRef").getValue());

            @SuppressWarnings("unchecked")
            Node.Property<Object> size = (Node.Property<Object>) property(root(), "size");
            // top's base size comes from the inherited model, 1 by 0.25, because the model takes
            // precedence over the image. A size of 4x4 therefore gives a scale of 4 / 1 by 4 /
            // 0.25 = 4 by 16.
            size.setValue(new Vector2f(4f, 4f));
            assertEquals(new Vector2f(4f, 16f), scale(root().getEntityDef()));
            // One undo brings back the state where top takes base's 2x2 scale.
            editor.getUndoRedo().undo();
            assertEquals(new Vector2f(2f, 2f), scale(root().getEntityDef()));

            Node.Property<?> properties = property(root(), "properties");
            PropertyEditor propertiesEditor = properties.getPropertyEditor();
            // Loads the current properties into the editor before asking it for its custom editor
            // panel.
            propertiesEditor.setValue(properties.getValue());
            PropertiesPanel table = (PropertiesPanel) propertiesEditor.getCustomEditor();
            PropertiesTableModel model = (PropertiesTableModel) table.getPropertiesTable().getModel();
            // Row order is not assumed; the loop finds the bodyType row by its name column.
            int row = 0;
            while (!"bodyType".equals(model.getValueAt(row, 0))) {
                ++row;
            }
            // bodyType comes from base, so the table marks its row as inherited before the edit.
            assertTrue(model.inheritedProperty(row, 1));
            // Editing an inherited row is expected to give top its own value, which one undo then
            // removes again.
            model.setValueAt("static", row, 1);
            assertEquals("static", root().getEntityDef().getProperty("bodyType"));
            editor.getUndoRedo().undo();
            assertEquals("dynamic", root().getEntityDef().getProperty("bodyType"));
        });
    }

    @Test
    public void droppedImageModelAndEntitySetTheRefs() throws Exception {
        onEdt(() -> {
            EntityEditorTopComponent editor = open("defs/crate.xml");
            // crate has no properties of its own, so every value seen after a drop came from that
            // drop.
            EntityDef crate = root().getEntityDef();

            assertTrue(drop(editor, new ImageTransferable(ImageExplorer.instance().getImage(editor.getProject(), "red.png"))));
            assertEquals("red.png", crate.getProperty("imageRef"));
            // 8 pixels at 20 pixels per metre
            assertEquals(new Vector2f(0.4f, 0.4f), scale(crate));
            // One undo removes the image ref that the drop set.
            editor.getUndoRedo().undo();
            assertNull(crate.getProperty("imageRef"));

            // With no image set, the model's image comes with it.
            assertTrue(drop(editor, projectFile(editor, "models/ship.model2d")));
            assertEquals("models/ship.model2d", crate.getProperty("modelRef"));
            assertEquals("blue.png", crate.getProperty("imageRef"));

            EntityDef base = EntityExplorer.instance().getEntity(editor.getProject(), "defs/base.xml");
            // Dropping the shared definition object sets both the ref and the live parent link, so
            // base's bodyType is inherited at once.
            assertTrue(drop(editor, new EntityDefTransferable(base)));
            assertEquals("defs/base.xml", crate.getParentRef());
            assertSame(base, crate.getParent());
            assertEquals("dynamic", crate.getProperty("bodyType"));
        });
    }

    @Test
    public void parentThatMakesACycleIsRefused() throws Exception {
        onEdt(() -> {
            // base is the root of the chain top -> ball -> base, so taking either descendant as
            // its parent would close a loop.
            EntityEditorTopComponent editor = open("defs/base.xml");
            EntityDef top = EntityExplorer.instance().getEntity(editor.getProject(), "defs/top.xml");
            // The same refusal is checked for a definition object and for a project file.
            assertFalse(drop(editor, new EntityDefTransferable(top)));
            assertFalse(drop(editor, projectFile(editor, "defs/ball.xml")));
            // Making the entity its own parent is refused as well.
            assertFalse(drop(editor, projectFile(editor, "defs/base.xml")));
            assertNull(root().getEntityDef().getParentRef());
            // Refused drops leave no undoable edit behind.
            assertFalse(editor.getUndoRedo().canUndo());

            // crate is unrelated to the chain, so it is accepted as a parent.
            assertTrue(drop(editor, projectFile(editor, "defs/crate.xml")));
            assertEquals("defs/crate.xml", root().getEntityDef().getParentRef());
        });
    }

    @Test
    public void parentNodeDeletesTheParentAndEditsItsFile() throws Exception {
        onEdt(() -> {
            EntityEditorTopComponent editor = open("defs/top.xml");
            Node parent = root().getChildren().getNodes()[0];
            // The actions are taken by position, and the test expects Edit first and Delete
            // second.
            Action[] actions = parent.getActions(false);
            assertEquals("Edit", actions[0].getValue(Action.NAME));
            assertEquals("Delete", actions[1].getValue(Action.NAME));

            // Delete clears both the ref and the parent link, and removes the parent node.
            actions[1].actionPerformed(null);
            assertNull(root().getEntityDef().getParentRef());
            assertNull(root().getEntityDef().getParent());
            assertEquals(0, root().getChildren().getNodesCount());
            // Undo is expected to restore both the ref and the child node.
            editor.getUndoRedo().undo();
            assertEquals("defs/ball.xml", root().getEntityDef().getParentRef());
            assertEquals(1, root().getChildren().getNodesCount());

            // Edit opens the parent's own editor through the parent file's data object.
            actions[0].actionPerformed(null);
            EntityEditorTopComponent parentEditor = dataObject("defs/ball.xml").getEditor();
            assertTrue(parentEditor.isOpened());
            assertEquals("ball (game)", parentEditor.getDisplayName());
        });
    }

    @Test
    public void undoRedoSaveAndTheClosePrompt() throws Exception {
        onEdt(() -> {
            EntityEditorTopComponent editor = open("defs/top.xml");
            // Two edits in a row: undo goes back one step to the first edit, and redo applies the
            // second again.
            root().setScale(new Vector2f(3f, 3f));
            root().setScale(new Vector2f(5f, 5f));
            editor.getUndoRedo().undo();
            assertEquals(new Vector2f(3f, 3f), scale(root().getEntityDef()));
            editor.getUndoRedo().redo();
            assertEquals(new Vector2f(5f, 5f), scale(root().getEntityDef()));

            // A save that cannot write keeps the edits and the editor modified.
            FileLock lock = file("defs/top.xml").lock();
            // Holding the file lock makes the editor's save fail with an IOException.
            try {
                editor.getLookup().lookup(Savable.class).save();
                fail("a locked file is not written");
            } catch (IOException expected) {
                assertNotNull(editor.getLookup().lookup(Savable.class));
                assertTrue(editor.getUndoRedo().canUndo());
            } finally {
                // The lock is released in finally, so the second save below and the cleanup can
                // write the file.
                lock.releaseLock();
            }

            editor.getLookup().lookup(Savable.class).save();
            // After a successful save, the Savable is gone from the lookup, which marks the editor
            // as unmodified.
            assertNull(editor.getLookup().lookup(Savable.class));
            // The file on disk now holds the redone scale in text form.
            assertEquals("(5.0, 5.0)", new EntityDefXMLParser().parseFile(file("defs/top.xml")).getProperty("scale"));
            // The explorer's shared definition of the same file is expected to see the saved value
            // as well.
            EntityDef shared = EntityExplorer.instance().getEntity(editor.getProject(), "defs/top.xml");
            assertEquals(new Vector2f(5f, 5f), scale(shared));

            // A new unsaved edit makes canClose show its prompt.
            root().setScale(new Vector2f(7f, 7f));
            AnswerDialogDisplayer.answer = NotifyDescriptor.NO_OPTION;
            // NO discards the edit: closing is allowed, the prompt offered yes, no and cancel, the
            // unsaved 7x7 scale reverts to the saved 5x5, and the editor is unmodified again.
            assertTrue(editor.canClose());
            assertEquals(NotifyDescriptor.YES_NO_CANCEL_OPTION, AnswerDialogDisplayer.asked.getOptionType());
            assertEquals(new Vector2f(5f, 5f), scale(root().getEntityDef()));
            assertNull(editor.getLookup().lookup(Savable.class));

            // A closed editor is let go, so opening the file again builds a new one.
            editor.close();
            assertNull(dataObject("defs/top.xml").getEditor());
            assertNotSame(editor, open("defs/top.xml"));
        });
    }

    @Test
    public void editorComesBackFromItsStoredProperties() throws Exception {
        onEdt(() -> {
            EntityEditorTopComponent editor = open("defs/top.xml");
            Properties p = new Properties();
            // The stored properties are enough for a new editor, built with the no-argument
            // constructor, to find the same file again.
            editor.writeProperties(p);
            EntityEditorTopComponent restored = new EntityEditorTopComponent();
            restored.readProperties(p);
            assertEquals("top (game)", restored.getDisplayName());
            // The restored editor is expected to register itself as the data object's editor.
            assertSame(restored, dataObject("defs/top.xml").getEditor());
        });
    }

    @Test
    public void sizeIsTheModelOrImageSizeTimesScale() throws Exception {
        onEdt(() -> {
            open("defs/crate.xml");
            EntityNode node = root();
            // No model and no image: the base size is 1 by 1.
            node.setSize(new Vector2f(3f, 2f));
            // A size of 3x2 over a base of 1x1 gives a scale of 3x2.
            assertEquals(new Vector2f(3f, 2f), node.getScale());

            // The 8x4 image normalises to 1 by 0.5.
            node.getEntityDef().setProperty("imageRef", "red.png");
            // The scale stays 3x2, so the size becomes 3 * 1 by 2 * 0.5 = 3 by 1.
            assertEquals(new Vector2f(3f, 1f), node.getSize());
            node.setSize(new Vector2f(2f, 2f));
            // A size of 2x2 over a base of 1 by 0.5 gives a scale of 2 by 4.
            assertEquals(new Vector2f(2f, 4f), node.getScale());

            // A model wins over the image: 1 by 0.25.
            node.getEntityDef().setProperty("modelRef", "models/ship.model2d");
            // With the model's base of 1 by 0.25 and a scale of 2 by 4, the size is 2 by 1.
            assertEquals(new Vector2f(2f, 1f), node.getSize());
        });
    }
}
