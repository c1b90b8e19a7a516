package com.weltelix.map2deditor;

import ca.fentatec.jdryad.input.InputManager;
import ca.fentatec.jdryad.render.Camera;
import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.utils.MathUtils;

import com.weltelix.map2ddata.Layer;
import com.weltelix.projectdata.PropertyUtils;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.openide.awt.StatusLineElementProvider;
import org.openide.util.lookup.ServiceProvider;

/**
 * Shows in the status line the world position under the cursor while it is over a map view. The
 * position is taken on the plane of the editor's selected layer, the plane where dropped entities
 * land. The label is shared by all map editors and shown only while one of them is active.
 */
@ServiceProvider(service = StatusLineElementProvider.class)
public class CursorPositionStatusLineElement implements StatusLineElementProvider {

    /**
     * Static, so every provider instance and every map editor share this one label.
     */
    private static final JLabel label = new JLabel();

    static {
        label.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        // Stays hidden until a map editor is active and calls setVisible(true).
        label.setVisible(false);
    }

    @Override
    public Component getStatusLineElement() {
        return label;
    }

    /**
     * @param visible whether the cursor position is shown
     */
    public static void setVisible(boolean visible) {
        // Unlike updateCursorPosition, this changes the label directly on the calling thread.
        label.setVisible(visible);
    }

    /**
     * Called every frame from a map view. Nothing changes while the cursor is outside that view,
     * so only the view under the cursor updates the label.
     *
     * @param game the game of the view
     */
    public static void updateCursorPosition(Game game) {
        Renderer renderer = game.getRenderManager().getRenderer();
        Vector2f cursor = InputManager.getInstance().getCursorPosition();

        // Only the view the cursor is over updates the label. A null cursor leaves the last text
        // in place.
        if (cursor != null && renderer.contains(cursor)) {
            Layer layer = game.getMapEditor() != null ? game.getMapEditor().getSelectedLayer() : null;
            // Without an editor or a selected layer, the plane z = 0 is used.
            float zPos = layer != null ? PropertyUtils.getPropertyFloat(layer, "position") : 0f;
            Camera camera = game.getRenderManager().getCamera();
            Vector3f p = MathUtils.rayPointAtZ(camera.screenSpaceToPosition(cursor), camera.screenSpaceToRayDirection(cursor), zPos);

            // When no point is found on that plane, the previous text stays.
            if (p != null) {
                // Gives "1.50, -2.25". String.format uses the default locale, so the decimal
                // separator may be a comma.
                final String text = String.format("%.2f, %.2f", p.x, p.y);

                // Runs on the frame loop's thread, so the text is handed to the Swing event
                // thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        label.setText(text);
                    }
                });
            }
        }
    }
}
