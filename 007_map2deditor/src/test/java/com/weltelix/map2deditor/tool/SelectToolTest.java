package com.weltelix.map2deditor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.weltelix.map2ddata.Layer;
import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.Game;
import com.weltelix.map2deditor.model.AssociationJointProxy;
import com.weltelix.map2deditor.model.EntityProxy;
import com.weltelix.map2deditor.node.EntityNodeFactory;
import com.weltelix.nodeexplorer.api.NodeExplorer;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.ChildFactory;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

/**
 * A selection made in the view shows in the node explorer, also for entities whose nodes were not
 * built yet because their branch was never expanded. Needs a display for GL.
 */
public class SelectToolTest {

    /**
     * A new instance per test, so each test starts without any selection.
     */
    private final Game game = new Game(null);
    private final Layer layer = new Layer("layer");
    private final EntityProxy a = new EntityProxy("a");
    private final EntityProxy b = new EntityProxy("b");
    private final SelectTool selectTool = new SelectTool(game, new ToolManager(game));

    public SelectToolTest() {
        layer.addEntity(a);
        layer.addEntity(b);
        // Adding the entities to the game gives each the renderable that is selected in the view.
        game.addEntity(a, 0f, 0, true, false);
        game.addEntity(b, 0f, 0, true, false);
    }

    /** Runs on the UI thread, where the explorer and the editor work. */
    private static void onUiThread(Runnable runnable) throws Exception {
        // Blocks until the runnable has run, so its results are visible when this returns.
        SwingUtilities.invokeAndWait(runnable);
    }

    /**
     * Shows a map and layer level in the explorer, as the editor does; the entity nodes below are
     * built only when the layer is expanded. Then selects the entities in the view.
     */
    private void selectInView(final EditableEntity... entities) throws Exception {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                // One layer node whose entity nodes are only made when its children are asked for.
                Node root = new AbstractNode(Children.create(new ChildFactory<Layer>() {
                    @Override
                    protected boolean createKeys(List<Layer> list) {
                        list.add(layer);
                        return true;
                    }

                    @Override
                    protected Node createNodeForKey(Layer key) {
                        return new AbstractNode(Children.create(new EntityNodeFactory(key), false));
                    }
                }, false));
                // Replacing the root leaves the explorer with a tree whose layer branch was never
                // expanded.
                NodeExplorer.instance().setRootNode(null, null, root, null);

                selectTool.setSelected(new LinkedHashSet<EditableEntity>(Arrays.asList(entities)));
                // Nothing has expanded the layer, so this call must build the entity nodes it
                // selects.
                selectTool.updateSelectedNodes();
            }
        });
        // the update is posted to the UI thread; wait for it
        onUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Test
    public void selectionIsMirroredIntoTheNodeExplorer() throws Exception {
        // The node of a does not exist until the selection asks for it.
        assertNull(a.getNode());
        // The null entry is passed along with the others, yet two entities are expected selected.
        // The last one given, a, is the most recent. The explorer keeps the order b, a.
        selectInView(b.getEntityRenderable(), a.getEntityRenderable(), null);

        assertSame(a.getEntityRenderable(), selectTool.getMostRecentlySelected());
        assertEquals(2, selectTool.getSelected().size());
        assertNotNull(a.getNode());
        assertEquals(Arrays.asList(b.getNode(), a.getNode()),
                Arrays.asList(NodeExplorer.instance().getSelectedNodes()));
    }

    @Test
    public void associationJointSelectsItsNode() throws Exception {
        AssociationJointProxy association = new AssociationJointProxy("association");
        association.setEntityA(a);
        association.setEntityB(b);
        a.addJoint(association);
        b.addJoint(association);
        game.addJoint(association);

        selectInView(association.getJointRenderable());

        // The association's node for a, found under a's branch.
        assertNotNull(association.getNode(a));
        assertEquals(Arrays.asList((Node) association.getNode(a)),
                Arrays.asList(NodeExplorer.instance().getSelectedNodes()));
    }
}
