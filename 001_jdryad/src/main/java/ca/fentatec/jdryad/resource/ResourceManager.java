package ca.fentatec.jdryad.resource;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/*
 * This class manages resources of type T.
 * This class will return an existing cached resource if one exists,
 * or it will construct a new one and cache it.
 * Weak or soft references are used to track resources,
 * so any resource that is no longer referenced will be removed from the manager,
 * and subsequently cleaned up.
 */
public class ResourceManager<T>
{
    /*
     * Common view of weak and soft resource references,
     * used to find the cache entry of a resource that has been collected.
     */
    private interface ResourceReference<T>
    {
        String getCanonicalPath();
        T get();
    }
    
    
    /*
     * This class is a weak variant of resource references,
     * which use Java's WeakReference class to allow resources to be cleaned up,
     * once they are no longer being referenced by the game.
     * For caching purposes, this class also stores the canonical path of the resource file.
     */
    private static class WeakResourceReference<T> extends WeakReference<T> implements ResourceReference<T>
    {
        private final String canonicalPath;
        
        public WeakResourceReference(T referent, String canonicalPath)
        {
            super(referent);
            this.canonicalPath = canonicalPath;
        }
        
        public WeakResourceReference(T referent, String canonicalPath, ReferenceQueue<? super T> referenceQueue)
        {
            super(referent, referenceQueue);
            this.canonicalPath = canonicalPath;
        }
        
        
        @Override
        public String getCanonicalPath()
        {
            return canonicalPath;
        }
    }
    
    
    private static class SoftResourceReference<T> extends SoftReference<T> implements ResourceReference<T>
    {
        private final String canonicalPath;
        
        public SoftResourceReference(T referent, String canonicalPath)
        {
            super(referent);
            this.canonicalPath = canonicalPath;
        }
        
        public SoftResourceReference(T referent, String canonicalPath, ReferenceQueue<? super T> referenceQueue)
        {
            super(referent, referenceQueue);
            this.canonicalPath = canonicalPath;
        }
        
        
        @Override
        public String getCanonicalPath()
        {
            return canonicalPath;
        }
    }
    
    
    private final HashMap<String, ResourceReference<T>> resources = new HashMap<>();
    private final ReferenceQueue<T> deletableResources = new ReferenceQueue<>();
    
    private final ResourceFactory<T> resourceFactory;
    
    
    public ResourceManager(ResourceFactory<T> resourceFactory)
    {
        this.resourceFactory = resourceFactory;
    }
    
    
    /**
     * Drains every reference the collector has queued and removes the map entry under its stored
     * canonical path, unless a newer reference has taken that path. A referent can no longer be
     * reached at that point, which is why each reference carries its own path.
     */
    public synchronized void removeUnusedResources()
    {
        for (Reference<? extends T> r = deletableResources.poll(); r != null; r = deletableResources.poll())
        {
                resources.remove(((ResourceReference)r).getCanonicalPath(), r);
        }
    }
    
    public synchronized T getResource(String path)
    {
        return getResource(path, false);
    }
    
    public synchronized T getResource(String path, boolean useSoftReference)
    {
        // A cached entry can still return null if its referent was collected but not yet queued;
        // that case falls through to a fresh load.
        T resource = getResourceIfLoaded(path);
        
        if (resource == null)
        {
            try
            {
                // The cache key is the canonical path, so different spellings of the same file
                // share one entry, but the factory still receives the path as given.
                String canonicalPath = new File(path).getCanonicalPath();
                resource = resourceFactory.loadResource(path);
                // A null from the factory is passed back to the caller and nothing is cached, so
                // the next request tries the load again.
                if (resource != null)
                {
                    // A soft reference usually keeps an unused resource until memory runs low,
                    // while a weak one lets it go at the next collection.
                    if (useSoftReference)
                    {
                        // Each reference is registered with deletableResources so that collection
                        // queues it and removeUnusedResources can drop its map entry.
                        resources.put(canonicalPath, new SoftResourceReference<T>(resource, canonicalPath,
                                                                                  deletableResources));
                    }
                    else
                    {
                        resources.put(canonicalPath, new WeakResourceReference<T>(resource, canonicalPath,
                                                                                  deletableResources));
                    }
                }
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace(System.err);
            }
        }
        
        return resource;
    }
    
    public synchronized T getResourceIfLoaded(String path)
    {
        // Stale entries are purged first, so lookups and loads work on a map holding only
        // references that have not yet been queued.
        removeUnusedResources();
        T resource = null;
        try
        {
            String canonicalPath = new File(path).getCanonicalPath();
            if (resources.containsKey(canonicalPath))
            {
                resource = resources.get(canonicalPath).get();
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace(System.err);
        }
        return resource;
    }
    
    /**
     * Reloads in place only if the resource is currently cached, so existing holders keep the same
     * object. Otherwise it does nothing.
     */
    public synchronized void reloadResource(String path)
    {
        T resource = getResourceIfLoaded(path);
        if (resource != null)
        {
            resourceFactory.loadResource(resource, path);
        }
    }
}
