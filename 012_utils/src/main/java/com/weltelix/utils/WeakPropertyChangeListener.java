/*
 * Forwards property change events to a listener held only weakly, so registration with a provider
 * does not keep that listener alive. When an event arrives after the listener has been collected,
 * the wrapper unregisters itself through the provider.
 */
package com.weltelix.utils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

public class WeakPropertyChangeListener implements PropertyChangeListener {
    private final WeakReference<PropertyChangeListener> weakListener;
    private final PropertyChangeProvider propertyChangeProvider;

    /**
     * Must be the object this wrapper is registered with, since removal passes the wrapper itself.
     */
    static public interface PropertyChangeProvider {
        public void removePropertyChangeListener(PropertyChangeListener listener);
    }

    public WeakPropertyChangeListener(PropertyChangeListener listener, PropertyChangeProvider propertyChangeProvider) {
        this.weakListener = new WeakReference<>(listener);
        this.propertyChangeProvider = propertyChangeProvider;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        PropertyChangeListener listener = weakListener.get();
        // Until such an event arrives, the stale wrapper stays registered.
        if(listener == null) {
            propertyChangeProvider.removePropertyChangeListener(this);
        } else {
            listener.propertyChange(evt);
        }
    }
}
