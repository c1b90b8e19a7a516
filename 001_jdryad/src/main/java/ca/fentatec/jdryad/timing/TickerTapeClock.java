package ca.fentatec.jdryad.timing;

/*
 * This class is a wrapper to make it easier to track elapsed time (e.g. for animating or moving something based on real-world time elapsed).
 * Most of the recording of elapsed time is handled by getElapsedMicroseconds().
 * NOTE: This class only works properly if getElapsedSeconds() is called every loop.
 */
public class TickerTapeClock
{
    private long latestPerformanceCount;
    private long latestTickCount;
    
    
    public TickerTapeClock()
    {
        reset();
    }
    
    
    public void reset()
    {
        latestTickCount = System.currentTimeMillis();
        latestPerformanceCount = System.nanoTime();
    }
    
    
    /*
     * Returns the number of microseconds since the last call to getElapsedMicroseconds().
     * The nanoTime() measurement is cross-checked against the system clock.
     */
    public long getElapsedMicroseconds()
    {
        // Both clocks are sampled and their stored values replaced on every call, so each result
        // covers only the time since the previous call.
        long elapsedPerformanceMicros = latestPerformanceCount;
        latestPerformanceCount = System.nanoTime();
        elapsedPerformanceMicros = (latestPerformanceCount - elapsedPerformanceMicros) / 1000;
        
        long elapsedTickMicros = latestTickCount;
        latestTickCount = System.currentTimeMillis();
        // currentTimeMillis has millisecond steps, so this value is always a multiple of 1000.
        elapsedTickMicros = (latestTickCount - elapsedTickMicros) * 1000;
        
        if (elapsedTickMicros < 0)
        {
            // Clock has been set back (most-likely). Use the performance counter.
            return elapsedPerformanceMicros;
        }
        
        long diff = elapsedPerformanceMicros - elapsedTickMicros;
        // The wall clock is used only when the two clocks disagree by more than 100 ms. For
        // example, 2,000,000 vs 1,950,000 µs gives a diff of 50,000, so the nanoTime value is
        // returned.
        if ((diff < -100 * 1000) || (diff > 100 * 1000))
        {
            // Difference is too significant. Use the system clock.
            return elapsedTickMicros;
        }
        
        return elapsedPerformanceMicros;
    }
    
    /*
     * Returns the number of seconds since the last call to getElapsedMicroseconds() or getElapsedSeconds().
     */
    public double getElapsedSeconds()
    {
        // Any fraction of a microsecond is already lost in the integer division above.
        return getElapsedMicroseconds() / 1e6;
    }
}
