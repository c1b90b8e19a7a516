/*
 * Concrete model that can be created empty or copied from another model; clone builds a new Quad
 * from this one's name and properties.
 */
package com.weltelix.projectdata;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

public class Quad extends Model {
    
    public Quad() {
        
    }
    
    public Quad(Model rhs) {
        super(rhs);
    }
    
    @Override
    public void draw(Graphics2D g2d, int canvasSize, Dimension windowSize, Color color) {
        
    }
    
    @Override
    public Model clone() {
        return new Quad(this);
    }
}
