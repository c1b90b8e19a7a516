/*
 * Project item that only adds a constructor taking a name.
 */
package com.weltelix.projectdata;

public class Map extends Base {
    
    public Map() {
        
    }
    
    public Map(String name) {
        super(name);
    }
}
