package net.velvator.iasoft.time;

/**
 * Uses the system clock to measure elapsed time.
 */
public final class TimeElapsed extends TimeCounter {
    private final long startTime;

    /**
     * Creates a timer starting at the current system time.
     */
    public TimeElapsed() {
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void update() {
        // Wall-clock difference; if the system clock moves back past startTime, update(long)
        // throws.
        long diff = System.currentTimeMillis() - startTime;
        update(diff);
    }
}
