/*
 * Base is the shared root of named project items: it holds a name plus a Properties map and
 * republishes the map's change events to its own listeners. There are two listener lists:
 * propertySupport hears name changes, replacement of the Properties instance and edits to the
 * item's own map, while inheritedPropertySupport hears own-map edits plus those made on any
 * ancestor in the map's parent chain. The item registers itself on its Properties only once the
 * first listener is added, and detaches when the last one is removed. propertyChange then routes
 * each incoming event by its source.
 */
package com.weltelix.projectdata;

import com.weltelix.utils.StringUtils;
import com.weltelix.utils.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.swing.event.SwingPropertyChangeSupport;

public abstract class Base implements PropertyContainer, Serializable, PropertyChangeListener, WeakPropertyChangeListener.PropertyChangeProvider {

    final public static String PROP_NAME = "name";
    final public static String PROP_PROPERTIES = "properties";
    
    private String name = "";
    private Properties properties;
    
    /**
     * Not serialized, so readObject creates it again; this is the object registered on the
     * properties chain.
     */
    private transient WeakPropertyChangeListener propertiesListener = null;
    
    /**
     * The second argument true makes the support notify its listeners on the Swing event dispatch
     * thread.
     */
    protected final SwingPropertyChangeSupport propertySupport = new SwingPropertyChangeSupport(this, true);
    /**
     * Gets own-map events like propertySupport, and also events from ancestor Properties, but not
     * name or Properties-replacement events.
     */
    protected final SwingPropertyChangeSupport inheritedPropertySupport = new SwingPropertyChangeSupport(this, true);

    public Base() {
        properties = new Properties();
        // Make sure we have a weak reference to the listener
        propertiesListener = new WeakPropertyChangeListener(this, properties);
    }
    
    public Base(String name) {
        this.name = name;
        properties = new Properties();
        // Make sure we have a weak reference to the listener
        propertiesListener = new WeakPropertyChangeListener(this, properties);
    }
    
    public Base(Base rhs) {
        name = rhs.name;
        // The map entries are copied into a new Properties, but the copy keeps the same parent
        // instance as rhs.
        properties = new Properties(rhs.properties);
        // Make sure we have a weak reference to the listener
        propertiesListener = new WeakPropertyChangeListener(this, properties);
    }
    
    /**
     * Uses the setters so events fire; properties are copied into the existing instance, so the
     * listener stays attached to it.
     */
    public void set(Base rhs) {
        setName(rhs.name);
        properties.set(rhs.getProperties());
    }
    
    public String getName() {
        return name;
    }

    public void setName(String value) {
        if(!StringUtils.areEqual(name, value)){
            String oldValue = name;
            name = value;
            propertySupport.firePropertyChange(PROP_NAME, oldValue, name);
        }
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties value) {
        if(properties != value){
            // Remove our listener on the old instance if we have one
            if (properties != null && (propertySupport.hasListeners(null) || inheritedPropertySupport.hasListeners(null))) {
                    properties.removePropertyChangeListener(propertiesListener);
                    propertiesListener = null;
            }
            
            Properties oldValue = properties;
            properties = value;
            
            // Keep track of our properties instance
            if(properties != null){
                // Make sure we have a weak reference to the listener
                propertiesListener = new WeakPropertyChangeListener(this, properties);
                if (propertySupport.hasListeners(null) || inheritedPropertySupport.hasListeners(null)) {
                    properties.addPropertyChangeListener(propertiesListener, true);
                }
            }
            
            // Fired only on propertySupport, so listeners added with includeInheritedProperties
            // true do not hear it.
            propertySupport.firePropertyChange(PROP_PROPERTIES, oldValue, properties);
        }
    }

    @Override
    public Object getProperty(String name) {
        if (PROP_NAME.equals(name))
            return getName();
        if (PROP_PROPERTIES.equals(name)) 
            return getProperties();
        if(properties != null)
            return properties.getProperty(name);
        return null;
    }

    @Override
    public boolean setProperty(String name, Object value) {
        boolean propertySet = true;
        if (PROP_NAME.equals(name)){
            setName((String) value);
        }
        else if(PROP_PROPERTIES.equals(name)){
            setProperties((Properties) value);
        }
        else if(properties != null) {
            // Non-string values are turned into text through StringUtils.toString, while null
            // stays null so that Properties removes the key.
            String newValue = null;
            if (value != null) {
                if (value instanceof String) {
                    newValue = (String) value;
                } else {
                    newValue = StringUtils.toString(value);
                }
            }
            propertySet = properties.setProperty(name, newValue);
        }
        return propertySet;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener, boolean includeInheritedProperties) {
        // Listen to our property instance the first time one of our listeners want to listen
        if (properties != null && !propertySupport.hasListeners(null) && !inheritedPropertySupport.hasListeners(null)) {
            properties.addPropertyChangeListener(propertiesListener, true);
        }
        // Add listener to the appropriate internal property changer notifier
        if (includeInheritedProperties) {
            inheritedPropertySupport.addPropertyChangeListener(listener);
        } else {
            propertySupport.addPropertyChangeListener(listener);
        }
    }

    public PropertyChangeListener addWeakPropertyChangeListener(PropertyChangeListener listener, boolean includeInheritedProperties) {
        // Returns the wrapper because it, not the caller's listener, is what must be passed to
        // removePropertyChangeListener.
        PropertyChangeListener wl = new WeakPropertyChangeListener(listener, this);
        addPropertyChangeListener(wl, includeInheritedProperties);
        return wl;
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // Removed from both lists because the caller does not say which list it was added to.
        propertySupport.removePropertyChangeListener(listener);
        inheritedPropertySupport.removePropertyChangeListener(listener);
        // Stop listening to our properties instances properties if there are no more listeners interrested
        if (properties != null && !propertySupport.hasListeners(null) && !inheritedPropertySupport.hasListeners(null))
            properties.removePropertyChangeListener(propertiesListener);
    }
    
    @Override
    public String toString() {
        return getName();
    }

    /**
     * The properties listener is transient, so it is made again for the read properties.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // defaultReadObject must run first so that properties is restored before the listener is
        // built around it.
        in.defaultReadObject();
        propertiesListener = new WeakPropertyChangeListener(this, properties);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Events from the item's own map reach both lists; events from an ancestor map reach only
        // inheritedPropertySupport.
        if (evt.getSource() instanceof Properties) {
            if (evt.getSource() == properties) {
                // When the map's parent changes, the listener is moved from the old parent chain
                // to the new one so that inherited events keep flowing.
                if (evt.getPropertyName().equals("parent") && properties != null && (propertySupport.hasListeners(null) || inheritedPropertySupport.hasListeners(null))) {
                    if (evt.getOldValue() != null)
                        ((Properties) evt.getOldValue()).removePropertyChangeListener(propertiesListener);
                    if (evt.getNewValue() != null)
                        ((Properties) evt.getNewValue()).addPropertyChangeListener(propertiesListener, true);
                }
                if (propertySupport.hasListeners(null))
                    propertySupport.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
                if (inheritedPropertySupport.hasListeners(null))
                    inheritedPropertySupport.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
            } else {
                if (inheritedPropertySupport.hasListeners(null))
                    inheritedPropertySupport.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
            }
        }
    }

}
