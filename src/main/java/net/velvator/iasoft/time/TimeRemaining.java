package net.velvator.iasoft.time;

public final class TimeRemaining extends TimeCounter {
    private final long endTime;

    /**
     * Creates a countdown timer with the specified delay.
     *
     * @param delay the number of milliseconds from now to count down.
     */
    public TimeRemaining(long delay) {
        this.endTime = System.currentTimeMillis() + delay;
    }

    @Override
    protected void update() {
        long diff = endTime - System.currentTimeMillis();
        // Clamped so an expired countdown shows 0:00:00 instead of making update(long) throw.
        if (diff < 0L)
            diff = 0L;
        update(diff);
    }
}
