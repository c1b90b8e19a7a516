package ca.fentatec.jdryad.threading;

import ca.fentatec.trielib.LinkedTrieHashSet;

/*
 * Executes runnables one-at-a-time in the thread in which update() was called.
 * Runnables are executed in the order they are registered.
 */
public class Runner
{
    /**
     * A set: registering a runnable that is already pending does not add a second run.
     */
    private final LinkedTrieHashSet<Runnable> runnables = new LinkedTrieHashSet<>();
    
    
    public synchronized void registerRunnable(Runnable runnable)
    {
        runnables.add(runnable);
    }
    
    
    public synchronized void deregisterRunnable(Runnable runnable)
    {
        runnables.remove(runnable);
    }
    
    
    public void update()
    {
        while (true)
        {
            Runnable r;
            // The lock covers only taking the next item. run() happens outside it, so runnables
            // may register more work, and that work runs within this same update().
            synchronized (this)
            {
                if (runnables.isEmpty())
                {
                    break;
                }
                r = runnables.iterator().next();
                runnables.remove(r);
            }
            // A runnable that registers itself again keeps the loop going.
            r.run();
        }
    }
}
