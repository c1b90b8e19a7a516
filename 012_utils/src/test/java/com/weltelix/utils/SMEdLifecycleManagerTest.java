package com.weltelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.openide.LifecycleManager;
import org.openide.util.lookup.ServiceProvider;

/**
 * The default manager hands exit and markForRestart on to the platform's manager, registered here
 * after it as the platform's is.
 */
public class SMEdLifecycleManagerTest {

    /**
     * Static, because the lookup creates the registered manager, not the test.
     */
    private static final List<String> calls = new ArrayList<>();

    /**
     * Registered after SMEdLifecycleManager, as the platform's manager is, so getDefault returns
     * SMEdLifecycleManager and not this class.
     */
    @ServiceProvider(service = LifecycleManager.class, position = 200)
    public static final class PlatformManager extends LifecycleManager {

        @Override
        public void saveAll() {
            calls.add("saveAll");
        }

        /**
         * Returns as the platform's exit does when the user cancels it.
         */
        @Override
        public void exit() {
            // Records whether the exiting flag is set while the platform's exit runs.
            calls.add("exit while exiting: " + SMEdLifecycleManager.isExiting());
        }

        @Override
        public void markForRestart() {
            calls.add("markForRestart");
        }
    }

    @Test
    public void exitAndRestartReachThePlatformAndACancelledExitEnds() {
        LifecycleManager manager = LifecycleManager.getDefault();
        assertSame(SMEdLifecycleManager.class, manager.getClass());

        manager.exit();
        // Once the platform's exit returns without exiting, the flag is cleared again.
        assertFalse(SMEdLifecycleManager.isExiting());
        manager.markForRestart();
        assertEquals(List.of("exit while exiting: true", "markForRestart"), calls);
    }
}
