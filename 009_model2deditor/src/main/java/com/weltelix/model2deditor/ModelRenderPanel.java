package com.weltelix.model2deditor;

import com.weltelix.imageexplorer.api.Image;
import com.weltelix.imageexplorer.api.ImageExplorer;
import com.weltelix.model2ddata.BodyPart;
import com.weltelix.model2ddata.Model2D;
import com.weltelix.model2ddata.Shape;
import com.weltelix.model2deditor.tool.Tool;
import com.weltelix.utils.ImageUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JViewport;

import org.openide.util.Exceptions;

public class ModelRenderPanel extends JPanel implements PropertyChangeListener {

    public static final int DEFAULT_CANVAS_SIZE = 200;

    public static final Color COLOR_DEFAULT = Color.DARK_GRAY;
    public static final Color COLOR_DISABLED = Color.LIGHT_GRAY;

    public static final Color COLOR_SELECTED = new Color(0, 191, 255);  // azul claro
    public static final Color COLOR_INVALID = Color.RED;
    public static final Color COLOR_INVALID_SELECTED = new Color(139, 0, 0);  // rojo oscuro

    public static final BasicStroke stroke1pt = new BasicStroke(1.0f);
    public static final BasicStroke stroke2pt = new BasicStroke(2.0f);

    public static final float dash[] = {5.0f, 7.0f};
    /**
     * Dashes of 5 px separated by gaps of 7 px, with the pattern starting 5 px in.
     */
    public static final BasicStroke stroke1ptDash = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, dash, 5.0f);

    private Color canvasColor = Color.WHITE;
    private float zoomFactor = 1.0f; // 1.0 = zoom original

    private Tool activeTool; // NULL si no hay ninguna activa

    private final Model2DEditorTopComponent modelEditor;
    private Model2D model = null;
    private PropertyChangeListener weakPropertiesListener = null;

    private Image image = null;

    public ModelRenderPanel(final Model2DEditorTopComponent modelEditor) {
        this.modelEditor = modelEditor;
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // paint is overridden directly, so children and borders are not painted; everything comes
        // from drawBG.
        drawBG(g2);
    }

    private void drawBG(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // canvas
        int canvasSize = getCanvasSize();
        // Centers the canvas in the panel; if the panel is smaller than the canvas the offset is
        // negative and the canvas is clipped on both sides.
        int canvasX = (getWidth() - canvasSize) / 2;
        int canvasY = (getHeight() - canvasSize) / 2;

        // region fuera del canvas
        g2.setColor(Color.GRAY);
        g2.fillRect(0, 0, getWidth(), getHeight());

        // region canvas
        g2.setColor(canvasColor);
        g2.fillRect(canvasX, canvasY, canvasSize, canvasSize);

        // imagen
        if (image != null) {
            drawImage(g2, image);
        }

        // modelo
        drawModel(g2);

        // tool
        if (activeTool != null) {
            activeTool.draw(g2);
        }
    }

    /**
     * Dibuja la imagen base del modelo en el canvas. Se asume que el canvas es en
     * proporción 1:1, y sobre el se desea incluir una imagen con proporción distinta a 1:1
     * jamás se deberá distorsionar la imagen original, por lo tanto se calcula el canvas
     * para contener la imagen, pero sin distorsionarla.
     */
    private void drawImage(Graphics2D g2d, Image image) {
        try {
            if (image != null && image.getBufferedImage() != null) {
                int width = image.getWidth();
                int height = image.getHeight();
                int canvasSize = getCanvasSize();

                int drawWidth, drawHeight;

                // The longer side fills the canvas. Example: a 400x200 image on a 200 px canvas
                // draws as 200x100, keeping the 2:1 ratio.
                if (width > height) {
                    // la imagen es más ancha
                    drawWidth = canvasSize;
                    drawHeight = (int) (((float) height / width) * canvasSize);

                } else {
                    drawHeight = canvasSize;
                    drawWidth = (int) (((float) width / height) * canvasSize);

                }

                // posicion de la imagen, centrada en el canvas
                Point center = getCanvasCenter();
                Point imageTopLeft = new Point(center.x - (drawWidth / 2), center.y - (drawHeight / 2));

                g2d.drawImage(image.getBufferedImage(), imageTopLeft.x, imageTopLeft.y, drawWidth, drawHeight, ModelRenderPanel.this);
            }

        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    private void drawModel(Graphics2D g2d) {

        Point tl = getCanvasTopLeft();
        int canvasSize = getCanvasSize();

        // bounding rect
        g2d.setColor(Color.RED);
        g2d.setStroke(stroke1pt);
        // Drawn one pixel outside the canvas so the border never covers canvas pixels.
        g2d.drawRect(tl.x - 1, tl.y - 1, canvasSize + 1, canvasSize + 1);

        if (model != null) {

            // Todas las body parts
            for (BodyPart bodyPart : model.getBodyParts()) {
                for (Shape s : bodyPart.getShapes()) {
                    drawShape(g2d, s, false, false);
                }
            }

            // body parts seleccionado
            BodyPart selectedBodyPart = modelEditor.getSelectedBodyPart();
            if (selectedBodyPart != null) {
                // todas sus shapes
                for (Shape s : selectedBodyPart.getShapes()) {
                    boolean selected = modelEditor.getSelectTool().isSelected(s);
                    drawShape(g2d, s, true, selected);
                }
            }

            // Shape seleccionado
            Shape selectedShape = modelEditor.getSelectedShape();
            if (selectedShape != null) {
                drawShape(g2d, selectedShape, true, true);
            }
        }
    }

    private void drawShape(Graphics2D g2d, Shape shape, boolean enabled, boolean selected) {
        Color color = COLOR_DEFAULT;
        if (!enabled) {
            color = COLOR_DISABLED;
        } else if (selected && !shape.isValid()) {
            color = COLOR_INVALID_SELECTED; // él más dificil ir primero.
        } else if (selected) {
            color = COLOR_SELECTED;
        } else if (!shape.isValid()) {
            color = COLOR_INVALID;
        }

        shape.draw(g2d, getCanvasSize(), getSize(), color);
    }

    public Color getCanvasColor() {
        return canvasColor;
    }

    public void setCanvasColor(Color canvasColor) {
        this.canvasColor = canvasColor;
    }

    public Model2D getModel() {
        return model;
    }

    public void setModel(Model2D m) {
        // The old model's listener is removed before switching, so events from a replaced model no
        // longer reach this panel.
        if (model != null) {
            model.removePropertyChangeListener(weakPropertiesListener);
            weakPropertiesListener = null;
        }
        this.model = m;
        if (model != null) {
            weakPropertiesListener = model.addWeakPropertyChangeListener(this, false);
        }
        // The image is reloaded on every model change, including a null model, which clears it.
        setImageResource();
    }

    private void setImageResource() {
        image = null;
        if (model != null) {
            String imageRef = (String) model.getProperty("imageRef");
            if (imageRef != null && !imageRef.isEmpty()) {
                image = ImageExplorer.instance().getImage(modelEditor.getProject(), imageRef);
            }
        }
        repaint();
    }

    public void setActiveTool(Tool tool) {
        // Listeners and key bindings of the old tool are removed first so two tools never react to
        // the same input.
        if (activeTool != null) {
            removeMouseListener(activeTool);
            removeMouseMotionListener(activeTool);
            activeTool.removeKeyBindings();
        }
        this.activeTool = tool;
        if (activeTool != null) {
            addMouseListener(activeTool);
            addMouseMotionListener(activeTool);
            activeTool.addKeyBindings();
        }
        repaint();
    }

    public Tool getActiveTool() {
        return activeTool;
    }

    /**
     * Actualiza el JCanvas para reflejar el factor de Zoom actual.
     */
    public void setZoomFactor(float zoomFactor) {
        this.zoomFactor = zoomFactor;

        // el nuevo canvas debe estar centrado en la vista
        int size = Math.max(getCanvasSize(), getParent().getWidth());
        Dimension minSize = new Dimension(size, size);
        if (getParent() instanceof JViewport) {
            JViewport viewport = (JViewport) getParent();
            // Remembers the view center as a fraction of the old panel size, then applies that
            // fraction to the new size. Example: center at 300 of a 600 wide panel is 0.5; at new
            // width 1000 it becomes 500, minus half the view width.
            Point2D.Float loc = new Point2D.Float(viewport.getViewPosition().x, viewport.getViewPosition().y);
            loc.x += viewport.getViewRect().width / 2;
            loc.y += viewport.getViewRect().height / 2;
            loc.x /= getSize().width;
            loc.y /= getSize().height;

            setPreferredSize(minSize);
            setSize(minSize);

            loc.x *= minSize.width;
            loc.y *= minSize.height;
            loc.x -= viewport.getViewRect().width / 2;
            loc.y -= viewport.getViewRect().height / 2;

            viewport.setViewPosition(new Point(Math.round(loc.x), Math.round(loc.y)));
        } else {
            setPreferredSize(minSize);
            setSize(minSize);
        }
        repaint();
    }

    public int getViewportWidth() {
        // These viewport helpers assume the parent is a JViewport; any other parent causes a
        // ClassCastException.
        JViewport viewport = (JViewport) getParent();
        return viewport.getExtentSize().width;
    }

    public int getViewportHeight() {
        JViewport viewport = (JViewport) getParent();
        return viewport.getExtentSize().height;
    }

    public Point getViewportCenter() {
        JViewport viewport = (JViewport) getParent();
        Rectangle rect = viewport.getViewRect();
        return new Point(rect.x + rect.width / 2, rect.y + rect.height / 2);
    }

    public void setViewportPos(int x, int y) {
        JViewport viewport = (JViewport) getParent();
        viewport.setViewPosition(new Point(x, y));
    }

    /**
     * retorna el ancho en pixeles del Canvas, el cual es cuadrado.
     */
    public int getCanvasSize() {
        // Rounded rather than truncated; zoom 1.5 gives 300 px, zoom 0.333 gives 67 px.
        return Math.round(DEFAULT_CANVAS_SIZE * zoomFactor);
    }

    /**
     * Retorna el punto superior izquierdo del canvas, en el sistema de coordenadas ( Esq.
     * superior izquierda (0, 0) ) de JCanvas
     */
    public Point getCanvasTopLeft() {
        // With an odd canvas size the half is truncated, so the top left may sit one pixel off
        // relative to drawBG's placement.
        int halfCanvasSize = getCanvasSize() / 2;
        Point center = getCanvasCenter();
        return new Point(center.x - halfCanvasSize, center.y - halfCanvasSize);
    }

    /**
     * Retorna el punto inferior derecho del canvas, en el sistema de coordenadas ( Esq.
     * superior izquierda (0, 0) ) de JCanvas
     * <p/>
     * Nótese que es el último pixel dentro del canvas, es decir, BR = TL + size - 1
     */
    public Point getCanvasBottomRight() {
        int halfWidth = getCanvasSize() / 2;
        Point center = getCanvasCenter();
        return new Point(center.x + halfWidth - 1, center.y + halfWidth - 1);
    }

    /**
     * Retorna el punto central del canvas, en el sistema de coordenadas ( Esq. superior
     * izquierda (0, 0) ) de JCanvas
     */
    public Point getCanvasCenter() {
        return new Point(getWidth() / 2, getHeight() / 2);
    }

    /**
     * Convierte un punto del sistema de coordenadas de JCanvas ( Esq. superior izquierda
     * (0, 0) ) al sistema de coordenadas del modelo, con el centro del canvas en (0, 0),
     * el eje y hacia arriba y el tamaño del canvas como unidad
     */
    public Point2D.Float toModelCoords(Point p) {
        return toModelCoords(p.x, p.y);
    }

    public Point2D.Float toModelCoords(int px, int py) {
        int canvasSize = getCanvasSize();
        // Integer division of the panel width happens before conversion, matching getCanvasCenter.
        float x = px - (getWidth() / 2); // relativo al centro del canvas.
        x = x / canvasSize;
        // Negated so the model's y axis points up. Example: at size 200, a point 50 px above the
        // center gives y = 0.25.
        float y = -(py - (getHeight() / 2));
        y = y / canvasSize;
        return new Point2D.Float(x, y);
    }

    /**
     * Dado un punto en coordenadas del modelo (-0,5 a +0,5 en x e y), retorna las
     * coordenadas del canvas, es decir, (0, 0) es esquina superior izquierda
     */
    public Point toCanvasCoords(Point2D.Float p) {
        return ImageUtils.toCanvasCoords(p, getCanvasSize(), getSize());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A change to the whole property set can also replace imageRef, so both events reload the
        // image.
        if (evt.getPropertyName().equals("imageRef")) {
            setImageResource();
        } else if (evt.getPropertyName().equals("properties")) {
            setImageResource();
        }
    }

}
