/*
 * Paints an image scaled to fit a square canvas centred in the panel. Each paint fills the whole
 * panel gray, then fills the largest centred square in canvasColor. If an image is set, it is
 * drawn so its longer side spans that square. Both setters store the new value and request a
 * repaint. Canvas size and centre are recomputed from the current panel size on every paint, so
 * resizing reflows the drawing.
 */
package com.weltelix.imageviewer;

import com.weltelix.imageexplorer.api.Image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.io.IOException;

import javax.swing.JPanel;

import org.openide.util.Exceptions;

/**
 * Panel that draws an image scaled to fit a square canvas centered in the panel.
 */
public class ImageRenderPanel extends JPanel {
    /**
     * Fills only the square canvas behind the image; the area outside it is always gray.
     */
    private Color canvasColor = Color.WHITE;
    private Image image = null;
    
    
    public Color getCanvasColor() {
        return canvasColor;
    }
    
    
    public void setCanvasColor(Color canvasColor) {
        this.canvasColor = canvasColor;
        this.repaint();
    }
    
    
    public void setImage(Image image) {
        this.image = image;
        this.repaint();
    }
    
    
    @Override
    public void paint(Graphics g) {
        // The background is drawn first so the image lands on top; with no image, only the
        // background shows.
        Graphics2D g2d = (Graphics2D)g;
        drawBG(g2d);
        if (image != null) {
            drawImage(g2d, image);
        }
    }
    
    
    private void drawBG(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        
        int canvasSize = getCanvasSize();
        int canvasX = (getWidth() - canvasSize)/2;
        int canvasY = (getHeight() - canvasSize)/2;
        
        g2.setColor(Color.GRAY);
        g2.fillRect(0, 0, getWidth(), getHeight());
        
        g2.setColor(canvasColor);
        g2.fillRect(canvasX, canvasY, canvasSize, canvasSize);
    }
    
    
    private void drawImage(Graphics2D g2d, Image image) {
        try {
            if (image.getBufferedImage() != null) {
                int width = image.getWidth();
                int height = image.getHeight();
                int drawWidth;
                int drawHeight;
                
                // Scale the longer side to the canvas, keeping the aspect ratio
                int canvasSize = getCanvasSize();
                // For example, a 400x300 panel gives a canvas of 300, so an 800x600 image draws at
                // 300x225 with its top-left corner at (50, 38). A square image takes the else
                // branch and fills the whole canvas.
                if (width > height) {
                    drawWidth = canvasSize;
                    drawHeight = (int)(((float)height/width)*canvasSize);
                } else {
                    drawHeight = canvasSize;
                    drawWidth = (int)(((float)width/height)*canvasSize);
                }
                
                Point center = getCanvasCenter();
                Point imageTopLeft = new Point(center.x-(drawWidth/2), center.y-(drawHeight/2));
                
                g2d.drawImage(image.getBufferedImage(), imageTopLeft.x, imageTopLeft.y, drawWidth, drawHeight, this);
            }
        } catch (IOException ex) {
            // A failed load is only logged, and the background already painted stays visible.
            Exceptions.printStackTrace(ex);
        }
    }
    
    
    private int getCanvasSize() {
        Dimension d = getSize();
        return (d.width < d.height ? d.width : d.height);
    }
    
    
    private Point getCanvasCenter() {
        return new Point(getWidth()/2, getHeight()/2);
    }
}
