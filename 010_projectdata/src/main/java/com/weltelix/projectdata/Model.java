/*
 * Abstract drawable item: subclasses supply clone and draw, and copying goes through Base so the
 * name and properties are duplicated.
 */
package com.weltelix.projectdata;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

public abstract class Model extends Base {
    
    public Model() {
    
    }
    
    public Model(Model rhs) {
        super(rhs);
    }
    
    @Override
    public abstract Model clone();
    
    @Override
    public void set(Base rhs) {
        super.set(rhs);
    }
    
    public abstract void draw(Graphics2D g2d, int canvasSize, Dimension windowSize, Color color);
}
