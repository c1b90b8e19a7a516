/*
 * Project item with nothing beyond Base's name and properties, created unnamed.
 */
package com.weltelix.projectdata;

public class Animation extends Base {
    
    public Animation() {
        
    }

}
