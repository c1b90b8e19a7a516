package com.weltelix.utils;

import org.openide.LifecycleManager;
import org.openide.util.Lookup;
import org.openide.util.lookup.ServiceProvider;

/**
 * Lifecycle manager that passes saveAll, exit and markForRestart on to every other registered
 * manager and records that an exit is running.
 */
@ServiceProvider(service = LifecycleManager.class, position = 100)
public class SMEdLifecycleManager extends LifecycleManager {
    private static boolean isExiting = false;
    
    public static boolean isExiting() { return isExiting; }
    
    @Override
    public void saveAll() {
        for(LifecycleManager lifecycleManager : Lookup.getDefault().lookupAll(LifecycleManager.class)) {
            // Skips itself so the call does not recurse into this method.
            if(lifecycleManager != this) {
                lifecycleManager.saveAll();
            }
        }
    }

    @Override
    public void exit() {
        // Set before the other managers are called, so code they run can see isExiting() as true.
        isExiting = true;
        for(LifecycleManager lifecycleManager : Lookup.getDefault().lookupAll(LifecycleManager.class)) {
            if(lifecycleManager != this) {
                lifecycleManager.exit();
            }
        }
        // The other managers return only when the exit was cancelled.
        isExiting = false;
    }

    @Override
    public void markForRestart() throws UnsupportedOperationException {
        for(LifecycleManager lifecycleManager : Lookup.getDefault().lookupAll(LifecycleManager.class)) {
            if(lifecycleManager != this) {
                lifecycleManager.markForRestart();
            }
        }
    }
}
