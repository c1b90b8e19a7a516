/*
 * Helpers for images and drawing coordinates: copying an image, shrinking images to thumbnails
 * that fit in a MAX_CELL_IMAGE_SIZE square while keeping the aspect ratio, and mapping a model
 * point to pixel coordinates centred in a window.
 */
package com.weltelix.utils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

public abstract class ImageUtils {
    static public final int MAX_CELL_IMAGE_SIZE = 100;

    static public BufferedImage copyImage(BufferedImage source){
        BufferedImage b = new BufferedImage(source.getWidth(), source.getHeight(), source.getType());
        Graphics g = b.getGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return b;
    }
    
    /**
     * Blank, fully transparent square of the maximum thumbnail size.
     */
    static public BufferedImage createThumbnail() {
        return new BufferedImage(MAX_CELL_IMAGE_SIZE, MAX_CELL_IMAGE_SIZE, BufferedImage.TYPE_INT_ARGB);
    }
    
    static public BufferedImage createThumbnail(BufferedImage bi) {
        BufferedImage result = null;
        
        if(bi != null) {
            // An image that already fits is returned as the same instance, not a copy.
            if(bi.getWidth() <= MAX_CELL_IMAGE_SIZE && bi.getHeight() <= MAX_CELL_IMAGE_SIZE) {
                result = bi;
            } else {
                // Example: 400x200 gives min(0.25, 0.5) = 0.25, so the thumbnail is 100x50.
                double scaleFactor = Math.min((double)MAX_CELL_IMAGE_SIZE/bi.getWidth(), (double)MAX_CELL_IMAGE_SIZE/bi.getHeight());
                // ceil keeps a very thin side at least 1 pixel wide, which the BufferedImage
                // constructor requires.
                // A custom image type cannot be created anew, so such images are scaled into ARGB.
                result = new BufferedImage((int)Math.ceil(scaleFactor*bi.getWidth()), (int)Math.ceil(scaleFactor*bi.getHeight()),
                        bi.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bi.getType());
                Graphics2D g = result.createGraphics();
                g.drawImage(bi, 0, 0, result.getWidth(), result.getHeight(), null);
                g.dispose();
            }
        }
        return result;
    }
    
    /**
     * Scales the point by canvasSize, puts the origin at the window centre and flips y so positive
     * values go up. Example: p = (0.5, 0.25), canvasSize 200, window 800x600 gives x = 100 + 400 =
     * 500 and y = -50 + 300 = 250; the cast truncates toward zero.
     */
    static public Point toCanvasCoords(Point2D.Float p, int canvasSize, Dimension windowSize) {
        int x = (int)(p.x*canvasSize + windowSize.width/2);
        int y = (int)(-p.y*canvasSize + windowSize.height/2);

        return new Point(x, y);
    }
    
}
