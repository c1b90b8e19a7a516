/*
 * Checks the resource manager's reference cache, keyed by path, with a factory that builds a new
 * StringBuilder on each load. The test reaches into the private resources map by reflection to
 * clear and enqueue a reference by hand. This simulates a collected object that is reported to the
 * queue late.
 */
package ca.fentatec.jdryad.resource;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class ResourceManagerTest {

    private final ResourceManager<StringBuilder> manager = new ResourceManager<StringBuilder>(new ResourceFactory<StringBuilder>() {
        @Override
        public StringBuilder loadResource(String name) {
            return new StringBuilder(name);
        }

        @Override
        public StringBuilder loadResource(StringBuilder resource, String name) {
            return resource;
        }
    });

    /**
     * A collected resource whose reference is queued only after a new load of its path must not
     * take the new entry with it.
     */
    @Test
    public void lateQueuedReferenceKeepsTheNewerEntry() throws Exception {
        StringBuilder first = manager.getResource("a.png");
        // While the first object is still referenced, a second get returns the cached object.
        assertSame(first, manager.getResource("a.png"));
        Field field = ResourceManager.class.getDeclaredField("resources");
        field.setAccessible(true);
        Reference<?> old = (Reference<?>) ((Map<?, ?>) field.get(manager)).values().iterator().next();

        // Clearing the reference makes the entry look collected, so the next get loads a fresh
        // object and replaces the map entry for the same path.
        old.clear();
        StringBuilder fresh = manager.getResource("a.png");
        assertNotSame(first, fresh);
        // The old reference is enqueued only after the replacement, and the manager is expected to
        // leave the newer entry in place when it processes the queue.
        old.enqueue();
        assertSame(fresh, manager.getResourceIfLoaded("a.png"));
    }
}
