/*
 * Measures wall-clock time in seconds from a start mark set at construction or by start. get reads
 * the elapsed time without resetting it, and stop returns the elapsed time and then restarts the
 * mark.
 */
package allator;

public class Crono {
    long _startTime;

    public Crono() {
        _startTime = System.currentTimeMillis();
    }
    
    /**
     * Returns the new start mark as milliseconds, not seconds.
     */
    public double start() {
        _startTime = System.currentTimeMillis();
        return _startTime;
    }
    
    public double get() {
        long actual = System.currentTimeMillis();
        return 0.001*(actual-_startTime);  // return in seconds
    }

    public double stop() {
        long actual = System.currentTimeMillis();
        double ret = 0.001*(actual-_startTime);  // return in seconds
        // The clock is read a second time here, so the new start can be slightly later than the
        // end of the time that was returned.
        _startTime = System.currentTimeMillis();
        return ret;
    }
}
