/*
 * Swing panel that paints one entity definition. It fills the panel gray, centers a square canvas
 * whose side is the panel's shorter dimension, scales the entity's image to fit that canvas, and
 * draws its 2D model on top. On every paint, the image and model are looked up again by their refs
 * through the image and model explorers of the editor's project. setEntityDef moves the registered
 * listener from the old entity to the new one, and every property change just triggers a repaint.
 */
package com.weltelix.entityeditor;

import com.weltelix.entityexplorer.api.EntityDef;
import com.weltelix.imageexplorer.api.Image;
import com.weltelix.imageexplorer.api.ImageExplorer;
import com.weltelix.modelexplorer.api.ModelExplorer;
import com.weltelix.modelexplorer.api.ModelResource;
import com.weltelix.model2ddata.Model2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.JPanel;

import org.openide.util.Exceptions;

/**
 * Panel that draws the entity on a square canvas centered in the panel: first its image, fitted to
 * the canvas, then its model. Both refs are read through the parent chain, so inherited refs count.
 */
public class EntityRenderPanel extends JPanel implements PropertyChangeListener {

    /**
     * The colour of the square canvas only; the area around it is always gray.
     */
    private Color canvasColor = Color.WHITE;
    private Color modelColor = Color.DARK_GRAY;

    private final EntityEditorTopComponent entityEditor;
    private EntityDef entityDef = null;
    /**
     * The listener object actually registered on entityDef, kept because that object, not this
     * panel, is the one to remove when the entity is replaced.
     */
    private PropertyChangeListener weakPropertiesListener = null;

    public EntityRenderPanel(EntityEditorTopComponent entityEditor) {
        this.entityEditor = entityEditor;
    }

    public Color getCanvasColor() {
        return canvasColor;
    }

    public void setCanvasColor(Color canvasColor) {
        this.canvasColor = canvasColor;
        // Repaints at once so the new colour shows without waiting for another change.
        repaint();
    }

    public Color getModelColor() {
        return modelColor;
    }

    public void setModelColor(Color modelColor) {
        this.modelColor = modelColor;
        repaint();
    }

    public void setEntityDef(EntityDef e) {
        // The old entity's listener is removed first, so a replaced entity no longer repaints
        // this panel.
        if (entityDef != null) {
            entityDef.removePropertyChangeListener(weakPropertiesListener);
            weakPropertiesListener = null;
        }
        entityDef = e;
        if (entityDef != null) {
            // The registration call returns the listener that must be removed later, which is why
            // its result is stored.
            weakPropertiesListener = entityDef.addWeakPropertyChangeListener(this, false);
        }
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        // The background is drawn first, then the image, so the model paints over both.
        drawBG(g2d);
        // With no entity, only the background and the empty canvas are drawn.
        if (entityDef != null) {
            drawImage(g2d);
            drawModel(g2d);
        }
    }

    private void drawBG(Graphics2D g2) {
        // The hints are set on the first drawing step, and because the same Graphics2D is used
        // throughout, they also apply to the image and model drawn afterwards.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        int canvasSize = getCanvasSize();
        // These offsets center the canvas. For a 300x200 panel, canvasSize is 200, so canvasX = 50
        // and canvasY = 0.
        int canvasX = (getWidth() - canvasSize) / 2;
        int canvasY = (getHeight() - canvasSize) / 2;

        g2.setColor(Color.GRAY);
        g2.fillRect(0, 0, getWidth(), getHeight());

        g2.setColor(canvasColor);
        g2.fillRect(canvasX, canvasY, canvasSize, canvasSize);
    }

    private void drawImage(Graphics2D g2d) {
        String imageRef = (String) entityDef.getProperty("imageRef");
        // A missing or empty ref means there is nothing to draw, and no lookup is made.
        if (imageRef == null || imageRef.isEmpty()) {
            return;
        }
        Image image = ImageExplorer.instance().getImage(entityEditor.getProject(), imageRef);
        try {
            // If either the image or its pixels are unavailable, the image step is skipped and the
            // model is still drawn.
            if (image != null && image.getBufferedImage() != null) {
                int width = image.getWidth();
                int height = image.getHeight();
                int drawWidth;
                int drawHeight;

                // Scale the longer side to the canvas, keeping the aspect ratio
                int canvasSize = getCanvasSize();
                // For an 8x4 image on a 200 canvas, width > height, so drawWidth = 200 and
                // drawHeight = (4 / 8) * 200 = 100. A square image takes the else branch and fills
                // the whole canvas.
                if (width > height) {
                    drawWidth = canvasSize;
                    drawHeight = (int) (((float) height / width) * canvasSize);
                } else {
                    drawHeight = canvasSize;
                    drawWidth = (int) (((float) width / height) * canvasSize);
                }

                Point center = getCanvasCenter();
                // The image is centered on the panel center, which is also the canvas center: a
                // 200x100 image in a 200x200 panel gets its top-left corner at (0, 50).
                Point imageTopLeft = new Point(center.x - (drawWidth / 2), center.y - (drawHeight / 2));

                g2d.drawImage(image.getBufferedImage(), imageTopLeft.x, imageTopLeft.y, drawWidth, drawHeight, this);
            }
        } catch (IOException ex) {
            // A failed read only logs the stack trace, and paint goes on to draw the model.
            Exceptions.printStackTrace(ex);
        }
    }

    private void drawModel(Graphics2D g2d) {
        String modelRef = (String) entityDef.getProperty("modelRef");
        if (modelRef == null || modelRef.isEmpty()) {
            return;
        }
        ModelResource modelResource = ModelExplorer.instance().getModel(entityEditor.getProject(), modelRef);
        // Only Model2D models can be drawn here; any other model type, or a failed lookup, draws
        // nothing.
        if (modelResource != null && modelResource.getModel() instanceof Model2D) {
            ((Model2D) modelResource.getModel()).draw(g2d, getCanvasSize(), getSize(), modelColor);
        }
    }

    private int getCanvasSize() {
        Dimension d = getSize();
        // The shorter side of the panel, so the square canvas always fits inside it.
        return (d.width < d.height ? d.width : d.height);
    }

    private Point getCanvasCenter() {
        // These are integer halves, so odd sizes round down; the result agrees with drawBG's
        // centering to within one pixel.
        return new Point(getWidth() / 2, getHeight() / 2);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any change can alter what is drawn (refs, parent, or the whole property map).
        repaint();
    }
}
