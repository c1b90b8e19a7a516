package com.weltelix.projectdata;

/**
 * Interface for a class instance that is a container for properties.
 */
public interface PropertyContainer {

    /**
     * Returns the property value or null when it is not set.
     */
    public Object getProperty(String name);
    /**
     * Returns false when the value was already set; otherwise true.
     */
    public boolean setProperty(String name, Object value);
    
}
