/*
 * Properties is a string-to-string map that can inherit values through a parent chain. A lookup
 * checks the reserved names first, then the local map, then the parent recursively. Every change
 * made through the setters fires a property change event, and listeners can be registered on a
 * whole ancestor chain at once. Base wraps one instance per item and forwards these events to its
 * own listeners.
 */
package com.weltelix.projectdata;

import com.weltelix.utils.StringUtils;
import com.weltelix.utils.WeakPropertyChangeListener;

import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.event.SwingPropertyChangeSupport;

public class Properties implements PropertyContainer, Serializable, WeakPropertyChangeListener.PropertyChangeProvider {

    // IDs for the Observable Property names
    final public static String PROP_PARENT_REF = "parentRef";
    final public static String PROP_PARENT = "parent";
    final public static String PROP_PROPERTIES = "properties";

    /**
     * A textual reference kept next to parent; nothing here resolves it to an instance.
     */
    private String parentRef = null;
    private Properties parent = null;
    private HashMap<String, String> properties = new HashMap<>();
    /**
     * Copied by the copy constructor and replaced by set; changing it fires no event.
     */
    private HashSet<String> roProperties = new HashSet<>();
    /**
     * true means listeners are notified on the Swing event dispatch thread.
     */
    private final SwingPropertyChangeSupport propertySupport = new SwingPropertyChangeSupport(this, true);

    public Properties() {
    }
    
    public Properties(Properties rhs) {
        parentRef = rhs.parentRef;
        // The reference is shared, so the copy reads through the same parent, while the local map
        // and read-only set are copied; no events fire.
        parent = rhs.parent;
        properties.putAll(rhs.properties);
        roProperties.addAll(rhs.roProperties);
    }
    
    public void set(Properties rhs) {
        // Parent changes first, so listeners that move with the parent are in place before the
        // entries are rewritten.
        setParent(rhs.parent);
        setParentRef(rhs.parentRef);
        addProperties(rhs.properties, true);
        roProperties.clear();
        roProperties.addAll(rhs.roProperties);
    }

    /**
     * Returns the live set, so changes made by callers apply to this instance directly.
     */
    public HashSet<String> getReadOnlyProperties() {
        return roProperties;
    }

    public String getParentRef() {
        return parentRef;
    }

    public void setParentRef(String value) {
        if (!StringUtils.areEqual(parentRef, value)) {
            String oldValue = parentRef;
            parentRef = value;
            propertySupport.firePropertyChange(Properties.PROP_PARENT_REF, oldValue, parentRef);
        }
    }

    public Properties getParent() {
        return parent;
    }

    public void setParent(Properties value) {
        if (parent != value) {
            Properties oldValue = parent;
            parent = value;
            propertySupport.firePropertyChange(PROP_PARENT, oldValue, parent);
        }
    }

    /**
     * Use with care.
     */
    public HashMap<String, String> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<String, String> value) {
        if (properties != value) {
            HashMap<String, String> oldValue = properties;
            properties = value;
            propertySupport.firePropertyChange(PROP_PROPERTIES, oldValue, properties);
        }
    }

    public void addProperties(HashMap<String, String> value, boolean clear) {
        if (clear) {
            // We remove the entire set of properties instead of replacing the whole map
            // because we want to fire a property change event on each property
            while (!properties.isEmpty())
                this.removeProperty(properties.keySet().iterator().next());
        }
        for (String key : value.keySet()) {
            setProperty(key, value.get(key));
        }
    }

    /**
     * For example, if "color" is missing here but the parent holds "red", this returns "red"; a
     * local entry always wins over the parent.
     */
    public Object getProperty(String name) {
        Object value = null;
        // Shortcut properties
        if (PROP_PARENT.equals(name))
            value = parent;
        else if (PROP_PARENT_REF.equals(name))
            value = parentRef;
        else if (PROP_PROPERTIES.equals(name))
            value = properties;
        else if (properties.containsKey(name))
            value = properties.get(name);
        else if(parent != null)
            value = parent.getProperty(name);
        return value;
    }

    /**
     * Sets the value; a null value removes the property.
     */
    public boolean setProperty(String name, Object value) {
        // Returns false only when the key already holds an equal value; removals and reserved
        // names return true.
        boolean propertySet = true;
        if (PROP_PARENT.equals(name)){
            setParent((Properties) value);
        }
        else if (PROP_PARENT_REF.equals(name)){
            setParentRef((String) value);
        }
        else if (PROP_PROPERTIES.equals(name)){
            setProperties((HashMap<String, String>) value);
        }
        else if (value == null) {
            removeProperty(name);
        } else if (properties.containsKey(name) && properties.get(name).equals(value)) {
            propertySet = false;
        } else {
            String oldValue = properties.get(name);
            // The map stores the text form, but the event carries the raw value that was passed
            // in.
            properties.put(name, StringUtils.toString(value));
            propertySupport.firePropertyChange(name, oldValue, value);
        }
        return propertySet;
    }

    public void removeProperty(String name) {
        if (properties.containsKey(name)) {
            String oldValue = properties.get(name);
            properties.remove(name);
            propertySupport.firePropertyChange(name, oldValue, null);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Convenience Methods
    ///////////////////////////////////////////////////////////////////////////
    public void addPropertyChangeListener(PropertyChangeListener listener, boolean recursive) {
        // With recursive true, the same listener is registered on every ancestor, so it also gets
        // their events with the ancestor as source.
        propertySupport.addPropertyChangeListener(listener);
        if (recursive && parent != null)
            parent.addPropertyChangeListener(listener, recursive);
    }

    public PropertyChangeListener addWeakPropertyChangeListener(PropertyChangeListener listener, boolean recursive) {
        PropertyChangeListener wl = new WeakPropertyChangeListener(listener, this);
        addPropertyChangeListener(wl, recursive);
        return wl;
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // Always walks up the parent chain, matching a recursive add.
        propertySupport.removePropertyChangeListener(listener);
        if (parent != null)
            parent.removePropertyChangeListener(listener);
    }

}
